package nz.co.meldavia.android.appcompat.util;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import java.util.List;

import nz.co.meldavia.android.appcompat.R;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSADatabaseUtil;
import nz.co.meldavia.android.util.JSAPreferenceUtil;
import nz.co.meldavia.android.util.JSAPrintDatabaseTableUtil;
import nz.co.meldavia.android.widget.dialog.JSAConfigureProxyDialog;

/**
 * Static helpers that add a fixed set of debug entries to an options menu and dispatch their
 * selections. Items are matched by their visible title, so the text built when adding must equal
 * the text rebuilt when matching.
 */
public class JSAAppCompatActivityUtil {

	/*
	 * DEBUG MENU METHODS
	 */

    /**
     * Adds all debug menu options to the given menu.
     *
     * @param context
     * @param menu
     */
    public static void onDebugCreateOptionsMenu(Context context, Menu menu) {
        // The order of these calls is the order the items appear in the menu.
        addDebugMenuItem(context, menu, R.string.JSAActivity_email_application_info_bundle);
        addDebugMenuItem(context, menu, R.string.JSAActivity_email_database);
        addDebugMenuItem(context, menu, R.string.JSAActivity_email_preferences);
        addDebugMenuItem(context, menu, R.string.JSAActivity_configure_proxy);
        addDebugMenuItem(context, menu, R.string.JSAActivity_print_database_table);
    }

    /**
     * Utility method to add a debug menu item to a menu.
     *
     * @param context
     * @param menu
     * @param title
     */
    public static void addDebugMenuItem(Context context, Menu menu, int title) {
        if (context == null || menu == null) {
            throw new IllegalArgumentException();
        }
        // Resolves the string resource first, so both overloads end up with the same "[DEBUG] "
        // title format.
        addDebugMenuItem(context, menu, context.getString(title));
    }

    /**
     * Utility method to add a debug menu item to a menu. All debug
     * menu items begin not with the title passed as part of the parameters
     * but a '[DEBUG] ' prefix.
     *
     * @param context
     * @param menu
     * @param title
     */
    public static void addDebugMenuItem(Context context, Menu menu, String title) {
        if (context == null || menu == null || title == null) {
            throw new IllegalArgumentException();
        }
        // The title is the only identity the item gets; no item id is assigned, and
        // isDebugMenuItem depends on this exact prefix.
        menu.add("[DEBUG] " + title);
    }

    /**
     * Utility method to check if a menu item is a given debug menu option.
     *
     * @param item
     * @param title
     * @return true if the menuItem argument is a debug menu option
     */
    public static boolean isDebugMenuItem(Context context, MenuItem item, int title) {
        if (context == null || item == null) {
            throw new IllegalArgumentException();
        }
        // Same title resolution as addDebugMenuItem(int), so an item added from a resource id
        // matches when checked with that id.
        return isDebugMenuItem(context, item, context.getString(title));
    }

    /**
     * Utility method to check if a menu item is a given debug menu option.
     *
     * @param context
     * @param item
     * @param title
     * @return true if the menuItem argument is a debug menu option
     */
    public static boolean isDebugMenuItem(Context context, MenuItem item, String title) {
        if (context == null || item == null || title == null) {
            throw new IllegalArgumentException();
        }
        // A plain string comparison against the prefixed title. Two debug items with the same
        // title cannot be told apart.
        return item.getTitle() != null && item.getTitle().equals("[DEBUG] " + title);
    }

    /**
     * Handles all debug menu item selections.
     *
     * @param item
     */
    public static boolean onDebugOptionsItemSelected(Activity activity, MenuItem item) {
        // Starts as true and is cleared only in the final branch, so the caller can pass unmatched
        // items on to its own handling.
        boolean consumed = true;
        if (isDebugMenuItem(activity, item, R.string.JSAActivity_email_application_info_bundle)) {
            JSAApplicationUtil.emailApplicationInfoBundle(activity);
        } else if (isDebugMenuItem(activity, item, R.string.JSAActivity_email_database)) {
            JSADatabaseUtil.emailDatabase(activity);
        } else if (isDebugMenuItem(activity, item, R.string.JSAActivity_email_preferences)) {
            JSAPreferenceUtil.emailPreferences(activity);
        } else if (isDebugMenuItem(activity, item, R.string.JSAActivity_configure_proxy)) {
            // A FragmentActivity gets the fragment form of the dialog; any other Activity gets a
            // plain dialog.
            FragmentActivity fa = (activity instanceof FragmentActivity) ? (FragmentActivity) activity : null;
            if (fa != null) {
                JSAConfigureProxyDialog.DialogFragment.create(activity).showNoCallback(fa);
            } else {
                JSAConfigureProxyDialog.create(activity).show();
            }
        } else if (isDebugMenuItem(activity, item, R.string.JSAActivity_print_database_table)) {
            SQLiteDatabase database = null;
            // Only the first registered helper is used. An empty list leaves database null and
            // falls through to the toast.
            List<SQLiteOpenHelper> helpers = JSAApplicationUtil.getApplicationDatabaseHelpers(activity.getApplication());
            if (helpers.size() != 0) {
                database = helpers.get(0).getReadableDatabase();
            }
            if (database != null) {
                JSAPrintDatabaseTableUtil.createPrintDatabaseTableDialog(activity, database).show();
            } else {
                Toast.makeText(activity, R.string.JSAPrintDatabaseTableDialog_application_database_not_found, Toast.LENGTH_LONG).show();
            }
        } else {
            // unknown menu option selected
            consumed = false;
        }
        return consumed;
    }
}
