package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Utility class for dealing with files, using Java's built-in classes
 */
public class JSAFileUtil {

    /**
     * Take an array of path constituents, and turn it into a URL to the resource. This method does no file existence checks
     *
     * @param urlParams parts of the URL
     * @return Formatted URL
     * @deprecated Use {@link #buildPath(String...)} instead
     */
    @Deprecated
    public static String buildLocalUrl(String... urlParams) {
        return buildPath(urlParams);
    }

    /**
     * Take an array of path constituents, and turn it into a file path. This method does no file existence checks
     *
     * @param pathParams parts of the path
     * @return Formatted path
     */
    public static String buildPath(String... pathParams) {
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < pathParams.length; i++) {
            builder.append(pathParams[i]);
            // A separator goes only between parts: ("a", "b", "c") gives "a/b/c" on Unix. An empty
            // argument list gives "", and a null element is appended as the text "null".
            if (i != pathParams.length - 1) {
                builder.append(File.separator);
            }
        }

        return builder.toString();
    }

    /**
     * Build the folder structure represented by the given path components and return a File reference to the leaf folder.
     * Any non-existent folders in the structure are created.
     * <p/>
     * Does not throw an exception when there is an error building the folder structure.
     *
     * @param pathParams a sequence of directories/files, each representing a level in the folder structure, starting from
     *                   the root folder. For example, "folder1", "folder2", ... "folderN" will mean the folder structure
     *                   of "folder1 > folder2 > ... > folderN" must be created if it does not exist
     * @return a File reference to the leaf directory of the folder structure represented by the given path components, regardless
     * of whether the structure was created successfully or not
     */
    public static File buildFolderStructureNoException(String... pathParams) {
        File path = new File(buildPath(pathParams));
        if (!path.exists()) {
            // The result of mkdirs is ignored, so the returned File may point to a folder that
            // does not exist.
            path.mkdirs();
        }

        return path;
    }

    /**
     * Build the folder structure represented by the given path components.
     * Any non-existent folders in the structure are created.
     *
     * @param pathParams a sequence of directories/files, each representing a level in the folder structure, starting from
     *                   the root folder. For example, "folder1", "folder2", ... "folderN" will mean the folder structure
     *                   of "folder1 > folder2 > ... > folderN" must be created if it does not exist
     * @return a reference to the resultant directory structure on disk, or null if the structure could not be created
     */
    public static String buildFolderStructure(String... pathParams) {
        String path = buildPath(pathParams);

        File pathFile = new File(path);
        if (!pathFile.exists()) {
            // A folder that already exists counts as success. When mkdirs fails, null is returned
            // instead of the path.
            boolean created = pathFile.mkdirs();
            if (!created) {
                path = null;
            }
        }

        return path;
    }

    /**
     * Read file contents into a string. Does not throw an exception when the file does not exist or there is an error reading the file
     *
     * @param strPath String representation of the fully-qualified path to the file
     * @return the file contents, or null if the file does not exist or could not be read
     */
    public static String readFileNoException(String strPath) {
        if (strPath == null) {
            throw new IllegalArgumentException();
        }

        return readFileNoException(new File(strPath));
    }

    /**
     * Read file contents into a string. Does not throw an exception when the file does not exist or there is an error reading the file
     *
     * @param file File object of the file to read
     * @return the file contents, or null if the file does not exist or could not be read
     */
    public static String readFileNoException(File file) {
        if (file == null) {
            throw new IllegalArgumentException();
        }

        String fileData = null;

        try {
            fileData = readFile(file);
        } catch (FileNotFoundException e) {
            JSALogUtil.e("error reading file: " + file, e);
        } catch (IOException e) {
            JSALogUtil.e("error reading file: " + file, e);
        }

        return fileData;
    }

    /**
     * Read file contents into a string
     *
     * @param strPath String representation of the fully-qualified path to the file
     * @return file contents
     * @throws FileNotFoundException file does not exist
     * @throws IOException           an error occurred while reading the file
     */
    public static String readFile(String strPath) throws FileNotFoundException, IOException {
        if (strPath == null) {
            throw new IllegalArgumentException();
        }

        return readFile(new File(strPath));
    }

    /**
     * Read file contents into a string
     *
     * @param file File object of the file to read
     * @return file contents
     * @throws FileNotFoundException file does not exist
     * @throws IOException           an error occurred while reading the file
     */
    public static String readFile(File file) throws FileNotFoundException, IOException {
        if (file == null) {
            throw new IllegalArgumentException();
        }

        // A StringBuffer with room for 1000 characters, filled in reads of 1024 characters.
        // FileReader uses the platform's default charset.
        StringBuffer fileData = new StringBuffer(1000);
        // The reader is opened outside the try block, so a missing file throws
        // FileNotFoundException before there is anything to close.
        BufferedReader reader = new BufferedReader(new FileReader(file));
        char[] buf = new char[1024];
        int numRead = 0;

        try {
            while ((numRead = reader.read(buf)) != -1) {
                fileData.append(buf, 0, numRead);
            }
        } finally {
            // A failure while closing is swallowed so that it does not hide the data already read
            // or an earlier exception.
            try {
                reader.close();
            } catch (IOException e) {
                // ignore
            }
        }

        return fileData.toString();
    }

    /**
     * Read file stream into a byte array
     *
     * @param inputStream open input stream to read file from; closed when finished
     * @return ByteArrayOutputStream containing the read data
     * @throws IOException if an error occurs reading the stream
     */
    public static ByteArrayOutputStream readFileStream(InputStream inputStream) throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int b;
        try {
            // Reads one byte per call; the input stream is closed on every path, even when an
            // error is rethrown.
            while ((b = inputStream.read()) != -1) {
                outputStream.write(b);
            }
        } catch (IOException ex) {
            JSALogUtil.e("error reading file stream", ex, JSAFileUtil.class);
            throw ex;
        } finally {
            inputStream.close();
        }

        return outputStream;
    }

    /**
     * Copy a local file
     *
     * @param strSourcePath      absolute path to the file to be copied on disk
     * @param strDestinationPath absolute path to the destination file on disk
     * @throws IOException If an error occurs reading or writing the file
     * @deprecated Use <c>copyFile(File sourceFile, File destinationFile)</c> instead
     */
    @Deprecated
    public static void copyFile(String strSourcePath, String strDestinationPath) throws IOException {
        File src = new File(strSourcePath);
        File dest = new File(strDestinationPath);
        copyFile(src, dest);
    }

    /**
     * Copy a local file
     *
     * @param sourceFile path to the file to be copied on disk
     * @param destFile   path to the destination file on disk
     * @throws IOException If an error occurs reading or writing the file
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        FileChannel src = null;
        FileChannel dst = null;

        try {
            // The destination is created first if it does not exist. Opening the FileOutputStream
            // then truncates any existing contents, so the file is replaced rather than appended
            // to.
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            src = new FileInputStream(sourceFile).getChannel();
            dst = new FileOutputStream(destFile).getChannel();
            // A single transferFrom call copies up to the source size, starting at position 0 of
            // the destination.
            dst.transferFrom(src, 0, src.size());
        } catch (IOException ex) {
            JSALogUtil.e("error copying file", ex, JSAFileUtil.class);
            throw ex;
        } finally {
            if (src != null) {
                src.close();
            }
            if (dst != null) {
                dst.close();
            }
        }
    }

    /**
     * Copy a local file from an input stream
     *
     * @param inputFileStream    source file to copy from
     * @param strDestinationPath absolute path to the destination file on disk
     * @throws IOException If an error occurs reading or writing the file
     */
    public static void copyFile(InputStream inputFileStream, String strDestinationPath) throws IOException {
        InputStream input;
        FileOutputStream output = null;
        try {
            input = inputFileStream;
            output = new FileOutputStream(strDestinationPath);
            byte[] buffer = new byte[1024]; // Adjust if you want
            int bytesRead;
            // The loop stops on a read of 0 as well as on end of stream (-1).
            while ((bytesRead = input.read(buffer)) > 0) {
                output.write(buffer, 0, bytesRead);
            }

        } catch (IOException ex) {
            JSALogUtil.e("error copying file", ex, JSAFileUtil.class);
            throw ex;
        } finally {
            // The caller's stream is closed here, so it cannot be reused after the call.
            if (inputFileStream != null) {
                inputFileStream.close();
            }
            if (output != null) {
                output.flush();
            }
            if (output != null) {
                output.close();
            }
        }
    }

    /**
     * Copy a local file from an input stream
     *
     * @param inStream  source file to copy from
     * @param outStream output stream to copy to
     * @throws IOException If an error occurs reading or writing the file
     */
    public static void copyFile(InputStream inStream, OutputStream outStream) throws IOException {
        try {
            byte[] buffer = new byte[1024]; // Adjust if you want
            int bytesRead;
            // Both streams are closed when done, including the output stream the caller passed in.
            while ((bytesRead = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, bytesRead);
            }

        } catch (IOException ex) {
            JSALogUtil.e("error copying file", ex, JSAFileUtil.class);
            throw ex;
        } finally {
            if (inStream != null) {
                inStream.close();
            }
            if (outStream != null) {
                outStream.flush();
            }
            if (outStream != null) {
                outStream.close();
            }
        }
    }

    /**
     * Identical to <c>moveFile</c>, but returns <c>false</c> instead of throwing an <c>IOException</c>
     *
     * @param source      absolute path to the file to be moved on disk
     * @param destination absolute path to the destination directory (including file name) on disk
     * @return <c>true</c> if the file move was a success; else, <c>false</c>
     */
    public static boolean moveFileNoException(File source, File destination) {
        boolean b = true;
        try {
            b = moveFile(source, destination);
        } catch (IOException ex) {
            b = false;
        }

        return b;
    }

    /**
     * Move a local file from the source to the destination. Set <c>destination</c> to the same folder as <c>source</c>
     * to just rename the current file instead of moving the file to another folder
     *
     * @param source      absolute path to the file to be moved on disk
     * @param destination absolute path to the destination directory (including file name) on disk
     * @return <c>true</c> if the file move was a success; else, <c>false</c>
     * @throws IOException If an error occurs reading or writing the file to another partition on disk
     */
    public static boolean moveFile(File source, File destination) throws IOException {
        if (source == null || destination == null) {
            throw new IllegalArgumentException("source or destination invalid: " + source + " " + destination);
        }

        // first check this is not the same file just being renamed
        boolean b = true;
        // Equal File objects or equal canonical paths mean a rename onto itself, so nothing is
        // touched and the result stays true; comparing canonical paths as well catches two
        // spellings of the same path, such as a relative and an absolute one.
        if (!source.equals(destination) && !source.getCanonicalPath().equals(destination.getCanonicalPath())) {
            // source and destination are not the same
            // first try to rename the file
            b = source.renameTo(destination);

            // if rename did not work, then possibly we are trying to move to another partition
            // in such a case, copy the contents to the destination file and then delete the source file
            if (!b) {
                // The copy is made before the source is deleted, so a failed copy throws and
                // leaves the source in place. If the copy succeeds but the delete fails, both
                // files exist and the method returns false.
                copyFile(source, destination);
                b = source.delete();
            }
        }

        return b;
    }

    /**
     * Copy a local split file to the destination by concatenating the given asset file parts
     *
     * @param context         used for loading Android application assets
     * @param assetPaths      the relative paths of the asset files, in the correct order of the file parts
     * @param destinationPath absolute path to the destination file on disk
     * @throws IOException If an error occurs reading or writing the file
     */
    public static void copySplitAssetFile(Context context, String[] assetPaths, String destinationPath) throws IOException {
        copySplitAssetFile(context, assetPaths, new File(destinationPath));
    }

    /**
     * Copy a local split file to the destination by concatenating the given asset file parts
     *
     * @param context         used for loading Android application assets
     * @param assetPaths      the relative paths of the asset files, in the correct order of the file parts
     * @param destinationFile path to the destination file on disk
     * @throws IOException If an error occurs reading or writing the file
     */
    public static void copySplitAssetFile(Context context, String[] assetPaths, File destinationFile) throws IOException {
        if (context == null || assetPaths == null || destinationFile == null) {
            throw new IllegalArgumentException();
        }

        AssetManager am = context.getAssets();
        FileOutputStream fos = new FileOutputStream(destinationFile);
        try {
            for (String assetPath : assetPaths) {
                // The parts are concatenated in array order into one destination file. An empty
                // array leaves an empty destination file, because opening the FileOutputStream
                // above already truncated it.
                InputStream fin = am.open(assetPath, AssetManager.ACCESS_RANDOM);
                try {
                    byte[] buffer = new byte[1024]; // Adjust if you want
                    int bytesRead;
                    while ((bytesRead = fin.read(buffer)) > 0) {
                        fos.write(buffer, 0, bytesRead);
                    }
                } finally {
                    // Each part is closed before the next one is opened, and the output is closed
                    // even if a part fails to open.
                    fin.close();
                }
            }
        } finally {
            fos.close();
        }
    }

    /**
     * Does the file at the given path exist?
     *
     * @param urlParams parts of the path
     * @return <code>true</code> if the file exists
     */
    public static boolean exists(String... urlParams) {
        String url = buildPath(urlParams);
        return new File(url).exists();
    }

    /**
     * Build the working directory based off the application entry point class file that is on the file system
     *
     * @param appEntryPointClassPath the absolute path to the application entry point class on disk
     * @return the working directory
     */
    public static String resolveWorkingDirectory(String appEntryPointClassPath) {
        // Resolve working directory
        String workingDir = appEntryPointClassPath;
        File workingDirFile = new File(workingDir);

        if (!workingDirFile.exists() || !workingDirFile.isDirectory()) {
            // String.split takes a regular expression, so a backslash separator must be passed as
            // an escaped "\\\\".
            String pathSeparator = (File.separatorChar == '\\') ? "\\\\" : File.separator; // back slash requires escaping
            List<String> pathParts = JSAArrayUtil.toArrayList(workingDir.split(pathSeparator));
            // The last path segment is taken to be the class file name and removed, leaving its
            // containing folder. For example, "/app/bin/Main.class" becomes "/app/bin". With a
            // leading "/", split gives an empty first part, so buildPath recreates the leading
            // separator.
            pathParts.remove(pathParts.size() - 1);
            workingDir = buildPath(pathParts.toArray(new String[0]));
            File workingDirNewFile = new File(workingDir);
            // If the parent is not a folder either, null is returned.
            if (!workingDirNewFile.isDirectory()) {
                workingDir = null;
            }
        }

        return workingDir;
    }

    /**
     * Delete the file at the given path
     *
     * @param urlParams parts of the path
     * @return true if the file was deleted
     */
    public static boolean deleteFile(String... urlParams) {
        String url = buildPath(urlParams);
        File f = new File(url);

        return f.delete();
    }

    /**
     * Delete the given file or directory
     *
     * @param dir the directory to delete
     * @return <c>true</c> if the directory was successfully deleted; <c>false</c> if not
     */
    public static boolean deleteFileOrDirectory(@NonNull File dir) {
        boolean success = true;

        if (dir.isDirectory()) {
            // Children are deleted depth-first, so each directory is empty before its own delete.
            // One failed child makes the result false, but the remaining children are still tried.
            for (File child : dir.listFiles()) {
                if (!deleteFileOrDirectory(child) || !success) {
                    success = false;
                } else {
                    success = true;
                }
            }
        }

        // The directory is now empty or this is a file so delete it
        return dir.delete() && success;
    }

    /**
     * Empty the given directory, but leaving it intact
     *
     * @param dir the directory to empty
     * @return <c>true</c> if the directory was successfully emptied; <c>false</c> if not
     */
    public static boolean emptyDirectory(@NonNull File dir) {
        // The folder itself is kept; only its contents are removed, and the result is false if any
        // child could not be deleted.
        if (dir == null || !dir.isDirectory()) {
            throw new IllegalArgumentException();
        }
        boolean success = true;

        for (File child : dir.listFiles()) {
            if (!deleteFileOrDirectory(child) || !success) {
                success = false;
            } else {
                success = true;
            }
        }

        return success;
    }

    /**
     * Write a string to the file as its contents.
     * Any existing contents will be overwritten
     *
     * @param strPath  String representation of the fully-qualified path to the file
     * @param contents file contents
     * @return <c>true</c> if the file was written to; <c>false</c> if not (due to the file not existing)
     */
    public static boolean writeFileNoException(String strPath, String contents) {
        if (strPath == null || contents == null) {
            throw new IllegalArgumentException();
        }

        return writeFileNoException(new File(strPath), contents);
    }

    /**
     * Write a string to the file as its contents.
     * Any existing contents will be overwritten
     *
     * @param file     File object of the file to write
     * @param contents file contents
     * @return <c>true</c> if the file was written to; <c>false</c> if not (due to the file not existing)
     */
    public static boolean writeFileNoException(File file, String contents) {
        if (file == null || contents == null) {
            throw new IllegalArgumentException();
        }

        boolean success;

        try {
            writeFile(file, contents);
            success = true;
        } catch (FileNotFoundException e) {
            JSALogUtil.e("error writing file: " + file, e);
            success = false;
        }

        return success;
    }

    /**
     * Write a string to the file as its contents.
     * Any existing contents will be overwritten
     *
     * @param strPath  String representation of the fully-qualified path to the file
     * @param contents file contents
     * @throws FileNotFoundException file does not exist
     */
    public static void writeFile(String strPath, String contents) throws FileNotFoundException {
        if (strPath == null || contents == null) {
            throw new IllegalArgumentException();
        }

        writeFile(new File(strPath), contents);
    }

    /**
     * Write a string to the file as its contents.
     * Any existing contents will be overwritten
     *
     * @param file     File object of the file to write
     * @param contents file contents
     * @throws FileNotFoundException file does not exist
     */
    public static void writeFile(File file, String contents) throws FileNotFoundException {
        if (file == null || contents == null) {
            throw new IllegalArgumentException();
        }

        // PrintWriter creates the file, or truncates an existing one, and uses the default
        // charset.
        PrintWriter out = new PrintWriter(file);

        try {
            out.write(contents);
        } finally {
            out.close();
        }

        if (out.checkError()) {
            throw new FileNotFoundException("error writing file: " + file);
        }
    }

    /**
     * Get the size in bytes of the primary external storage volume that the application has been installed to
     *
     * @return total bytes of the primary external storage volume
     * @deprecated Use <c>getPrimaryExternalStorageBytes</c> instead
     */
    @Deprecated
    public static long getExternalStorageBytes() {
        return getPrimaryExternalStorageBytes();
    }

    /**
     * Get the size in bytes of the primary external storage volume that the application has been installed to
     *
     * @return total bytes of the primary external storage volume
     */
    public static long getPrimaryExternalStorageBytes() {
        return getByteCountOnFolderStorageVolume(Environment.getExternalStorageDirectory());
    }

    /**
     * Gets the number of free KILOBYTES Available on primary external storage volume that the application has been installed to
     *
     * @return the number of free KILOBYTES available on primary external storage volume
     * @deprecated Use <c>getFreePrimaryExternalStorageKilobytes</c> instead
     */
    @Deprecated
    public static double getFreeExternalStorageKilobytes() {
        return getFreePrimaryExternalStorageKilobytes();
    }

    /**
     * Gets the number of free KILOBYTES Available on primary external storage volume that the application has been installed to
     *
     * @return the number of free KILOBYTES available on primary external storage volume
     */
    public static double getFreePrimaryExternalStorageKilobytes() {
        // getFreeExternalStorageBytes, although deprecated, forwards to the primary external
        // storage value, so all three unit conversions read the same volume.
        double sdAvailSize = getFreeExternalStorageBytes();
        // One binary kilobyte (KiB) is 1,024 bytes
        return sdAvailSize / JSAFileUtil.BYTES_PER_KB;
    }

    /**
     * Gets the number of free MEGABYTES Available on primary external storage volume that the application has been installed to
     *
     * @return the number of free MEGABYTES available on primary external storage volume
     * @deprecated Use <c>getFreePrimaryExternalStorageMegabytes</c> instead
     */
    @Deprecated
    public static double getFreeExternalStorageMegabytes() {
        return getFreePrimaryExternalStorageMegabytes();
    }

    /**
     * Gets the number of free MEGABYTES Available on primary external storage volume that the application has been installed to
     *
     * @return the number of free MEGABYTES available on primary external storage volume
     */
    public static double getFreePrimaryExternalStorageMegabytes() {
        double sdAvailSize = getFreeExternalStorageBytes();
        // One binary megabyte (MiB, more commonly 1 MB) is 1,048,576 bytes
        return sdAvailSize / JSAFileUtil.BYTES_PER_MB;
    }

    /**
     * Gets the number of free GIGABYTES Available on primary external storage volume that the application has been installed to
     *
     * @return the number of free GIGABYTES available on primary external storage volume
     * @deprecated Use <c>getFreePrimaryExternalStorageGigabytes</c> instead
     */
    @Deprecated
    public static double getFreeExternalStorageGigabytes() {
        return getFreePrimaryExternalStorageGigabytes();
    }

    /**
     * Gets the number of free GIGABYTES Available on primary external storage volume that the application has been installed to
     *
     * @return the number of free GIGABYTES available on primary external storage volume
     */
    public static double getFreePrimaryExternalStorageGigabytes() {
        double sdAvailSize = getFreeExternalStorageBytes();
        // One binary gigabyte (GiB, more commonly 1 GB) is 1,073,741,824 bytes
        return sdAvailSize / JSAFileUtil.BYTES_PER_GB;
    }

    /**
     * Gets the number of free BYTES Available on primary external storage volume that the application has been installed to
     *
     * @return the number of free BYTES available on primary external storage volume
     * @deprecated Use <c>getFreePrimaryExternalStorageBytes</c> instead
     */
    @Deprecated
    public static long getFreeExternalStorageBytes() {
        return getFreePrimaryExternalStorageBytes();
    }

    /**
     * Gets the number of free BYTES available on the primary external storage volume that the application has been installed to
     *
     * @return the number of free BYTES available on the primary external storage volume
     */
    public static long getFreePrimaryExternalStorageBytes() {
        return getFreeByteCountOnFolderStorageVolume(Environment.getExternalStorageDirectory());
    }

    /**
     * Get the size in bytes of the device's primary internal storage volume
     *
     * @return total bytes of the device's internal storage
     */
    public static long getInternalStorageBytes() {
        return getByteCountOnFolderStorageVolume(Environment.getDataDirectory());
    }

    /**
     * Gets the number of free BYTES available on the device's primary internal storage volume
     *
     * @return the number of free BYTES available on the device's internal storage
     */
    public static long getFreeInternalStorageBytes() {
        return getFreeByteCountOnFolderStorageVolume(Environment.getDataDirectory());
    }

    /**
     * Get the size in bytes of the storage volume containing the given folder
     *
     * @param folder the root directory path of the folder being queried (<c>IllegalArgumentException</c> will be thrown if the folder does not exist)
     * @return the total size of the folder's storage volume
     * @deprecated Use <c>getByteCountOnFolderStorageVolume</c> instead
     */
    @Deprecated
    public static long getByteCount(File folder) {
        return getByteCountOnFolderStorageVolume(folder);
    }

    /**
     * Get the size in bytes of the storage volume containing the given folder
     *
     * @param folder the root directory path of the folder being queried (<c>IllegalArgumentException</c> will be thrown if the folder does not exist)
     * @return the total size of the folder's storage volume
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static long getByteCountOnFolderStorageVolume(File folder) {
        if (folder == null || !folder.exists()) {
            throw new IllegalArgumentException();
        }

        long sdAvailSize;

        // StatFs describes the whole volume that holds the folder, not the folder's own contents.
        StatFs stat = new StatFs(folder.getPath());
        // the long variants are only available from API 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sdAvailSize = stat.getBlockCountLong() * stat.getBlockSizeLong();
        } else {
            // Block counts are widened to long before multiplying so the product does not overflow
            // int. For example, 2,000,000 blocks of 4096 bytes is about 8.2e9 bytes, which is more
            // than the int maximum.
            sdAvailSize = (long) stat.getBlockCount() * (long) stat.getBlockSize();
        }

        return sdAvailSize;
    }

    /**
     * Gets the number of free BYTES available on the storage volume containing the given folder
     *
     * @param folder the root directory path of the folder being queried (<c>IllegalArgumentException</c> will be thrown if the folder does not exist)
     * @return the number of free BYTES available on the folder's storage volume
     * @deprecated Use <c>getFreeByteCountOnFolderStorageVolume</c> instead
     */
    @Deprecated
    public static long getFreeByteCount(File folder) {
        return getFreeByteCountOnFolderStorageVolume(folder);
    }

    /**
     * Gets the number of free BYTES available on the storage volume containing the given folder
     *
     * @param folder the root directory path of the folder being queried (<c>IllegalArgumentException</c> will be thrown if the folder does not exist)
     * @return the number of free BYTES available on the folder's storage volume
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static long getFreeByteCountOnFolderStorageVolume(File folder) {
        if (folder == null || !folder.exists()) {
            throw new IllegalArgumentException();
        }

        long sdAvailSize;

        StatFs stat = new StatFs(folder.getPath());
        // the long variants are only available from API 18
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sdAvailSize = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
        } else {
            // Available blocks are those free to an app, as opposed to free blocks overall; the
            // result is widened to long as above.
            sdAvailSize = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        }

        return sdAvailSize;
    }

    /**
     * Get the size in bytes of the specified directory.
     *
     * @param directory the directory to get the size of
     * @return the total directory size, including all sub-folders
     */
    public static long getDirectorySize(File directory) {
        if (directory == null) {
            throw new IllegalArgumentException();
        } else if (!directory.exists()) {
            return 0;
        } else if (!directory.isDirectory()) {
            throw new IllegalArgumentException("file is not a directory: " + directory);
        }

        long size = 0;

        // Only file lengths are summed; directory entries add nothing of their own.
        for (File file : directory.listFiles()) {
            if (file.isDirectory()) {
                size += getDirectorySize(file);
            } else {
                size += file.length();
            }
        }

        return size;
    }

    /**
     * Zip the given files together into the destination file archive
     *
     * @param files       the files to zip
     * @param destArchive the file to create
     * @throws IOException if an error occurs accessing the source files or destination archive
     */
    public static void zipFiles(Collection<File> files, File destArchive) throws IOException {
        if (files == null || destArchive == null) {
            throw new IllegalArgumentException();
        }

        BufferedInputStream origin;
        FileOutputStream dest = new FileOutputStream(destArchive);
        // Every entry is named by the file's name only, with no folder part, so two files with the
        // same name end up as duplicate entries and putNextEntry throws ZipException.
        int BUFFER = 2048;
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                dest));
        byte[] data = new byte[BUFFER];

        for (File f : files) {
            FileInputStream fi = new FileInputStream(f);
            origin = new BufferedInputStream(fi, BUFFER);

            ZipEntry entry = new ZipEntry(f.getName());
            out.putNextEntry(entry);
            int count;

            while ((count = origin.read(data, 0, BUFFER)) != -1) {
                out.write(data, 0, count);
            }
            // Each source stream is closed after its entry is written; out.close() then finishes
            // the last entry and writes the archive directory.
            origin.close();
        }

        out.close();
    }

    /**
     * Retrieve the first file in the sequence, starting from index 0, that does not exist in the given folder
     *
     * @param folder    the folder to retrieve the next non-existent file from
     * @param prefix    the file name prior to the index (e.g. if the next non-existent file is file3.jpg, then this argument should be <c>file</c>)
     * @param extension the file name extension (e.g. if the next non-existent file is file3.jpg, then this argument should be <c>jpg</c>)
     * @return a <c>File</c> object representing the next non-existent file
     */
    public static File getNextNonExistentFileInSequence(File folder, final String prefix, String extension) {
        // The one-digit form starts at 0, so names run file0.jpg, file1.jpg and so on; from index
        // 10 onward the names grow past one digit.
        return getNextNonExistentFileInSequence(folder, prefix, 1, extension, 0);
    }

    /**
     * Retrieve the first file in the sequence, starting from the given index, that does not exist in the given folder
     *
     * @param folder           the folder to retrieve the next non-existent file from
     * @param prefix           the file name prior to the index (e.g. if the next non-existent file is file003.jpg, then this argument should be <c>file</c>)
     * @param indexDigitCount  the number of digits in the file's index (e.g. if the next non-existent file is file003.jpg and <c>prefix</c> is <c>file</c>, then this argument should be 3)
     * @param extension        the file name extension (e.g. if the next non-existent file is file003.jpg, then this argument should be <c>jpg</c>), or null for none
     * @param startingSequence the index to start the sequence from
     * @return a <c>File</c> object representing the next non-existent file
     */
    public static File getNextNonExistentFileInSequence(File folder, final String prefix, final int indexDigitCount, final String extension, int startingSequence) {
        if (folder == null || prefix == null) {
            throw new IllegalArgumentException();
        } else if (indexDigitCount < 1) {
            throw new IllegalArgumentException("index digit count invalid");
        }

        JSAArrayUtil.GenerationFunction<String> fileNameGenerator = new JSAArrayUtil.GenerationFunction<String>() {
            @Override
            public String generate(int index) {
                // The index is zero-padded to indexDigitCount digits, e.g. prefix "img", a count
                // of 3, index 7 and extension "jpg" give "img007.jpg". Larger indices simply grow
                // wider, so 1000 gives "img1000.jpg".
                return prefix + String.format("%0" + indexDigitCount + "d", index) + (extension != null ? "." + extension : "");
            }
        };

        return getNextNonExistentFileInSequence(folder, fileNameGenerator, startingSequence);
    }

    /**
     * Retrieve the first non-existent file in the sequence produced by the given generator
     *
     * @param folder            the folder to retrieve the next non-existent file from
     * @param filenameGenerator used to generate the filename part in each of the files checked for existence
     * @param startingIndex     the starting index to start generating file names from
     * @return a <c>File</c> object representing the next non-existent file
     */
    public static File getNextNonExistentFileInSequence(File folder, JSAArrayUtil.GenerationFunction<String> filenameGenerator, int startingIndex) {
        if (folder == null || filenameGenerator == null) {
            throw new IllegalArgumentException();
        }
        if (startingIndex < 0) {
            throw new IllegalArgumentException("start index invalid");
        }

        File outputFile = null;

        // There is no upper bound: the loop keeps going until a name is found that does not exist.
        for (int i = startingIndex; ; i++) {
            outputFile = new File(folder, filenameGenerator.generate(i));
            if (!outputFile.exists()) {
                break;
            }
        }

        return outputFile;
    }

    /**
     * Converts the given byte count into a human-readable <c>String</c>
     *
     * @param i the number of bytes to convert
     * @return a <c>string</c> representation of the number of bytes in the format 'n bytes', with the quantity represented as GB, MB or KB in scenarios where
     * appropriate
     */
    public static String humanReadableByteLength(long i) {
        String s;

        // Thresholds use binary units and ENGLISH locale so the decimal point is always '.'. For
        // example, 1536 gives "1.5 KB" and 1023 gives "1023 bytes"; negative values fall through
        // to the bytes form.
        if (i >= JSAFileUtil.BYTES_PER_GB) {
            s = String.format(Locale.ENGLISH, "%.2f GB", (double) i / JSAFileUtil.BYTES_PER_GB);
        } else if (i >= JSAFileUtil.BYTES_PER_MB) {
            s = String.format(Locale.ENGLISH, "%.1f MB", (double) i / JSAFileUtil.BYTES_PER_MB);
        } else if (i >= JSAFileUtil.BYTES_PER_KB) {
            s = String.format(Locale.ENGLISH, "%.1f KB", (double) i / JSAFileUtil.BYTES_PER_KB);
        } else {
            s = i + " bytes";
        }

        return s;
    }

    /**
     * Check if the two local files are the same
     *
     * @param f1           file 1 to check
     * @param f2           file 2 to check
     * @param defaultValue return value to use if there was an error accessing the file system
     * @return <c>true</c> if the two files are the same; <c>false</c> if not
     */
    public static boolean equalsCanonical(File f1, File f2, boolean defaultValue) {
        if (f1 == null || f2 == null) {
            throw new IllegalArgumentException();
        }

        try {
            // Canonical comparison resolves links and relative segments; any IOException falls
            // back to the caller's defaultValue.
            defaultValue = f1.getCanonicalPath().equals(f2.getCanonicalPath());
        } catch (IOException e) {
            // ignore
        }

        return defaultValue;
    }

    /**
     * Does the given folder lie on the same mount point (partition on disk)?
     *
     * @param folder1 first folder to compare
     * @param folder2 second folder to compare
     * @return <c>true</c> if the given folders are on the same mount point
     * @throws IOException if an error occurrs accessing the folders on disk
     */
    public static boolean isOnSameMountPoint(File folder1, File folder2) throws IOException {
        if (folder1 == null || folder2 == null) {
            throw new IllegalArgumentException("folders invalid: " + folder1 + " " + folder2);
        } else if (folder1.exists() && !folder1.isDirectory()) {
            throw new IllegalArgumentException("file is not folder: " + folder1);
        } else if (folder2.exists() && !folder2.isDirectory()) {
            throw new IllegalArgumentException("file is not folder: " + folder2);
        } else if (!folder1.exists() && !folder1.mkdirs()) {
            throw new IOException("folder cannot be constructed: " + folder1);
        } else if (!folder2.exists() && !folder2.mkdirs()) {
            throw new IOException("folder cannot be constructed: " + folder2);
        } else if (!folder1.canRead() || !folder1.canWrite()) {
            throw new IOException("folder cannot be accessed: " + folder1);
        } else if (!folder2.canRead() || !folder2.canWrite()) {
            throw new IOException("folder cannot be accessed: " + folder2);
        }

        // Each probe file name is a hidden ".testfile" plus a three-digit index, e.g.
        // ".testfile000", then ".testfile001" if that already exists, so no existing file is
        // overwritten.
        File source = getNextNonExistentFileInSequence(folder1, ".testfile", 3, null, 0);
        File destination = getNextNonExistentFileInSequence(folder2, ".testfile", 3, null, 0);

        if (!source.createNewFile()) {
            throw new IOException("folder cannot be written to: " + folder1);
        }

        // renaming only succeeds within a single mount point
        boolean isSameMountPoint = source.renameTo(destination);
        source.delete();
        destination.delete();

        return isSameMountPoint;
    }

    /**
     * Gets the root directories for all file volume(s) accessible from the given context
     *
     * @param context the current context
     * @return the root directories for all accessible file volume(s). Null directories are not included
     */
    @NonNull
    public static List<File> getVolumeFileDirectories(@NonNull Context context) {
        List<File> fileDirs = new ArrayList<>();
        fileDirs.add(context.getFilesDir());
        fileDirs.addAll(JSAArrayUtil.toArrayList(ContextCompat.getExternalFilesDirs(context, null)));
        // Null entries, which are returned for volumes that are currently unavailable, are
        // removed; the internal files directory always comes first.
        JSAArrayUtil.filterInPlace(fileDirs, new JSAFilterUtil.NonNullFilterFunction<File>());

        return fileDirs;
    }

    /**
     * Gets the common root between two files, being the deepest common ancestor level of their canonical paths
     *
     * @param file1 the first file to find the common root with
     * @param file2 the second file to find the common root with
     * @return the common root level, or null if the two files do not share a common root
     * @throws IOException if there is a problem accessing the files on disk
     */
    @Nullable
    public static File getCommonRoot(@NonNull File file1, @NonNull File file2) throws IOException {
        List<File> fileLevels1 = getFileLevels(file1.getCanonicalFile());
        List<File> fileLevels2 = getFileLevels(file2.getCanonicalFile());

        List<? extends File> commonLevels = JSAArrayUtil.getLongestCommonPrefix(fileLevels1, fileLevels2);
        File commonRoot = null;
        // Two paths always share the root after canonicalisation on Unix, so this returns the
        // deepest common folder; null only when the lists share no first element.
        if (commonLevels.size() != 0) {
            commonRoot = commonLevels.get(commonLevels.size() - 1);
        }

        return commonRoot;
    }

    /**
     * Get the levels of this file, from the top-most ancestor down to the file itself. For example, if this file path is
     * /dir1/dir2, then this call will return {/, /dir1, /dir1/dir2}
     *
     * @param file the file to calculate the levels for
     * @return the list of levels
     */
    @NonNull
    public static List<File> getFileLevels(@NonNull File file) {
        List<File> rootPaths = new ArrayList<>();

        File file2 = file;
        while (file2 != null) {
            rootPaths.add(file2);
            // getParentFile works on the path string alone, so for a relative path the list starts
            // at its first named segment, not at the file system root.
            file2 = file2.getParentFile();
        }

        // The list is built leaf first and then reversed, so the root is at index 0 and the file
        // itself is last.
        Collections.reverse(rootPaths);

        return rootPaths;
    }

    /**
     * Gets the level count from the given file to the top-most ancestor
     *
     * @param file the file to get the level count for
     * @return the number of levels from the file to the top-most ancestor
     */
    public static int getFileLevelCount(@NonNull File file) {
        int i = 0;

        File file2 = file;
        while (file2 != null) {
            // The count includes the file itself, so "/dir1/dir2" gives 3, which matches the size
            // of getFileLevels.
            ++i;
            file2 = file2.getParentFile();
        }

        return i;
    }

    /**
     * Is this ancestor actually an ancestor of the second path?
     *
     * @param ancestor the folder to check
     * @param file     the file to check the ancestor relationship against
     * @throws IOException if there is a problem accessing the files on disk
     */
    public static boolean isAncestor(@NonNull File ancestor, @NonNull File file) throws IOException {
        boolean isAncestor = false;

        // A non-directory ancestor always gives false, and a missing ancestor is not a directory
        // either.
        if (ancestor.isDirectory()) {
            File canonicalAncestor = ancestor.getCanonicalFile();
            // The walk starts at the file's parent, so a folder is never counted as its own
            // ancestor.
            File file2 = file.getCanonicalFile().getParentFile();

            while (file2 != null) {
                if (file2.equals(canonicalAncestor)) {
                    isAncestor = true;
                    break;
                }

                file2 = file2.getParentFile();
            }
        }

        return isAncestor;
    }

    /**
     * Is this ancestor actually an ancestor of the second path, when their common root is not actually the same folder on
     * disk (e.g. /data vs external storage)?
     *
     * @param ancestor the folder to check
     * @param file     the file to check the ancestor relationship against
     * @throws IOException if there is a problem accessing the files on disk
     */
    public static boolean isAncestorAcrossMountPoints(@NonNull File ancestor, @NonNull File file) throws IOException {
        boolean rslt = false;

        if (ancestor.isDirectory()) {
            if (isAncestor(ancestor, file)) {
                rslt = true;
            } else if (!isOnSameMountPoint(ancestor, file.getParentFile())) {
                // Canonical forms are compared so that symbolic links and relative segments
                // resolve to the same path before the walk.
                File canonicalAncestor = ancestor.getCanonicalFile();
                File file2 = file.getCanonicalFile().getParentFile();

                while (file2 != null) {
                    if (isSameFileAcrossMountPoints(file2, canonicalAncestor)) {
                        rslt = true;
                        break;
                    }

                    file2 = file2.getParentFile();
                }
            }
        }

        return rslt;
    }

    /**
     * Does the given folder lie on the same mount point (partition on disk), when the folders are not in actually the same
     * folder on disk (e.g. /data and external storage are on same mount point)?
     *
     * @param folder1 first folder to compare
     * @param folder2 second folder to compare
     * @return <c>true</c> if the given folders are on the same mount point
     * @throws IOException if an error occurrs accessing the folders on disk
     */
    public static boolean isSameFolderAcrossMountPoints(@NonNull File folder1, @NonNull File folder2) throws IOException {
        if (folder1 == null || folder2 == null) {
            throw new IllegalArgumentException("folders invalid: " + folder1 + " " + folder2);
        } else if (folder1.equals(folder2) || folder1.getCanonicalFile().equals(folder2.getCanonicalFile())) {
            // same folder
            return true;
        } else if (folder1.exists() && !folder1.isDirectory()) {
            throw new IllegalArgumentException("file is not folder: " + folder1);
        } else if (folder2.exists() && !folder2.isDirectory()) {
            throw new IllegalArgumentException("file is not folder: " + folder2);
        } else if (!folder1.exists() && !folder1.mkdirs()) {
            throw new IOException("folder cannot be constructed: " + folder1);
        } else if (!folder2.exists() && !folder2.mkdirs()) {
            throw new IOException("folder cannot be constructed: " + folder2);
        } else if (!folder1.canRead() || !folder1.canWrite()) {
            throw new IOException("folder cannot be accessed: " + folder1);
        } else if (!folder2.canRead() || !folder2.canWrite()) {
            throw new IOException("folder cannot be accessed: " + folder2);
        }

        File source = getNextNonExistentFileInSequence(folder1, ".testfile", 3, null, 0);
        // A 256-character random string makes it practically impossible for an unrelated file that
        // happens to have the same name in folder2 to hold the same contents.
        String sourceContents = JSARandomUtil.randomHexString(256);
        // writeFile throws FileNotFoundException if the file cannot be opened; the exists check
        // below also catches the case where no file appears.
        writeFile(source, sourceContents);
        if (!source.exists()) {
            throw new IOException("error writing test file: " + source);
        }

        try {
            // The same name is looked up in folder2; if both paths lead to one directory on disk,
            // the file just written shows up there with identical contents.
            File destination = new File(folder2, source.getName());
            if (destination.exists()) {
                String destinationContents = readFile(destination);
                return sourceContents.equals(destinationContents);
            }
        } finally {
            // The test file is removed on every path out of the try block, including a return or
            // an exception from readFile.
            source.delete();
        }

        return false;
    }

    /**
     * Does the given file lie on the same mount point (partition on disk), when the folders are not in actually the same
     * folder on disk (e.g. /data and external storage are on same mount point) - just the file name must be the same on both mount points?
     *
     * @param file1 first file to compare
     * @param file2 second file to compare
     * @return <c>true</c> if the given files are on the same mount point
     * @throws IOException if an error occurrs accessing the files on disk
     */
    public static boolean isSameFileAcrossMountPoints(@NonNull File file1, @NonNull File file2) throws IOException {
        boolean result = false;

        // A file and a folder are never treated as the same. Two plain files are compared by name
        // only, and then by whether their parent folders are the same.
        if (file1.isDirectory() == file2.isDirectory()) {
            if (file1.isDirectory()) {
                result = isSameFolderAcrossMountPoints(file1, file2);
            } else {
                if (file1.getName().equals(file2.getName())) {
                    result = isSameFolderAcrossMountPoints(file1.getParentFile(), file2.getParentFile());
                }
            }
        }

        return result;
    }

    /** How many bytes in a kilobyte */
    public static final long BYTES_PER_KB = 1024;

    /** How many bytes in a megabyte */
    public static final long BYTES_PER_MB = BYTES_PER_KB * BYTES_PER_KB;

    /** How many bytes in a gigabyte */
    public static final long BYTES_PER_GB = BYTES_PER_MB * BYTES_PER_KB;
}
