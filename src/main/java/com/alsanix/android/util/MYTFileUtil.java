/*
 * Resolves the app's external tour and asset folders, filters tour XML files by name prefix,
 * extracts zip archives into a folder and copies bundled assets into internal storage. Each
 * external-storage folder getter first checks that external storage is mounted and throws
 * IOException otherwise, then creates the folder with mkdirs before returning it.
 * getTourStorageFolder prefers a per-tour folder under the legacy path below the external storage
 * root, and falls back to the app-specific external files directory when that folder is missing or
 * not writable. unzip and copyFileFromAssets stream bytes through a fixed buffer, and
 * copyFileFromAssets turns open or copy failures into a false result.
 */
package com.alsanix.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import nz.co.meldavia.android.util.JSAApplicationUtil;

/**
 * A utility class that assists with filing and directory operations.
 */
public class MYTFileUtil {
    /**
     * Accepts any name that starts with "tour" and ends in ".xml"; there is no underscore in this
     * prefix, so "tour.xml", "tours.xml" and "tour_1.xml" all pass.
     */
    public static class TourFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return name.startsWith("tour") && name.endsWith(".xml");
        }
    }

    /**
     * The point, polyline and attachment filters follow the same rule with a prefix ending in an
     * underscore; matching is case-sensitive and the directory argument is ignored.
     */
    public static class PointFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return name.startsWith("point_") && name.endsWith(".xml");
        }
    }

    public static class PolylineFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return name.startsWith("polyline_") && name.endsWith(".xml");
        }
    }

    public static class AttachmentFilenameFilter implements FilenameFilter {
        public boolean accept(File dir, String name) {
            return name.startsWith("attachment_") && name.endsWith(".xml");
        }
    }
    
    /**
     * Returns a file to the root of externally accessible
     * storage for the app.
     */
    public static File getTourStorageFolderLegacy() throws IOException {
        if (!canWriteToStorage()) {
            throw new IOException("Can not write to external storage.");
        }

        File sdCard = Environment.getExternalStorageDirectory();
        // Builds Android/data/<package name>/tours/ under the external storage root, with the
        // package name read from the application context's package info.
        File folder = new File(sdCard, String.format("Android/data/%s/tours/", JSAApplicationUtil.getAppPackageInfo(MYTApplication.getContext()).packageName));

        // The mkdirs result is ignored; it returns false when the folder already exists, so the
        // folder is returned in both cases.
        folder.mkdirs();
        return folder;
    }

    /**
     * Returns a file directory to the root of externally accessible
     * storage for the app.
     */
    public static File getTourStorageFolderKitkat() throws IOException {
        if (!canWriteToStorage()) {
            throw new IOException("Can not write to external storage.");
        }
        // getExternalFilesDir(null) is already app-specific, so no package name is formatted in
        // here; the leading slash in "/tours/" is still resolved as a child of that directory.
        File sdCard = MYTApplication.getContext().getExternalFilesDir(null);
        File folder = new File(sdCard, "/tours/");

        folder.mkdirs();
        return folder;
    }

    /**
     * Returns the folder for the tour version group ID provided.
     */
    public static File getTourStorageFolder(int tourVersionGroupID) throws IOException {
        // Concatenating a File uses its path, so group 42 yields <legacy tours folder>/42; the
        // call creates the legacy tours folder but not the group folder.
        File result = new File(getTourStorageFolderLegacy() + File.separator + tourVersionGroupID + File.separator);
        // The legacy location is chosen only when the group folder already exists there and is
        // writable; otherwise the path under the app-specific directory is returned.
        if (result.exists() && result.canWrite()) {
            return result;
        }
        else {
            result = new File(getTourStorageFolderKitkat() + File.separator + tourVersionGroupID + File.separator);
            return result;
        }
    }

    /**
     * Returns the folder for all tours
     */
    public static File getToursStorageFolder() throws IOException {
        // Calling getTourStorageFolderKitkat also creates the tours folder and throws when storage
        // is not mounted.
        return new File(getTourStorageFolderKitkat().getPath());
    }

    /**
     * Indicates whether it is possible to read or write
     * from the external storage.
     */
    private static boolean canWriteToStorage() {
        // Only MEDIA_MOUNTED counts as writable, so a read-only mount or absent storage gives
        // false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    
    /**
     * A .nomedia file will prevent media from being exposed
     * in media galleries and such.
     */
    public static boolean createNoMediaFile() {
        // Returns false when storage is not mounted, true when the marker already exists, and
        // otherwise the result of createNewFile.
        if (canWriteToStorage()) {
            File folder = MYTApplication.getContext().getExternalFilesDir(null);
            // The marker goes in the app's external files root, so it also covers the tours folder
            // beneath it.
            File nomediaFile = new File(folder, ".nomedia");
            try {
                if (!nomediaFile.exists()) {
                    return nomediaFile.createNewFile();
                }
                else {
                    return true;
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }


    public static String stripFileExtension(String fileName) {
        // lastIndexOf finds the final dot, so "a.b.zip" becomes "a.b"; a name with no dot, or with
        // its only dot at index 0 such as ".nomedia", is returned unchanged.
        int dotInd = fileName.lastIndexOf('.');
        return (dotInd > 0) ? fileName.substring(0, dotInd) : fileName;
    }

    public static void unzip(String zipFile, File location) throws IOException {
        if (MYTApplication.isDebugging()) Log.i("MYT", "Unzipping file '" + zipFile + "' to: " + location.getAbsolutePath());
        
        if (!location.isDirectory()) {
            location.mkdirs();
        }
        // Entries that would end up outside the target folder are skipped
        String locationPath = location.getCanonicalPath() + File.separator;
        // A 131072-byte (128 KiB) buffer, reused for every entry.
        byte[] buffer = new byte[131072];
        ZipFile zf = new ZipFile(zipFile);
        Enumeration<? extends ZipEntry> entries = zf.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // The entry stream is opened before the name is checked, so skipped entries must close
            // it too.
            InputStream is = zf.getInputStream(entry);
            String name = entry.getName();
            File efile = new File(location, name);
            // Directory entries, whose names end in a slash, write nothing; folders are made on
            // demand from each file's parent.
            if (!name.endsWith("/")) {
                // Canonical paths resolve "..", so an entry such as "../x.xml" falls outside
                // locationPath and is skipped; the trailing separator keeps a sibling such as
                // "tours2" from matching the prefix "tours".
                if (!efile.getCanonicalPath().startsWith(locationPath)) {
                    is.close();
                    continue;
                }
                efile.getParentFile().mkdirs();
                FileOutputStream os = new FileOutputStream(efile);

                int rc;
                while ((rc = is.read(buffer)) > 0) {
                    os.write(buffer, 0, rc);
                }

                is.close();
                os.close();
            }
        }

        zf.close();
    }

    public static long getFileSizeInMB(long fileSizeInBytes) {
        // Integer division truncates: 1,572,864 bytes (1.5 MB) gives 1, and anything under
        // 1,048,576 gives 0.
        return fileSizeInBytes / (1024 * 1024);
    }

    public static File getAppAssetsStorageFolder() throws IOException {
        if (!canWriteToStorage()) {
            throw new IOException("Can not write to external storage.");
        }

        File sdCard = Environment.getExternalStorageDirectory();
        // Same mount check and mkdirs pattern as the legacy tours folder, under
        // Android/data/<package name>/app_assets/.
        File folder = new File(sdCard, String.format("Android/data/%s/app_assets/", JSAApplicationUtil.getAppPackageInfo(MYTApplication.getContext()).packageName));

        folder.mkdirs();
        return folder;
    }

    /**
     * Copies a file from the assets to the app's local files folder.
     */
    public static boolean copyFileFromAssets(Context context, String fileName) throws IOException {
        AssetManager assetManager = context.getAssets();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = assetManager.open(fileName);
            // The asset name becomes the relative path under getFilesDir(), so a name with
            // subfolders needs those folders to exist, or the stream fails and false is returned.
            File outFile = new File(context.getFilesDir(), fileName);
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            return true;
        }
        catch (IOException e) {
            // Open and copy failures are logged, sent through MYTRaygunUtil and reported as false.
            Log.e("tag", "Failed to move file from assets to local storage: " + fileName, e);
            MYTRaygunUtil.sendException(e);
            return false;
        }
        finally {
            // These closes run after the return value is chosen; an IOException from flush or
            // close here still reaches the caller, which is why the method declares it.
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.flush();
                out.close();
            }
        }
    }

    /**
     * Helper to copy the contents of a stream to another stream.
     */
    private static void copyFile(InputStream in, OutputStream out) throws IOException {
        // 1 KiB buffer; read returns -1 only at end of stream, so a zero-length read keeps the
        // loop going.
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
