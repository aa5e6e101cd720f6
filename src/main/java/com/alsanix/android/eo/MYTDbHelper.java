/*
 * Opens the app's SQLite database through an ORMLite-based parent helper, builds every table when
 * the database is first created, and moves an existing database forward one schema version at a
 * time on upgrade. The constructor hands CURRENT_SCHEMA_VERSION to the parent helper. onUpgrade
 * receives the stored and target versions and runs the switch case for each version in between, in
 * ascending order. The table-name constants feed the raw ALTER TABLE statements, while the model
 * classes drive TableUtils whenever whole tables are created. After opening, callers get DAOs
 * through getTable, which caches one per model class, and clearTable empties a table's rows.
 */
package com.alsanix.android.eo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbCollectionItemCategoryJoin;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.database.model.MYTDbPotentialAction;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import nz.co.meldavia.android.database.JSAOrmliteOpenHelper;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTDbHelper extends JSAOrmliteOpenHelper
{

    /**
     * FIRST_SCHEMA_VERSION and SCHEMA_VERSION_1 share the value 1. onUpgrade only has cases for 7
     * through 20, so crossing versions 2 to 6 changes nothing in the schema.
     */
    public static final int FIRST_SCHEMA_VERSION = 1;
    public static final int SCHEMA_VERSION_1     = 1;
    public static final int SCHEMA_VERSION_2     = 2;
    public static final int SCHEMA_VERSION_3     = 3;
    public static final int SCHEMA_VERSION_4     = 4;
    public static final int SCHEMA_VERSION_5     = 5;
    public static final int SCHEMA_VERSION_6     = 6;
    public static final int SCHEMA_VERSION_7     = 7;
    public static final int SCHEMA_VERSION_8     = 8;
    public static final int SCHEMA_VERSION_9     = 9;
    public static final int SCHEMA_VERSION_10    = 10;
    public static final int SCHEMA_VERSION_11    = 11;
    public static final int SCHEMA_VERSION_12    = 12;
    public static final int SCHEMA_VERSION_13    = 13;
    public static final int SCHEMA_VERSION_14    = 14;
    public static final int SCHEMA_VERSION_15    = 15;
    public static final int SCHEMA_VERSION_16    = 16;
    public static final int SCHEMA_VERSION_17    = 17;
    public static final int SCHEMA_VERSION_18    = 18;
    public static final int SCHEMA_VERSION_19    = 19;
    public static final int SCHEMA_VERSION_20    = 20;

    /**
     * Raising this to a new number needs a matching case in onUpgrade. Without one, the loop
     * reaches the new version, matches no case and alters nothing.
     */
    public static final int CURRENT_SCHEMA_VERSION = SCHEMA_VERSION_20;
    /**
     * The ALTER TABLE steps in onUpgrade address tables by these strings. Each one must equal the
     * table name its mapped model class is created under, or the statement targets a table that
     * does not exist.
     */
    public static final String TOUR_TABLE = "TOUR_TABLE";
    public static final String TOURSTOP_TABLE = "TOURSTOP_TABLE";
    public static final String TOURSTOPATTACHMENT_TABLE = "TOURSTOPATTACHMENT_TABLE";
    public static final String POLYLINE_TABLE = "POLYLINE_TABLE";
    public static final String GEOFENCE_TABLE = "GEOFENCE_TABLE";

    /**
     * The collection tables named here are created together by the version 9 upgrade step and by
     * onCreate.
     */
    public static final String COLLECTION_TABLE = "COLLECTION_TABLE";
    public static final String COLLECTION_ITEM_TABLE = "COLLECTION_ITEM_TABLE";
    public static final String COLLECTION_CATEGORY_TABLE = "COLLECTION_CATEGORY_TABLE";
    public static final String COLLECTION_MEDIA_OBJECT_TABLE = "COLLECTION_MEDIA_OBJECT_TABLE";
    public static final String COLLECTION_POTENTIAL_ACTION_TABLE = "COLLECTION_POTENTIAL_ACTION_TABLE";
    public static final String COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE = "COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE";  // Join table for collection items to categories

    /**
     * Holds one DAO per model class so getDao runs at most once per class while lookups succeed.
     * Only getTable reads and writes it.
     */
    private Map<Class<?>, Dao<?, ?>> mTableMap;

    public MYTDbHelper(Context context)
    {
        // The app_name string resource is passed as the database name argument, and the null
        // argument is passed in the cursor-factory position. The schema version is always the
        // current one, so the parent compares it with the stored version.
        super(context, context.getString(R.string.app_name), null, CURRENT_SCHEMA_VERSION);

        mTableMap = new HashMap<Class<?>, Dao<?, ?>>();
    }

    /**
     * Builds the full set of eleven tables for a brand-new database: four tour tables, six
     * collection tables, then the geofence table. These are the same classes the version 9 and 10
     * upgrade steps add to older databases.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        // If one createTable call throws, the tables listed after it are not created. The error is
        // printed and rethrown, so the open fails and creation is tried again on the next open.
        try
        {
            TableUtils.createTable(connectionSource, MYTTour.class);
            TableUtils.createTable(connectionSource, MYTTourStop.class);
            TableUtils.createTable(connectionSource, MYTTourStopAttachment.class);
            TableUtils.createTable(connectionSource, MYTPolyline.class);

            // These six collection classes match the list created in the SCHEMA_VERSION_9 upgrade
            // case. Keep both lists in step when adding a collection table.
            TableUtils.createTable(connectionSource, MYTDbCollection.class);
            TableUtils.createTable(connectionSource, MYTDbCollectionItem.class);
            TableUtils.createTable(connectionSource, MYTDbMediaObject.class);
            TableUtils.createTable(connectionSource, MYTDbPotentialAction.class);
            TableUtils.createTable(connectionSource, MYTDbCollectionItemCategoryJoin.class);
            TableUtils.createTable(connectionSource, MYTDbCategory.class);
            TableUtils.createTable(connectionSource, MYTDbGeoFence.class);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs only for an existing database whose stored version is below the one given to the
     * constructor. Each step assumes every earlier step has already been applied, because later
     * ALTERs target tables created earlier.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion)
    {
        // Logged at error level so the version jump shows up in debug builds regardless of log
        // filtering. Release builds skip it.
        if (MYTApplication.isDebugging())
            JSALogUtil.e("DBHelper onUpgrade | oldV : " + oldVersion + " | newV : " + newVersion);

        // Apply each schema step in order from the old version up to the new one
        for (int version = oldVersion + 1; version <= newVersion; version++)
        {
            // Example: a database stored at 12 and opened at 20 runs cases 13, 14, 15 … 20 in that
            // order. One stored at 3 passes 4 to 6 with no matching case, then runs 7 onward.
            switch (version)
            {
                // Adds seven nullable color columns to the tour table. These statements have no
                // try block, so a failure (for example, a column that already exists) propagates
                // out of onUpgrade and stops the remaining steps.
                case SCHEMA_VERSION_7:
                    // The parameter is declared as SQLiteDatabase, so this test is true for any
                    // non-null database. The else branch, which routes the statement through the
                    // instrumentation helper, is the one that runs. The same pattern repeats for
                    // every ALTER below.
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN page_background_color_column VARCHAR");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN page_background_color_column VARCHAR");
                    }
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN title_bar_color_column VARCHAR");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN title_bar_color_column VARCHAR");
                    }
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN text_color_column VARCHAR");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN text_color_column VARCHAR");
                    }
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN accent_color_column VARCHAR");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN accent_color_column VARCHAR");
                    }
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN download_button_color_column VARCHAR");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN download_button_color_column VARCHAR");
                    }
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN start_button_color_column VARCHAR");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN start_button_color_column VARCHAR");
                    }
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN delete_button_color_column VARCHAR");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN delete_button_color_column VARCHAR");
                    }
                    break;
                // Adds the tile extension column to the tour table. Existing tour rows take the
                // column's declared default, since SQLite fills an added column with its default
                // for rows already present.
                case SCHEMA_VERSION_8:
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN tile_file_extension VARCHAR DEFAULT `.png`");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN tile_file_extension VARCHAR DEFAULT `.png`");
                    }
                    break;
                // Creates the six collection tables for databases that predate them. A
                // SQLException is printed and swallowed, so the loop still moves on to version 10,
                // but any tables after the failing one in this list are not created.
                case SCHEMA_VERSION_9:
                    try
                    {
                        TableUtils.createTable(connectionSource, MYTDbCollection.class);
                        TableUtils.createTable(connectionSource, MYTDbCollectionItem.class);
                        TableUtils.createTable(connectionSource, MYTDbMediaObject.class);
                        TableUtils.createTable(connectionSource, MYTDbPotentialAction.class);
                        TableUtils.createTable(connectionSource, MYTDbCollectionItemCategoryJoin.class);
                        TableUtils.createTable(connectionSource, MYTDbCategory.class);
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                    break;
                // Adds the geofence table. As in case 9, a SQLException is printed and the upgrade
                // continues with version 11.
                case SCHEMA_VERSION_10:
                    try
                    {
                        TableUtils.createTable(connectionSource, MYTDbGeoFence.class);
                    }
                    catch (SQLException e)
                    {
                        e.printStackTrace();
                    }
                    break;
                // This step depends on the version 10 case having created the geofence table. It
                // catches any Exception, not just SQLException, so a failed ALTER is printed and
                // the loop goes on.
                case SCHEMA_VERSION_11:
                    try
                    {
                        if(!(database instanceof SQLiteDatabase))
                        {
                            database.execSQL("ALTER TABLE " + GEOFENCE_TABLE + " ADD COLUMN notification_text VARCHAR DEFAULT ``");
                        }
                        else
                        {
                            SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + GEOFENCE_TABLE + " ADD COLUMN notification_text VARCHAR DEFAULT ``");
                        }
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                // Existing collection rows get display_order 0 from the column default. Any
                // exception is printed and swallowed, like case 11.
                case SCHEMA_VERSION_12:
                    try
                    {
                        if(!(database instanceof SQLiteDatabase))
                        {
                            database.execSQL("ALTER TABLE " + COLLECTION_TABLE + " ADD COLUMN display_order INTEGER DEFAULT 0");
                        }
                        else
                        {
                            SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + COLLECTION_TABLE + " ADD COLUMN display_order INTEGER DEFAULT 0");
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    break;
                // Adds two coupon flags and a coupon button color to the tour table, with no
                // exception handling. A failure on the second or third ALTER leaves the earlier
                // columns already added.
                case SCHEMA_VERSION_13:
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN has_coupons BOOLEAN DEFAULT FALSE");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN has_coupons BOOLEAN DEFAULT FALSE");
                    }
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN used_coupon BOOLEAN DEFAULT FALSE");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN used_coupon BOOLEAN DEFAULT FALSE");
                    }
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN coupon_button_color_column VARCHAR");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN coupon_button_color_column VARCHAR");
                    }
                    break;
                // Adds seven tour columns with no exception handling. The type and maximum-length
                // columns have no default, so existing tour rows hold NULL in them until they are
                // written again.
                case SCHEMA_VERSION_14:
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN distance DOUBLE DEFAULT FALSE");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN distance DOUBLE DEFAULT FALSE");
                    }

                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN distance_is_return BOOLEAN DEFAULT FALSE");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN distance_is_return BOOLEAN DEFAULT FALSE");
                    }

                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN tour_type VARCHAR");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN tour_type VARCHAR");
                    }

                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN tour_sub_type VARCHAR");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN tour_sub_type VARCHAR");
                    }

                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN length_minutes_max INTEGER");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN length_minutes_max INTEGER");
                    }

                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN length_hours_max INTEGER");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN length_hours_max INTEGER");
                    }

                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN length_days_max INTEGER");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN length_days_max INTEGER");
                    }
                    break;
                // Adds geofence position, radius and enabled columns to the tour stop table.
                // geofence_enabled defaults to 1 for existing stops, while latitude, longitude and
                // radius start as NULL.
                case SCHEMA_VERSION_15:
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_latitude DOUBLE");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_latitude DOUBLE");
                    }

                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_longitude DOUBLE");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_longitude DOUBLE");
                    }

                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_enabled INTEGER DEFAULT 1");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_enabled INTEGER DEFAULT 1");
                    }
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_radius INTEGER");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN geofence_radius INTEGER");
                    }

                    break;
                // Adds two tour-level boolean columns with no default, so existing tours read NULL
                // for both.
                case SCHEMA_VERSION_16:
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN geofences_enabled_column BOOLEAN");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN geofences_enabled_column BOOLEAN");
                    }
                    
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN auto_play_stop_audio_column BOOLEAN");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN auto_play_stop_audio_column BOOLEAN");
                    }
                    break;
                // Adds a single nullable label column to the tour stop table.
                case SCHEMA_VERSION_17:
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN additional_sections_label VARCHAR");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN additional_sections_label VARCHAR");
                    }
                    break;
                // Adds one nullable boolean column to the tour table. Existing tours read NULL.
                case SCHEMA_VERSION_18:
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOUR_TABLE + " ADD COLUMN use_app_color_scheme BOOLEAN");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOUR_TABLE + " ADD COLUMN use_app_color_scheme BOOLEAN");
                    }
                    break;
                // The only step that alters two different tables, the tour stop table and then the
                // attachment table. If the first ALTER succeeds and the second throws, only the
                // stop column is present.
                case SCHEMA_VERSION_19:
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN slideshow_sync_enabled BOOLEAN DEFAULT FALSE");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN slideshow_sync_enabled BOOLEAN DEFAULT FALSE");
                    }
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOURSTOPATTACHMENT_TABLE + " ADD COLUMN slideshow_sync_start_time INTEGER");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOURSTOPATTACHMENT_TABLE + " ADD COLUMN slideshow_sync_start_time INTEGER");
                    }
                    break;
                // Latest step, matching CURRENT_SCHEMA_VERSION. The next schema change becomes a
                // SCHEMA_VERSION_21 case placed after this one.
                case SCHEMA_VERSION_20:
                    if (!(database instanceof SQLiteDatabase))
                    {
                        database.execSQL("ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN point_type VARCHAR");
                    }
                    else
                    {
                        SQLiteInstrumentation.execSQL(database, "ALTER TABLE " + TOURSTOP_TABLE + " ADD COLUMN point_type VARCHAR");
                    }
                    break;
            }
        }
    }

    /**
     * The cast is unchecked, so the ID type a caller asks for is not verified against the cached
     * DAO's real key type.
     */
    @SuppressWarnings("unchecked")
    public <T, ID> Dao<T, ID> getTable(Class<T> clazz)
    {
        // Example: the first call for MYTTour finds nothing and falls through to getDao. A second
        // call gets the same cached instance straight from the map.
        Dao<T, ID> table = (Dao<T, ID>) mTableMap.get(clazz);

        // DAOs are cached per class; create and remember one on first use
        if (table == null)
        {
            try
            {
                table = getDao(clazz);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // On failure nothing is stored, so a later call for the same class tries getDao
                // again. Callers must handle the null result.
                return null;
            }
            // Cached only after getDao succeeded, so the map never holds a null DAO.
            mTableMap.put(clazz, table);
        }

        return table;
    }

    /**
     * Deletes every row of the table mapped by clazz but keeps the table itself. Returns true when
     * the clear succeeded and false when any exception was thrown. The cached DAO in mTableMap is
     * left untouched and stays usable.
     */
    public <T> boolean clearTable(Class<T> clazz)
    {
        boolean success = false;
        try
        {
            // Uses the parent helper's connection source, the same one the DAOs returned by
            // getTable work through.
            TableUtils.clearTable(getConnectionSource(), clazz);
            success = true;
        }
        catch (Exception e)
        {
            // The failure is logged under the MYT tag with the class and the exception, and the
            // method then returns false instead of throwing.
            Log.e("MYT", "Unable to clear table: " + clazz, e);
        }
        return success;
    }
}
