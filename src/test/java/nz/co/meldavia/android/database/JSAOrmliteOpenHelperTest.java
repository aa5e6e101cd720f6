/*
 * Builds a small ORMLite helper on JSAOrmliteOpenHelper for a one-table database and opens it
 * twice. At version 1, onCreate creates STOP_TABLE and one row is stored. At version 2, onUpgrade
 * adds an audio column through getWritableDatabase, called from within the upgrade. The test then
 * writes the new column and reads back the old row to show that the upgrade kept the data.
 */
package nz.co.meldavia.android.database;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.DatabaseTable;
import com.j256.ormlite.table.TableUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The helper creates its tables at version 1 and, opened at version 2, upgrades them through
 * getWritableDatabase() called from inside onUpgrade, keeping the rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSAOrmliteOpenHelperTest {

    @DatabaseTable(tableName = "STOP_TABLE")
    public static class Stop {
        /**
         * id = true makes this column the table's primary key, which the DAO uses for the row.
         */
        @DatabaseField(id = true)
        String id;
        @DatabaseField
        String title;

        /**
         * ORMLite builds objects from rows through a no-argument constructor.
         */
        Stop() {
        }

        Stop(String id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    static class StopDbHelper extends JSAOrmliteOpenHelper {
        StopDbHelper(Context context, int version) {
            super(context, "stops.db", null, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
            super.onCreate(db, connectionSource);
            try {
                TableUtils.createTable(connectionSource, Stop.class);
            } catch (Exception e) {
                // onCreate declares no checked exceptions, so the SQLException from createTable is
                // wrapped.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
            super.onUpgrade(db, connectionSource, oldVersion, newVersion);
            // The test relies on this call working while the upgrade is still running, so that the
            // column is added to the database being upgraded.
            getWritableDatabase().execSQL("ALTER TABLE STOP_TABLE ADD COLUMN audio TEXT");
        }
    }

    @Test
    public void createsThenUpgradesTables() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StopDbHelper first = new StopDbHelper(context, 1);
        first.getDao(Stop.class).create(new Stop("s1", "Lighthouse"));
        // Closing releases the database so that the second helper can reopen stops.db at a new
        // version.
        first.close();

        StopDbHelper second = new StopDbHelper(context, 2);
        // Opening at version 2 runs onUpgrade from 1 to 2, adding the audio column that the UPDATE
        // below needs.
        SQLiteDatabase db = second.getWritableDatabase();
        db.execSQL("UPDATE STOP_TABLE SET audio = ? WHERE id = ?", new Object[] { "s1.mp3", "s1" });
        Cursor cursor = db.rawQuery("SELECT title, audio FROM STOP_TABLE", null);
        cursor.moveToFirst();
        // Version 2 shows that the upgrade finished, and the version 1 title shows that the row
        // survived it.
        assertEquals(2, db.getVersion());
        assertEquals("Lighthouse", cursor.getString(0));
        assertEquals("s1.mp3", cursor.getString(1));
        cursor.close();
        second.close();
    }
}
