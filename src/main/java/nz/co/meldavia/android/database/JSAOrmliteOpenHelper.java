package nz.co.meldavia.android.database;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

/**
 * Class to contain additional functionality for the {@link OrmLiteSqliteOpenHelper}.
 * 
 */
public abstract class JSAOrmliteOpenHelper extends OrmLiteSqliteOpenHelper {

	private SQLiteDatabase mUpgradeDatabase;

	/**
	 * Constructor for the database open helper.
	 * 
	 * @param context Context to use in this object.
	 * @param name The name of the database.
	 * @param factory The factory to use in {@link SQLiteOpenHelper#getReadableDatabase()}.
	 * @param version The version, integer greater than 0.
	 */
	public JSAOrmliteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		this(new JSASQLiteOpenHelper.DefaultConfig(context, name, factory, version));
	}

	/**
	 * Constructor for the database open helper.
	 * 
	 * @param config The configuration object to use for information.
	 */
	public JSAOrmliteOpenHelper(JSASQLiteOpenHelperUtil.Config config) {
		// The context is wrapped with the config, so where the database file lives comes from the
		// config rather than the default location.
		super(new JSASQLiteOpenHelperUtil.DatabaseContextWrapper(config), config.getName(), config.getCursorFactory(), config.getVersion());
	}

	/**
	 * CREATE & UPGRADE Method Region
	 */

	@Override
	public SQLiteDatabase getReadableDatabase() {
		synchronized (this) {
			// While a create, upgrade, downgrade or configure callback is running, the database
			// passed to it is returned instead of opening again through the base class, which
			// would recurse.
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
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Set for the duration of creation and cleared in onOpen, so calls made from the create
		// code get this same database.
		mUpgradeDatabase = db;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		mUpgradeDatabase = db;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		mUpgradeDatabase = db;
		// The base class decides what a downgrade does; the database is recorded first so
		// callbacks from inside it reuse it.
		super.onDowngrade(db, oldVersion, newVersion);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void onConfigure(SQLiteDatabase db) {
		mUpgradeDatabase = db;
		// Recorded before configuring so lookups during configuration see the database being
		// opened.
		super.onConfigure(db);
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);

		// Cleared after opening so later calls go back to the base class's normal open path.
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
	 * foreign key functionality will not be set. The call is made in {@link #onOpen(SQLiteDatabase)} only, and only when the database is
	 * writable.
	 * <p>
	 * By default, this method returns false.
	 * 
	 * @return True if the PRAGMA call for enabling foreign key functionality should be made on {@link #onOpen(SQLiteDatabase)}, false if
	 *         not.
	 */
	protected boolean isForeignKeyConstraintsEnabled() {
		return false;
	}

}
