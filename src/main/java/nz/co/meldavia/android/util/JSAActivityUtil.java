package nz.co.meldavia.android.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.widget.dialog.JSAConfigureProxyDialog;

public class JSAActivityUtil {

	/**
	 * Programmatically invalidate the options menu by calling the Activity's invalidateOptionsMenu()
	 * through reflection.
	 * 
	 * @param mActivity  invalidate Activity's options menu
	 */
	public static void invalidateOptionsMenu(Activity mActivity) {
		try {
			Method mInvalidateOptionsMenu = mActivity.getClass().getMethod("invalidateOptionsMenu");
			mInvalidateOptionsMenu.invoke(mActivity, (Object[]) null);
		} catch (Exception mException) {
			JSALogUtil.e("options menu could not be invalidated", mException, JSAActivityUtil.class);
		}
	}

	/**
	 * Adds debug menu items to options menu.
	 * 
	 * Add these menu items using a statement like:  if(JSAApplicationUtil.isDebugBuild(this)) { onDebugCreateOptionsMenu(this, mMenu); }  
	 * 
	 * @param mContext  Context for application with debug menu items
	 * @param mMenu     Menu to add debug items to
	 */
	public static void onDebugCreateOptionsMenu(Context mContext, Menu mMenu) {
		JSAActivityUtil.addDebugMenuItem(mContext, mMenu, R.string.JSAActivity_email_application_info_bundle);
		JSAActivityUtil.addDebugMenuItem(mContext, mMenu, R.string.JSAActivity_email_database);
		JSAActivityUtil.addDebugMenuItem(mContext, mMenu, R.string.JSAActivity_email_preferences);
		JSAActivityUtil.addDebugMenuItem(mContext, mMenu, R.string.JSAActivity_configure_proxy);
		JSAActivityUtil.addDebugMenuItem(mContext, mMenu, R.string.JSAActivity_print_database_table);
	}
	
	/**
	 * Adds a string-resource-named debug item to a Menu.
	 * 
	 * @param mContext  Context for string resource
	 * @param mMenu     menu to add item to
	 * @param mString   String resource for menu item title
	 * 
	 * @exception  IllegalArgumentException(mContext == null || mMenu == null)
	 */
	public static void addDebugMenuItem(Context mContext, Menu mMenu, int mString) {
		if(mContext == null || mMenu == null) {
			throw new IllegalArgumentException();
		}
		JSAActivityUtil.addDebugMenuItem(mContext, mMenu, mContext.getString(mString));
	}
	
	/**
	 * Adds a debug item to a Menu.
	 * 
	 * @param mContext  Context for application with debug menu items
	 * @param mMenu     menu to add item to
	 * @param mTitle    menu item title
	 * 
	 * @exception  IllegalArgumentException(mContext == null || mMenu == null || mTitle == null)
	 */
	public static void addDebugMenuItem(Context mContext, Menu mMenu, String mTitle) {
		if(mContext == null || mMenu == null || mTitle == null) {
			throw new IllegalArgumentException();
		}
		// Debug items are told apart only by this "[DEBUG] " title prefix. isDebugMenuItem must
		// build the same string.
		mMenu.add("[DEBUG] " + mTitle);
	}
	
	/**
	 * Tests whether a MenuItem is the given debug item.
	 * 
	 * Call onDebugOptionsItemSelected(Activity, MenuItem) in onOptionsItemSelected(MenuItem) to handle 
	 * debug menu item clicking.
	 * 
	 * @param mContext   Context for application with debug menu items
	 * @param mMenuItem  menu item to test
	 * @param mString    String resource for menu item title
	 * 
	 * @return   true if mMenuItem is the debug item with this title
	 * 
	 * @exception  IllegalArgumentException(mContext == null || mMenuItem == null)
	 */
	public static boolean isDebugMenuItem(Context mContext, MenuItem mMenuItem, int mString) {
		if(mContext == null || mMenuItem == null) {
			throw new IllegalArgumentException();
		}
		return JSAActivityUtil.isDebugMenuItem(mContext, mMenuItem, mContext.getString(mString));
	}
	
	/**
	 * Tests whether a MenuItem is the given debug item.
	 * 
	 * Call onDebugOptionsItemSelected(Activity, MenuItem) in onOptionsItemSelected(MenuItem) to handle 
	 * debug menu item clicking.
	 * 
	 * @param mContext   Context for application with debug menu items
	 * @param mMenuItem  menu item to test
	 * @param mTitle     menu item title
	 * 
	 * @return   true if mMenuItem is the debug item with this title
	 * 
	 * @exception  IllegalArgumentException(mContext == null || mMenuItem == null || mTitle == null)
	 */
	public static boolean isDebugMenuItem(Context mContext, MenuItem mMenuItem, String mTitle) {
		if(mContext == null || mMenuItem == null || mTitle == null) {
			throw new IllegalArgumentException();
		}
		// Matching is exact on the title text. Renaming a string resource or changing the prefix
		// breaks the matching.
		return mMenuItem.getTitle() == null ? false : mMenuItem.getTitle().equals("[DEBUG] " + mTitle);
	}
	
	/**
	 * Handles debug menu items.
	 * 
	 * @param mActivity   debug menu item activity
	 * @param mMenuItem   menu item to test
	 * 
	 * @return   true if mMenuItem is a debug item and was handled
	 * 
	 * @exception  IllegalArgumentException(mActivity == null || mMenuItem == null)
	 */
	public static boolean onDebugOptionsItemSelected(Activity mActivity, MenuItem mMenuItem) {
		// The debug titles are compared in order, and the first match is handled. A null activity
		// or item makes isDebugMenuItem throw IllegalArgumentException.
		boolean mReturn = false;
		List<SQLiteOpenHelper> mDatabaseHelpers;
		SQLiteDatabase mDatabase = null;
		
		// if application info selected
		if(isDebugMenuItem(mActivity, mMenuItem, R.string.JSAActivity_email_application_info_bundle)) {
			JSAApplicationUtil.emailApplicationInfoBundle(mActivity);
			mReturn = true;
		} else if(isDebugMenuItem(mActivity, mMenuItem, R.string.JSAActivity_email_database)) {
			// if email database selected
			JSADatabaseUtil.emailDatabase(mActivity);
			mReturn = true;
		} else if(isDebugMenuItem(mActivity, mMenuItem, R.string.JSAActivity_email_preferences)) {
			// if email preferences selected
			JSAPreferenceUtil.emailPreferences(mActivity);
			mReturn = true;
		} else if(isDebugMenuItem(mActivity, mMenuItem, R.string.JSAActivity_configure_proxy)) {
			// if configure proxy selected
			FragmentActivity mFragmentActivity = null;
			
			// With a FragmentActivity the proxy dialog is shown as a DialogFragment. Other
			// activities get a plain dialog.
			if(mActivity instanceof FragmentActivity) {
				mFragmentActivity = (FragmentActivity) mActivity;
			}
			
			if(mFragmentActivity != null) {
				JSAConfigureProxyDialog.DialogFragment.create(mActivity).showNoCallback(mFragmentActivity);
			} else {
				JSAConfigureProxyDialog.create(mActivity).show();
			}
			mReturn = true;
		} else if(isDebugMenuItem(mActivity, mMenuItem, R.string.JSAActivity_print_database_table)) {
			// if print database table selected
			
			// assume application only has the one database
			mDatabaseHelpers = JSAApplicationUtil.getApplicationDatabaseHelpers(mActivity.getApplication());
			if(mDatabaseHelpers.size() != 0) {
				// Only the first helper found on the Application is opened. Field order from
				// reflection decides which one that is.
				mDatabase = mDatabaseHelpers.get(0).getReadableDatabase();
			}
			
			// With no database helper, the user gets a toast instead of the dialog. The item still
			// counts as handled.
			if(mDatabase != null) {
				JSAPrintDatabaseTableUtil.createPrintDatabaseTableDialog(mActivity, mDatabase).show();
			} else {
				Toast.makeText(mActivity, R.string.JSAPrintDatabaseTableDialog_application_database_not_found, Toast.LENGTH_LONG).show();
			}
			mReturn = true;
		}
		
		return mReturn;
	}
}
