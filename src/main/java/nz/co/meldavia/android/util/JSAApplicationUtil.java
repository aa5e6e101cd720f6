package nz.co.meldavia.android.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class JSAApplicationUtil {

	public static boolean isDebugBuild(Context mContext) {
		boolean mReturn = false;
		
		try {
			// Any failure, including a NameNotFoundException, is reported as not a debug build.
			mReturn = isDebugBuildWithException(mContext);
		} catch(Exception e) {
			//ignore
		}
		
		return mReturn;
	}
	
	public static boolean isDebugBuildWithException(Context mContext) throws NameNotFoundException {
		PackageManager mPackageManager = mContext.getPackageManager();
		PackageInfo mPackageInfo = mPackageManager.getPackageInfo(mContext.getPackageName(), 0);
		
		// The result is true when the manifest marks the app debuggable.
		return (0 != (mPackageInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
	}
	
	public static List<SQLiteOpenHelper> getApplicationDatabaseHelpers(Application mApplication) {
		if(mApplication == null) {
			throw new IllegalArgumentException();
		}
		
		List<SQLiteOpenHelper> mDatabaseHelpers = new ArrayList<SQLiteOpenHelper>();
		SQLiteOpenHelper mDatabaseHelper;
		
		// Only fields declared directly on the Application subclass are scanned, not inherited
		// ones. Null fields are skipped.
		Field[] mFields = mApplication.getClass().getDeclaredFields();
		for(Field mField: mFields) {
			// Private fields must be made accessible before they can be read.
			mField.setAccessible(true);
			
			if(SQLiteOpenHelper.class.isAssignableFrom(mField.getType())) {
				try {
					mDatabaseHelper = (SQLiteOpenHelper) mField.get(mApplication);
					if(mDatabaseHelper != null) {
						mDatabaseHelpers.add(mDatabaseHelper);
					}
				} catch(IllegalAccessException mException) {
					//ignore
				}
			}
		}
		
		return mDatabaseHelpers;
	}
	
	/**
	 * Retrieves the application PackageInfo.
	 * 
	 * @param mContext  application context
	 * @return          application PackageInfo or null if a NameNotFoundException occurs
	 */
	public static PackageInfo getAppPackageInfo(Context mContext) {
		Context mApplicationContext;
		// The application context is preferred, falling back to the given context when it is null.
		if(mContext.getApplicationContext() != null) {
			mApplicationContext = mContext.getApplicationContext();
		} else {
			mApplicationContext = mContext;
		}
		
		PackageManager mPackageManager = mApplicationContext.getPackageManager();
		PackageInfo mPackageInfo = null;
		
		try {
			mPackageInfo = mPackageManager.getPackageInfo(mApplicationContext.getPackageName(), 0);
		} catch(NameNotFoundException e) {
			// ignore
		}
		
		return mPackageInfo;
	}
	
	/**
	 * Retrieves the application versionCode from AndroidManifest.xml
	 * 
	 * @param mContext   application context
	 * @return           application versionCode or null if a NameNotFoundException occurs
	 */
	public static Integer getAppVersionCode(Context mContext) {
		Integer mReturn = null;
		
		PackageInfo mPackageInfo = getAppPackageInfo(mContext);
		if(mPackageInfo != null) {
			mReturn = mPackageInfo.versionCode;
		}
		
		return mReturn;
	}
	
	/**
	 * Retrieves the application versionName from AndroidManifest.xml
	 * 
	 * @param mContext   application context
	 * @return           application versionName or null if a NameNotFoundException occurs
	 */
	public static String getAppVersionName(Context mContext) {
		String mReturn = null;
		
		PackageInfo mPackageInfo = getAppPackageInfo(mContext);
		if(mPackageInfo != null) {
			mReturn = mPackageInfo.versionName;
		}
		
		return mReturn;
	}
	
	/**
	 * Opens an email chooser with the application info bundle attached.
	 * 
	 * @param mContext	context of the application
	 * @return 			true if the chooser is started else false
	 */
	public static boolean emailApplicationInfoBundle(Context mContext) {
		// The result is true once startActivity returns. Any exception, including a null bundle
		// file, is logged and the result becomes false.
		boolean mReturn = true;
		try {
			File mAttachment = JSAApplicationUtil.createApplicationInfoBundle(mContext);
			ArrayList<Uri> mUris = JSAArrayUtil.toArrayList(new Uri[] {Uri.fromFile(mAttachment)});
			
			Intent mIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
			// ACTION_SEND_MULTIPLE with a wildcard type lets any sharing app accept the zip.
			mIntent.setType("*/*");
			mIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mContext.getPackageName() + " application info bundle");

			mIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mUris);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			mIntent = Intent.createChooser(mIntent, "send email");
			// The chooser intent needs NEW_TASK of its own, since the context may not be an
			// Activity.
			mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			mContext.startActivity(mIntent);
		} catch (Exception e) {
			JSALogUtil.e("error emailing application info bundle", e, JSAApplicationUtil.class);
			mReturn = false;
		}

		return mReturn;
	}

	/**
	 * Creates the application info bundle (device_info.txt, shared_preferences.txt, database files, logcat.txt)
	 * compressed to a zip file.
	 * 
	 * @param mContext	context of the application
	 * @return			the zipped application info bundle or null if there are errors
	 */
	public static File createApplicationInfoBundle(Context mContext) {
		// The bundle is written under a hidden ".temp" folder on external storage.
		String mDirName = Environment.getExternalStorageDirectory().getAbsolutePath();
		String mTempDirName = ".temp";
		String mTempFileNamePreamble = "appbundle";
		int mTempFileNumberNoOfDigits = 3;
		String mTempFileNameExtension = "zip";
		int mTempFileNumberStart = 1;
		File mBundletemp;
		File mDirTemp = JSAFileUtil.buildFolderStructureNoException(mDirName, mTempDirName);
		// This picks the first appbundle file name with a 3-digit number, starting at 1, that does
		// not yet exist, so earlier bundles are not overwritten.
		mBundletemp = JSAFileUtil.getNextNonExistentFileInSequence(mDirTemp, mTempFileNamePreamble, mTempFileNumberNoOfDigits, mTempFileNameExtension, mTempFileNumberStart);

		return createApplicationInfoBundle(mContext, mDirTemp, mBundletemp);
	}

	/**
	 * Creates the application info bundle (device_info.txt, shared_preferences.txt, database files, logcat.txt)
	 * compressed to a zip File.
	 * 
	 * @param mContext         context of the application
	 * @param mTempDirectory   directory the bundle files are written to
	 * @param mTempBundle      .zip file to write
	 * @return                 the zipped application info bundle or null if there are errors
	 */
	public static File createApplicationInfoBundle(Context mContext, File mTempDirectory, File mTempBundle) {
		File mReturn = mTempBundle;
		
		// Create the files
		List<File> mFiles = createApplicationInfoBundleFiles(mContext, mTempDirectory);
		// If no part could be written, no zip is made and the result is null.
		if(mFiles.size() == 0) {
			mReturn = null;
		} else {
			try {
				JSAFileUtil.zipFiles(mFiles, mTempBundle);
			} catch(IOException e) {
				JSALogUtil.e("error compressing application info bundle", e);
				mReturn = null;
			}
		}
		
		return mReturn;
	}
	
	/**
	 * Creates the application info bundle files (device_info.txt, shared_preferences.txt, database files,
	 * logcat.txt) for zipping into a zip file to send in an email.
	 * 
	 * @param mContext	context of the application
	 * @param mTempDirectory	the bundle files are stored in this directory
	 * @return			the application info bundle files
	 */
	public static List<File> createApplicationInfoBundleFiles(Context mContext, File mTempDirectory) {
		// Each part is written independently. A failed part is logged and left out, so the list
		// can be partial or empty.
		List<File> mFiles = new ArrayList<File>();
	
		// create device_info.txt temp file
		try {
			File mTempFile = new File(mTempDirectory, "device_info.txt");
			JSADeviceUtil.writeDeviceInfoLogToFile(mContext, mTempFile);
			mFiles.add(mTempFile);
		} catch(IOException e) {
			JSALogUtil.e("error writing device info file", e);
			// ignore - we don't want to prevent the rest of the email from being created
		}
	
		// create shared_preferences.txt temp file
		try {
			File mTempFile = new File(mTempDirectory, "shared_preferences.txt");
			JSAPreferenceUtil.writePreferencesToFile(PreferenceManager.getDefaultSharedPreferences(mContext), mTempFile);
			// The file is only added after the write succeeds.
			mFiles.add(mTempFile);
		} catch(FileNotFoundException e) {
			JSALogUtil.e("error writing shared preferences file", e);
			// ignore - we don't want to prevent the rest of the email from being created
		}
	
		// copy SQLite database
		try {
			List<File> mDatabaseFiles;
			mDatabaseFiles = JSADatabaseUtil.copyDatabaseFiles(mContext, mTempDirectory);
			mFiles.addAll(mDatabaseFiles);
		} catch(IOException e) {
			JSALogUtil.e("error copying database files", e);
			// ignore - we don't want to prevent the rest of the email from being created
		}
	
		// write log files
		try {
			File mTempFile = new File(mTempDirectory, "logcat.txt");
			JSALogUtil.writeLogToFile(mTempFile);
			mFiles.add(mTempFile);
		} catch(IOException e) {
			JSALogUtil.e("error writing log files", e);
			// ignore - we don't want to prevent the rest of the email from being created
		}
	
		return mFiles;
	}
}
