/*
 * Builds a dialog that lists the database's tables in sorted order. Choosing one dismisses the
 * dialog, then on a new background thread selects every row of that table and passes the cursor to
 * JSADbBase.printTable.
 */
package nz.co.meldavia.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.database.JSADbBase;

public class JSAPrintDatabaseTableUtil {

    public static AlertDialog createPrintDatabaseTableDialog(Context context, final SQLiteDatabase db) {
        if (context == null || db == null)
            throw new IllegalArgumentException();

        // The list is sorted in place and captured by the listener, so the click index which maps
        // to the same name shown at that position.
        final List<String> names = JSADbBase.getExistingTableNames(db);
        Collections.sort(names);

        CharSequence[] items = new CharSequence[names.size()];
        for (int i = 0; i < names.size(); ++i) {
            items[i] = names.get(i);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // -1 means no item starts checked.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dialog.dismiss();

                // The query runs off the UI thread; the dialog is already gone and no result is
                // reported back.
                new Thread(new Runnable() {
                    public void run() {

                        String sql = "SELECT * FROM " + names.get(which);
                        String[] values = {};
                        final Cursor c = db instanceof SQLiteDatabase ?
                                SQLiteInstrumentation.rawQuery(db, sql, values) :
                                db.rawQuery(sql, values);
                        // The cursor is closed in finally even if printing throws.
                        try {
                            JSADbBase.printTable(names.get(which), c);

                        } finally {
                            c.close();
                        }
                    }
                }).start();
            }
        });

        return builder.create();
    }
}
