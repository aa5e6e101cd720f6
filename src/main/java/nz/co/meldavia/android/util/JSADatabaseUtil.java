package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This is a collection of util methods for database utils
 */

public class JSADatabaseUtil {

    /**
     * Email a database by copying it to a temp folder, and creating an intent to email it as a file. No address will
     * be selected - that is up to the user in the intent chooser
     * @param context The Context
     * @return true if successful
     */
    public static boolean emailDatabase(Context context) {
        // If the folder cannot be built, it may be null, and the copy then fails inside
        // emailDatabase, which returns false.
        File tempFolder = JSAFileUtil.buildFolderStructureNoException(Environment.getExternalStorageDirectory().getAbsolutePath(), "temp");
        return emailDatabase(context, tempFolder, null);
    }

    /**
     * Email a database by copying it to a temp folder, and creating an intent to email it as a file. The email address provided to email to will
     * make it the default selection
     * @param context The Context
     * @return true if successful
     */
    public static boolean emailDatabase(Context context, String address) {
        File tempFolder = JSAFileUtil.buildFolderStructureNoException(Environment.getExternalStorageDirectory().getAbsolutePath(), "temp");
        return emailDatabase(context, tempFolder, address);
    }

    /**
     * Email a database by copying it to a folder, and creating an intent to email it as a file. If an address is given
     * it will be the default selection, otherwise that is up to the user in the intent chooser
     * @param context The Context
     * @param folder The folder to copy the database to
     * @return true if successful
     */
    public static boolean emailDatabase(Context context, File folder, String address) {
        boolean result = true;
        try {
            // The files are copied out of app-private storage so that another app can attach them.
            List<File> files = copyDatabaseFiles(context, folder);

            //convert from paths to Android friendly Parcelable Uri's
            ArrayList<Uri> list = JSAArrayUtil.map(files, new JSAArrayUtil.MapFunction<File, Uri>() {
                @Override
                public Uri map(File item) {
                    return Uri.fromFile(item);
                }
            });

            // ACTION_SEND_MULTIPLE expects EXTRA_STREAM as an ArrayList of Uri, which is why the
            // files are mapped to Uris.
            Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

            sendIntent.setType("*/*");
            String subject = context.getPackageName() + " database files";
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
            if (address != null) {
                // EXTRA_EMAIL must be a String array, even for a single address.
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
            }
            sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
            // Both intents get NEW_TASK so that startActivity works from a context that is not an
            // Activity.
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Intent chooserIntent = Intent.createChooser(sendIntent, "send email");
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooserIntent);

        } catch (Exception e) {
            JSALogUtil.e("error emailing databases", e, JSADatabaseUtil.class);
            result = false;
        }

        return result;
    }

    /**
     * Copy all databases in the application directory to the given folder. This requires write permissions on the directory
     * @param context The Context
     * @param folder The directory to which to copy the databases. One file will be created for each database
     * @return A list of files created, one for each database
     * @throws IOException
     */
    public static List<File> copyDatabaseFiles(Context context, File folder) throws IOException {
        List<File> files = new ArrayList<>();

        // If one copy fails, the IOException stops the loop, and files already copied stay in the
        // folder.
        for (String databaseName : context.databaseList()) {
            File databaseFile = context.getDatabasePath(databaseName);
            // The copy keeps the database's file name, so an existing file of the same name in the
            // folder is the copy target.
            File result = new File(JSAFileUtil.buildPath(folder.getAbsolutePath(), databaseFile.getName()));

            JSAFileUtil.copyFile(databaseFile, result);

            files.add(result);
        }

        return files;
    }

    /**
     * Close a cursor on a separate thread
     * @param cursor The cursor to close
     */
    public static void closeCursorOnNewThread(final Cursor cursor) {
        // Closing on a new thread keeps possibly slow I/O off the caller's thread. A null cursor
        // fails in the thread and is only logged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    cursor.close();
                } catch (Exception e) {
                    JSALogUtil.e("error closing cursor", e, JSADatabaseUtil.class);
                }
            }
        }).start();
    }

    /**
     * Close a database helper on a separate thread
     * @param openHelper The database to close
     */
    public static void closeDatabaseOnNewThread(final SQLiteOpenHelper openHelper) {
        // The caller must not use the helper after this call, because the close happens at some
        // later time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    openHelper.close();
                } catch (Exception e) {
                    JSALogUtil.e("error closing database", e, JSADatabaseUtil.class);
                }
            }
        }).start();
    }
}
