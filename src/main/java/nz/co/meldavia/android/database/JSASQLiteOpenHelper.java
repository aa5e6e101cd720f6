package nz.co.meldavia.android.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.io.File;

import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

/**
 * Open helper class to use to manage the importing of a SQLite database from assets.
 * 
 */
public abstract class JSASQLiteOpenHelper extends SQLiteOpenHelper {

	private SQLiteDatabase mUpgradeDatabase;

	/**
	 * Constructor for the database open helper with an ImportFromAssetsConfig object with initialise set to true. The factory parameter
	 * is not passed on.
	 * 
	 * @param context Context to use in this object.
	 * @param name The name of the database.
	 * @param factory Not used.
	 * @param version The version, integer greater than 0.
	 * @param assetFileName Name of file to import from assets. Needs to have relative path (already starting in the assets folder).
	 */
	@Deprecated
	public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String assetFileName) {
		// The factory argument is dropped here; the config is built with the default cursor
		// factory.
		this(new ImportFromAssetsConfig(context, name, version, true, assetFileName));
	}

	/**
	 * Constructor for the database open helper with an ImportFromAssetsConfig object with no specified input assets file name. The assets
	 * file name to use with this constructor is the name parameter.
	 * 
	 * @param context Context to use in this object.
	 * @param name The name of the database.
	 * @param factory The factory to use in {@link SQLiteOpenHelper#getReadableDatabase()}.
	 * @param version The version, integer greater than 0.
	 * @param initialiseDatabase True to import the database from assets.
	 */
	@Deprecated
	public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean initialiseDatabase) {
		// The database name is also used as the assets file name.
		this(new ImportFromAssetsConfig(context, name, factory, version, initialiseDatabase, name));
	}

	/**
	 * Constructor for the database open helper with an ImportFromAssetsConfig object.
	 * 
	 * @param context Context to use in this object.
	 * @param name The name of the database.
	 * @param factory The factory to use in {@link SQLiteOpenHelper#getReadableDatabase()}.
	 * @param version The version, integer greater than 0.
	 * @param initialiseDatabase True to import the database from assets.
	 * @param assetFileName Name of file to import from assets. Needs to have relative path (already starting in the assets folder).
	 */
	@Deprecated
	public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean initialiseDatabase,
			String assetFileName) {
		this(new ImportFromAssetsConfig(context, name, factory, version, initialiseDatabase, assetFileName));
	}

	/**
	 * Constructor for the database open helper.
	 * 
	 * @param context Context to use in this object.
	 * @param name The name of the database.
	 * @param factory The factory to use in {@link SQLiteOpenHelper#getReadableDatabase()}.
	 * @param version The version, integer greater than 0.
	 */
	public JSASQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		this(new DefaultConfig(context, name, factory, version));
	}

	/**
	 * Constructor for the database open helper.
	 * 
	 * @param config The configuration object to use for information.
	 */
	public JSASQLiteOpenHelper(JSASQLiteOpenHelperUtil.Config config) {
		// The context is wrapped with the config, so the database file's source and location come
		// from the config rather than the default database directory.
		super(new JSASQLiteOpenHelperUtil.DatabaseContextWrapper(config), config.getName(), config.getCursorFactory(), config.getVersion());
	}

	/**
	 * CREATE & UPGRADE Method Region
	 */

	@Override
	public SQLiteDatabase getReadableDatabase() {
		synchronized (this) {
			// While a create, upgrade, downgrade or configure callback is running, the database
			// passed to it is returned, so code run inside those callbacks does not ask the base
			// class to open the database again.
			if (mUpgradeDatabase != null)
				return mUpgradeDatabase;
			try {
				return super.getReadableDatabase();
			} finally {
				mUpgradeDatabase = null;
			}
		}
	}

	@Override
	public SQLiteDatabase getWritableDatabase() {
		synchronized (this) {
			if (mUpgradeDatabase != null)
				return mUpgradeDatabase;
			try {
				return super.getWritableDatabase();
			} finally {
				mUpgradeDatabase = null;
			}
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Kept until onOpen so subclasses calling getWritableDatabase during creation get the
		// database being created.
		mUpgradeDatabase = db;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Kept until onOpen for the same reason as in onCreate; subclasses doing migrations get
		// this database from the getters.
		mUpgradeDatabase = db;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		mUpgradeDatabase = db;
		// Recorded before the base class runs so any database access during the downgrade reuses
		// this database.
		super.onDowngrade(db, oldVersion, newVersion);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onConfigure(SQLiteDatabase db) {
		mUpgradeDatabase = db;
		// Recorded before configuring so the getters return this database while configuration
		// runs.
		super.onConfigure(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		// The base class runs first; the upgrade database stays set until it returns.
		super.onOpen(db);

		// After this point the getters go through the base class again, which returns the now open
		// database.
		mUpgradeDatabase = null;

		if (!db.isReadOnly() && isForeignKeyConstraintsEnabled())
			// can only call this when db is writable, and flag is set
			if (!(db instanceof SQLiteDatabase))
				db.execSQL("PRAGMA foreign_keys = ON;");
			else
				SQLiteInstrumentation.execSQL(db, "PRAGMA foreign_keys = ON;");
	}

	/**
	 * INTERNAL Method Region
	 */

	/**
	 * Checks if pragma foreign_key functionality is enabled.
	 * <p>
	 * This method is a high-level turn on/off switch for the pragma foreign key feature. If this method returns false, then the pragma for
	 * foreign key functionality will not be set.
	 * <p>
	 * By default, this method returns false.
	 * <p>
	 * Only when the flag is true will the PRAGMA call be made, in {@link #onOpen(SQLiteDatabase)} and never in
	 * {@link #onCreate(SQLiteDatabase)} or {@link #onUpgrade(SQLiteDatabase, int, int)}.
	 * 
	 * @return True if the PRAGMA call for enabling foreign key functionality should be made on {@link #onOpen(SQLiteDatabase)}, false if
	 *         not.
	 * @see JSAOrmliteOpenHelper#isForeignKeyConstraintsEnabled()
	 */
	protected boolean isForeignKeyConstraintsEnabled() {
		// Subclasses override this to turn on foreign key enforcement for every writable open.
		return false;
	}

	/**
	 * CLASS Region
	 */

	/**
	 * Config object designed to be used for retrieving the Assets stored copy of a SQLite database.
	 * 
	 */
	protected static final class ImportFromAssetsConfig extends JSASQLiteOpenHelperUtil.ImportFromAssetsConfigImpl {

		/**
		 * Creates a new configure object with the default cursor factory.
		 * 
		 * @param context Context to use to load.
		 * @param name Name of the database to import.
		 * @param version Version of the database to import.
		 * @param assetFileName File name of the database in the assets folder to import from. Needs to have relative path (already starting
		 *            in the assets folder).
		 */
		public ImportFromAssetsConfig(Context context, String name, int version, String assetFileName) {
			// Uses the default cursor factory.
			super(context, name, version, assetFileName);
		}

		/**
		 * Creates a new configure object with the default cursor factory.
		 * 
		 * @param context Context to use to load.
		 * @param name Name of the database to import.
		 * @param version Version of the database to import.
		 * @param initialise True to import the database from assets.
		 * @param assetFileName File name of the database in the assets folder to import from. Needs to have relative path (already starting
		 *            in the assets folder).
		 */
		public ImportFromAssetsConfig(Context context, String name, int version, boolean initialise, String assetFileName) {
			// Uses the default cursor factory; initialise chooses whether the assets copy is
			// imported.
			super(context, name, version, initialise, assetFileName);
		}

		/**
		 * Creates a new configure object.
		 * 
		 * @param context Context to use to load.
		 * @param name Name of the database to import.
		 * @param factory SQLiteDatabase.CursorFactory to initialise the database with.
		 * @param version Version of the database to import.
		 * @param initialise True to import the database from assets.
		 * @param assetFileName File name of the database in the assets folder to import from. Needs to have relative path (already starting
		 *            in the assets folder).
		 */
		public ImportFromAssetsConfig(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean initialise,
				String assetFileName) {
			super(context, name, factory, version, initialise, assetFileName);
		}

	}

	/**
	 * Config object designed to be used for retrieving a copy of a SQLite database from an external storage location on an Android device.
	 * 
	 */
	protected static final class ExternalStorageConfig extends JSASQLiteOpenHelperUtil.ExternalStorageConfigImpl {

		/**
		 * See {@link JSASQLiteOpenHelperUtil.ExternalStorageConfigImpl#ExternalStorageConfigImpl(Context, int, String)}.
		 * 
		 * @param context
		 * @param version
		 * @param filePath
		 */
		public ExternalStorageConfig(Context context, int version, String filePath) {
			// Uses the default cursor factory; the database is read from the given path.
			super(context, version, filePath);
		}

		/**
		 * See {@link JSASQLiteOpenHelperUtil.ExternalStorageConfigImpl#ExternalStorageConfigImpl(Context, SQLiteDatabase.CursorFactory, int, String)}.
		 * 
		 * @param context
		 * @param factory
		 * @param version
		 * @param filePath
		 */
		public ExternalStorageConfig(Context context, SQLiteDatabase.CursorFactory factory, int version, String filePath) {
			super(context, factory, version, filePath);
		}

		/**
		 * See {@link JSASQLiteOpenHelperUtil.ExternalStorageConfigImpl#ExternalStorageConfigImpl(Context, int, File)}.
		 * 
		 * @param context
		 * @param version
		 * @param file
		 */
		public ExternalStorageConfig(Context context, int version, File file) {
			// Uses the default cursor factory; the database is read from the given file.
			super(context, version, file);
		}

		/**
		 * See {@link JSASQLiteOpenHelperUtil.ExternalStorageConfigImpl#ExternalStorageConfigImpl(Context, SQLiteDatabase.CursorFactory, int, File)}.
		 * 
		 * @param context
		 * @param factory
		 * @param version
		 * @param file
		 */
		public ExternalStorageConfig(Context context, SQLiteDatabase.CursorFactory factory, int version, File file) {
			super(context, factory, version, file);
		}

	}

	/**
	 * Config object to be used for general database creation.
	 * <p>
	 * See {@link JSASQLiteOpenHelperUtil.DefaultConfigImpl}.
	 * 
	 */
	protected static final class DefaultConfig extends JSASQLiteOpenHelperUtil.DefaultConfigImpl {

		/**
		 * See {@link JSASQLiteOpenHelperUtil.DefaultConfigImpl#DefaultConfigImpl(Context, String, int)}
		 * 
		 * @param context
		 * @param name
		 * @param version
		 */
		public DefaultConfig(Context context, String name, int version) {
			// Uses the default cursor factory.
			super(context, name, version);
		}

		/**
		 * See {@link JSASQLiteOpenHelperUtil.DefaultConfigImpl#DefaultConfigImpl(Context, String, SQLiteDatabase.CursorFactory, int)}
		 * 
		 * @param context
		 * @param name
		 * @param factory
		 * @param version
		 */
		public DefaultConfig(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

	}

}
