package nz.co.meldavia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSASQLiteOpenHelperUtil;

/**
 * JSATypedDbHelper
 * This abstract class helps create and upgrade sql tables based on the JSATypedDbBase classes.
 * Child classes must supply a map of class object to JSATypedDbBase instance.
 * The instances in the map are then used to create and manage tables based on the given version
 * of the app.
 */
public abstract class JSATypedDbHelper extends JSASQLiteOpenHelper {

    /**
     * Keyed by the table's class; the constructor rejects a map whose key differs from the mapped
     * table's mCls, so lookups by key and by table type agree.
     */
    protected final Map<Class<?>, JSATypedDbBase<?>> mTableMap;

    /**
     * @deprecated use {@link #JSATypedDbHelper(JSASQLiteOpenHelperUtil.Config)}
     */
    @Deprecated
    public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, String assetFileName) {
        // This overload passes no cursor factory, so the factory argument is ignored here.
        this(new JSASQLiteOpenHelper.ImportFromAssetsConfig(context, name, version, true, assetFileName));
    }

    /**
     * @deprecated use {@link #JSATypedDbHelper(JSASQLiteOpenHelperUtil.Config)}
     */
    @Deprecated
    public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean importDatabaseFromAssets) {
        // The database name doubles as the asset file name when importing from assets.
        this(new JSASQLiteOpenHelper.ImportFromAssetsConfig(context, name, factory, version, importDatabaseFromAssets, name));
    }

    /**
     * @deprecated use {@link #JSATypedDbHelper(JSASQLiteOpenHelperUtil.Config)}
     */
    @Deprecated
    public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, boolean importDatabaseFromAssets, String assetFileName) {
        this(new JSASQLiteOpenHelper.ImportFromAssetsConfig(context, name, factory, version, importDatabaseFromAssets, assetFileName));
    }

    public JSATypedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this(new JSASQLiteOpenHelper.DefaultConfig(context, name, factory, version));
    }

    /**
     * Constructor for the helper class.
     * This also creates the database table map by calling {@link #getTableMap(android.content.Context, int)};
     * The table map is what stores the creation and versioning details for each object type table.
     *
     * @param config the database configuration, supplying the context and version for the table map
     */
    public JSATypedDbHelper(JSASQLiteOpenHelperUtil.Config config) {
        super(config);
        // Called from the constructor, so subclass fields set in their own constructors are not
        // yet assigned when getTableMap runs.
        mTableMap = getTableMap(config.getContext(), config.getVersion());
        // Failing fast here means later lookups and onCreate/onUpgrade can call get(key) without
        // null checks on keys or values.
        if (!isTableMapValid(mTableMap)) {
            throw new IllegalArgumentException("table map must be non null and have matching class pairs");
        }
    }

    /**
     * Override to provide a list of other DbHelpers to search for a table in.
     *
     * @return a list of other external db helpers which also include a full set of mapped tables.
     */
    protected List<JSATypedDbHelper> getExternalDbHelpers() {
        return null;
    }

    /**
     * Returns the table mapped to the specified class.
     * Note: This class must be cast to this db classes generic type if it is used.
     *
     * @param cls        the table class to search for
     * @param <T>        the table type
     * @return JSATypedDbBase or null if not found
     */
    public <T> JSATypedDbBase<T> getTable(Class<T> cls) {
        JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> tuple = getHelperTableTuple(cls);
        return tuple != null ? tuple.getB() : null;
    }

    /**
     * Returns the helper associated to the given JSATypedDbBase class. Allows
     * to specify multiple helpers for the one table class context.
     * @param cls the table class
     * @param <T> the table type
     * @return the db helper where the table class is associated to
     */
    public <T> JSATypedDbHelper getHelper(Class<T> cls) {
        JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> tuple = getHelperTableTuple(cls);
        return tuple != null ? tuple.getA() : null;
    }

    /**
     * Returns the tuple containing the database helper and table which has a matching
     * class type as given.
     *
     * Searches this db helper and all external db helpers provided by
     * {@link #getExternalDbHelpers()}.
     *
     * Note: This class must be cast to this db classes generic type if it is used.
     *
     * @param cls the table class to search for
     * @param <T> the table type
     * @return a tuple with the helper and table, with table having a matching class type
     * or null if not found in this or external db helpers.
     */
    protected <T> JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> getHelperTableTuple(Class<T> cls) {
        // Stays null when neither this helper nor any external helper has a match.
        JSATuple<JSATypedDbHelper, JSATypedDbBase<T>> tuple = null;
        JSATypedDbBase<T> table;
        JSATypedDbHelper helper;

        // This helper's own tables take priority; external helpers are only searched on a miss, in
        // list order, and the first match wins.
        table = getTableInternal(this, cls);
        if (table != null) {
            tuple = new JSATuple<>(this, table);
        } else {
            List<JSATypedDbHelper> helperList = getExternalDbHelpers();
            // Null and empty both mean no external helpers; the result is null.
            if (helperList == null || helperList.size() == 0) {
                return tuple;
            }

            for (Iterator<JSATypedDbHelper> it = helperList.iterator(); it.hasNext(); ) {
                helper = it.next();
                table = getTableInternal(helper, cls);
                if (table != null) {
                    tuple = new JSATuple<>(helper, table);
                    break;
                }
            }
        }
        return tuple;
    }

    /**
     * Internal method for obtaining a table from a table map by its class.
     *
     * @param helper the db helper to get the tables from
     * @param cls    the table class to search for
     * @param <T>    the table type
     * @return table or null if not found in the table map for the given class
     */
    @SuppressWarnings("unchecked")
    private static <T> JSATypedDbBase<T> getTableInternal(JSATypedDbHelper helper, Class<T> cls) {
        JSATypedDbBase<T> table = null;
        for (Class<?> clsObj : helper.mTableMap.keySet()) {
            JSATypedDbBase<?> tmpTable = helper.mTableMap.get(clsObj);
            // A match may be either the mapped key class or the table instance's concrete class,
            // so callers can look up by either.
            if (clsObj.equals(cls) || tmpTable.getClass().equals(cls)) {
                // Unchecked cast; correct only because the key equals the table's mCls as checked
                // in the constructor, or because cls is the table's own class.
                table = (JSATypedDbBase<T>) tmpTable;
                break;
            }
        }
        return table;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Super runs first, outside the transaction, before any table is created.
        super.onCreate(sqLiteDatabase);
        // All tables are created in one transaction, so a failure in any createTable leaves none
        // of them created.
        sqLiteDatabase.beginTransaction();
        try {
            // Tables are created in the map's iteration order; tables that depend on others need a
            // map with a suitable order.
            for (Class<?> clsObj : mTableMap.keySet()) {
                mTableMap.get(clsObj).createTable(sqLiteDatabase);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // Every table gets the same old and new version and decides for itself what to change; one
        // failure rolls back all table upgrades.
        super.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
        sqLiteDatabase.beginTransaction();
        try {
            for (Class<?> clsObj : mTableMap.keySet()) {
                mTableMap.get(clsObj).upgradeTable(sqLiteDatabase, oldVersion, newVersion);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    /**
     * @param tableMap the table map to verify
     * @return true if the table map is valid, otherwise false
     */
    protected static boolean isTableMapValid(Map<Class<?>, JSATypedDbBase<?>> tableMap) {
        if (tableMap != null) {
            for (Class<?> clsObj : tableMap.keySet()) {
                if (clsObj == null) {
                    return false;
                } else if (tableMap.get(clsObj) == null) {
                    return false;
                } else if (!clsObj.equals(tableMap.get(clsObj).mCls)) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Drops and recreates all the tables configured for this database helper.
     * Note: All data is lost.
     * @return true if reset, false if not
     */
    public boolean recreateTables() {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        sqLiteDatabase.beginTransaction();
        try {
            // Drops every mapped table before recreating, so all rows are lost; the last argument
            // to dropTable is false.
            for (Class<?> clsObj : mTableMap.keySet()) {
                JSADbBase.dropTable(sqLiteDatabase, mTableMap.get(clsObj).getTableName(), false);
            }
            // onCreate runs inside this outer transaction; SQLite nests it, so a failure anywhere
            // rolls back the drops as well.
            onCreate(sqLiteDatabase);
            sqLiteDatabase.setTransactionSuccessful();

        } catch(Exception e) {
            JSALogUtil.e("error resetting database tables", e, JSATypedDbHelper.class);
            // Returning false here still goes through the finally block, which ends the
            // transaction without success and keeps the old tables.
            return false;
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return true;
    }

    /**
     * Returns the table map which contains instances of all the JSATypedDbBase objects your database
     * contains.
     *
     * @param context the application context, usually equivalent to super class context field
     * @param version the database version that the tables should be mapped to
     * @return table map
     */
    protected abstract Map<Class<?>, JSATypedDbBase<?>> getTableMap(Context context, int version);
}
