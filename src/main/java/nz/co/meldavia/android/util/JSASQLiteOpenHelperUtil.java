/*
 * Routes every database open through a ContextWrapper that hands the call to a pluggable Config.
 * The database can be a plain private one, one seeded from bundled asset files, or one at an
 * arbitrary file path. DatabaseContextWrapper overrides both openOrCreateDatabase overloads to
 * call Config.openOrCreateDatabase. Each Config ends by calling openOrCreateDatabaseSuper, which
 * reaches the real ContextWrapper code; calling the wrapper's overridden methods from a Config
 * would recurse back into the Config. Asset import tries a single asset file first, then sorted
 * split part files, and deletes the database file if copying throws an IOException.
 */
package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.database.JSASQLiteOpenHelper;

public class JSASQLiteOpenHelperUtil {

	public interface Config {
		Context getContext();

		String getName();

		CursorFactory getCursorFactory();

		int getVersion();

		@SuppressLint("NewApi")
		SQLiteDatabase openOrCreateDatabase(DatabaseContextWrapper context, String name, int mode, CursorFactory factory, DatabaseErrorHandler errorHandler);
	}

	/**
	 * Holds the constructor arguments in final fields. A null context or a version below 1 throws
	 * IllegalArgumentException, while name and factory may be null.
	 */
	private static abstract class ConfigImpl implements Config {
		private final Context mContext;
		private final String mName;
		private final CursorFactory mCursorFactory;
		private final int mVersion;

		public ConfigImpl(Context context, String name, int version) {
			this(context, name, null, version);

		}

		public ConfigImpl(Context context, String name, CursorFactory factory, int version) {
			if (context == null) {
				throw new IllegalArgumentException();
			} else if (version < 1) {
				throw new IllegalArgumentException();
			}

			mContext = context;
			mName = name;
			mCursorFactory = factory;
			mVersion = version;
		}

		@Override
		public Context getContext() {
			return mContext;
		}

		@Override
		public String getName() {
			return mName;
		}

		@Override
		public CursorFactory getCursorFactory() {
			return mCursorFactory;
		}

		@Override
		public int getVersion() {
			return mVersion;
		}
	}

	public static class DefaultConfigImpl extends ConfigImpl {

		protected DefaultConfigImpl(Context context, String name, int version) {
			this(context, name, null, version);
		}

		protected DefaultConfigImpl(Context context, String name, CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@SuppressLint("NewApi")
		@Override
		public SQLiteDatabase openOrCreateDatabase(DatabaseContextWrapper context, String name, int mode, CursorFactory factory, DatabaseErrorHandler errorHandler) {
			return context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
		}
	}

	public static class ImportFromAssetsConfigImpl extends ConfigImpl {

		protected final String mAssetFileName;
		public final boolean mInitialise;

		protected ImportFromAssetsConfigImpl(Context context, String name, int version, String assetFileName) {
			this(context, name, null, version, true, assetFileName);
		}

		protected ImportFromAssetsConfigImpl(Context context, String name, int version, boolean initialise, String assetFileName) {
			this(context, name, null, version, initialise, assetFileName);
		}

		protected ImportFromAssetsConfigImpl(Context context, String name, CursorFactory factory, int version, boolean initialise, String assetFileName) {
			super(context, name, factory, version);

			if (assetFileName == null) {
				throw new IllegalArgumentException();
			}

			mAssetFileName = assetFileName;
			mInitialise = initialise;
		}

		/**
		 * The first open copies the asset into private storage; later opens, or opens with
		 * mInitialise false, open the existing file as is.
		 */
		@SuppressLint("NewApi")
		@Override
		public SQLiteDatabase openOrCreateDatabase(DatabaseContextWrapper context, String name, int mode, CursorFactory factory, DatabaseErrorHandler errorHandler) {
			// Resolves the path through the wrapped base context, so the existence check looks in
			// the app's standard databases directory.
			File databaseFile = getContext().getDatabasePath(name);

			SQLiteDatabase database;
			boolean copied;

			if (!databaseFile.exists() && this.mInitialise) {
				database = copyDatabaseAsset(context, this, name, mode, factory, errorHandler);
				copied = true;

				if (database != null) {
					// Stamps the configured version onto the copied file, so it reports
					// getVersion() rather than whatever version the asset file held.
					database.setVersion(getVersion());
				}
			} else {
				copied = false;

				database = null;
			}

			// A failed copy returns null, so control falls through to a normal open.
			// copyDatabaseAsset has deleted any partial file by then, so this creates a fresh
			// empty database.
			if (copied && database != null) {
				return database;
			}

			return context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
		}

		public String getAssetFileName() {
			return mAssetFileName;
		}
	}

	public static class ExternalStorageConfigImpl extends ConfigImpl {

		protected ExternalStorageConfigImpl(Context context, int version, String filePath) {
			this(context, null, version, new File(filePath));
		}

		protected ExternalStorageConfigImpl(Context context, CursorFactory factory, int version, String filePath) {
			this(context, factory, version, new File(filePath));
		}

		protected ExternalStorageConfigImpl(Context context, int version, File file) {
			this(context, null, version, file);
		}

		protected ExternalStorageConfigImpl(Context context, CursorFactory factory, int version, File file) {
			// The file's full path string becomes the database name, so openOrCreateDatabase
			// receives an absolute path rather than a name in the databases directory.
			super(context, file.toString(), version);
		}

		@SuppressLint("NewApi")
		@Override
		public SQLiteDatabase openOrCreateDatabase(DatabaseContextWrapper context, String name, int mode, CursorFactory factory, DatabaseErrorHandler errorHandler) {
			SQLiteDatabase database;

			// Opens through the original context rather than the wrapper, because the wrapper
			// would route the call back into this method.
			if (JSADeviceUtil.isHoneycomb()) {
				database = getContext().openOrCreateDatabase(name, mode, factory, errorHandler);
			} else {
				database = getContext().openOrCreateDatabase(name, mode, factory);
			}

			if (database != null) {
				// Runs on every open, overwriting any stored version with getVersion(), then
				// closes so that the final open below sees that version.
				database.setVersion(getVersion());
				database.close();
			}

			return context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
		}
	}

	public static class DatabaseContextWrapper extends ContextWrapper {
		protected final Config mConfig;

		public DatabaseContextWrapper(Config config) {
			super(config.getContext());

			mConfig = config;
		}

		@SuppressLint("NewApi")
		public SQLiteDatabase openOrCreateDatabaseSuper(String name, int mode, CursorFactory factory, DatabaseErrorHandler errorHandler) {
			// The overload taking a DatabaseErrorHandler exists only from Honeycomb on; on older
			// devices the handler is dropped.
			if (JSADeviceUtil.isHoneycomb()) {
				return super.openOrCreateDatabase(name, mode, factory, errorHandler);
			} else {
				return super.openOrCreateDatabase(name, mode, factory);
			}
		}

		@SuppressLint("NewApi")
		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, CursorFactory factory) {
			// Forwards with a null error handler, so both overloads reach the Config's strategy.
			return openOrCreateDatabase(name, mode, factory, null);
		}

		@SuppressLint("NewApi")
		@Override
		public SQLiteDatabase openOrCreateDatabase(String name, int mode, CursorFactory factory, DatabaseErrorHandler errorHandler) {

			return mConfig.openOrCreateDatabase(this, name, mode, factory, errorHandler);
		}
	}

	@SuppressLint("NewApi")
	public static SQLiteDatabase copyDatabaseAsset(DatabaseContextWrapper context, ImportFromAssetsConfigImpl config, String name, int mode, CursorFactory factory, DatabaseErrorHandler errorHandler) {
		try {
			InputStream singleInputStream;

			try {
				String assetFileName;
				if (config.mAssetFileName != null) {
					assetFileName = config.mAssetFileName;
				} else {
					assetFileName = name;
				}
				// Opens the asset named by the config, or the database name if that field is null.
				singleInputStream = config.getContext().getAssets().open(assetFileName, AssetManager.ACCESS_RANDOM);

				if (singleInputStream == null) {
					// A null stream is treated like a missing asset, so it also triggers the
					// split-file fallback.
					throw new FileNotFoundException();
				}
			} catch (FileNotFoundException e) {
				// no single asset file, fall back to split part files
				return copySplitDatabaseAsset(context, config, name, mode, factory, errorHandler);
			}

			// create a new empty database in private storage and close it
			SQLiteDatabase database = context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
			// Creating and then closing an empty database makes sure the file and its directory
			// exist and no connection is open on it when the asset bytes are written over it.
			database.close();

			// copy into new database file in private storage
			JSAFileUtil.copyFile(singleInputStream, config.getContext().getDatabasePath(name).getPath());

			// return the copied database
			return context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
		} catch (IOException ioException) {
			// After any IOException, including one from the copy, the file is deleted so a
			// half-written database is not found on the next open, and null is returned.
			JSALogUtil.e("error copying database asset", ioException, JSASQLiteOpenHelper.class);
			config.getContext().deleteDatabase(name);
		}

		return null;
	}

	@SuppressLint("NewApi")
	public static SQLiteDatabase copySplitDatabaseAsset(DatabaseContextWrapper context, ImportFromAssetsConfigImpl config, String name, int mode, CursorFactory factory, DatabaseErrorHandler errorHandler) {
		try {
			// workout the dir name from the database file relativePath
			String relativePath = JSAFileUtil.resolveWorkingDirectory(name);

			String assetFileName;
			if (config.mAssetFileName != null) {
				assetFileName = config.mAssetFileName;
			} else {
				assetFileName = name;
			}

			// get the assets in a list
			String[] assetList = config.getContext().getAssets().list(relativePath != null ? relativePath : "");
			final String assetFileNameFinal = assetFileName;

			// filter the file names to the relevant part files
			final List<String> filteredAssetList = JSAArrayUtil.filter(assetList, new JSAArrayUtil.FilterFunction<String>() {
				@Override
				public boolean filter(String item) {
					// Keeps assets whose names start with the asset file name. For example,
					// "app.db" matches "app.db.1" and "app.db.2".
					return item.startsWith(assetFileNameFinal);
				}
			});

			// Returns null when no parts exist, and the caller then opens an empty database.
			if (filteredAssetList.size() == 0) {
				return null;
			}

			// sort into the correct order for copying bytes
			Collections.sort(filteredAssetList);

			// create a new empty database in private storage and close it
			SQLiteDatabase database = context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
			database.close();

			// copy into new database file in private storage
			JSAFileUtil.copySplitAssetFile(config.getContext(), JSAArrayUtil.toArray(filteredAssetList, String.class), config.getContext().getDatabasePath(name).getPath());

			// return the copied database
			return context.openOrCreateDatabaseSuper(name, mode, factory, errorHandler);
		} catch (IOException ioException) {
			JSALogUtil.e("error copying split database asset", ioException, JSASQLiteOpenHelper.class);
			config.getContext().deleteDatabase(name);
		}

		return null;
	}
}
