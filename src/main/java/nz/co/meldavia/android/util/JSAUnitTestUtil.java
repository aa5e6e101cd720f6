package nz.co.meldavia.android.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.test.AndroidTestCase;
import android.test.ServiceTestCase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

/**
 * <p><code>JSAUnitTestUtil</code> is a utility class providing framework-related helper services to Android unit tests.</p>
 * 
 * @see Context
 * 
 */
@SuppressWarnings("unused")
public class JSAUnitTestUtil
{
	/* Test Framework Methods */
    /**
     * Gets a test context for the specified Android test case, or null if unable to obtain one.
     * @param test the source test case instance
     * @return a test context
     */
	public static Context getTestContext(AndroidTestCase test)
	{
		Context context = null;
		
		try
		{
			// getTestContext is looked up on ServiceTestCase by reflection and then invoked on an
			// AndroidTestCase; any failure, including the method not applying to this instance, is
			// swallowed and leaves the result null.
			Method getTestContext = ServiceTestCase.class.getMethod("getTestContext");
			context = (Context)getTestContext.invoke(test);
		}
		catch (Exception e)
		{
			// do nothing
		}
		
		// Null is returned when reflection fails, so every overload taking a test case will then
		// throw a NullPointerException on its first use of the context.
		return context;
	}


    /**
     * Returns the contents of the specified file in string form.
     * @param test the source test case instance
     * @param filename the filename of the asset
     * @return the asset contents
     * @throws IOException if an I/O error occurs
     */
	public static String readAssetAsString(AndroidTestCase test, String filename) throws IOException
	{
    	return JSAUnitTestUtil.readAssetAsString(JSAUnitTestUtil.getTestContext(test), filename);
	}

    /**
     * Returns the contents of the specified file in string form.
     * @param context the context to use
     * @param filename the filename of the asset
     * @return the asset contents
     * @throws IOException if an I/O error occurs
     */
	public static String readAssetAsString(Context context, String filename) throws IOException
	{
		// The stream is opened before the try block, so a missing asset throws IOException with
		// nothing left to close.
		InputStream in = context.getAssets().open(filename);
		try
		{
			return JSAStringUtil.convertInputStreamToString(in);
		}
		finally
		{
			// Close failures are ignored so they cannot hide the string already returned or an
			// exception thrown while reading.
			try { in.close(); }
			catch (Exception e) { }
		}
	}

    

    /**
     * Copies the specified asset to the specified file location. The parent
     * folder hierarchy is created if needed.
     * @param test the source test case instance
     * @param assetName the name of the asset to copy
     * @param destPath the destination file location
     * @throws IOException if an I/O error occurs
     */
    public static void copyAssetToFile(AndroidTestCase test, String assetName, File destPath) throws IOException
    {
    	JSAUnitTestUtil.copyAssetToFile(getTestContext(test), assetName, destPath);
    }

    /**
     * Copies the specified asset to the specified file location. The parent
     * folder hierarchy is created if needed.
     * @param context the context to use
     * @param assetName the name of the asset to copy
     * @param destPath the destination file location
     * @throws IOException if an I/O error occurs
     */
    public static void copyAssetToFile(Context context, String assetName, File destPath) throws IOException
    {
        //copy bytes
        destPath.getParentFile().mkdirs();
        // The parent folders are created first because writing to the absolute path needs them to
        // exist; destPath must have a parent or getParentFile() returns null here.
        InputStream in = context.getAssets().open(assetName);
        // The input stream is passed on to JSAFileUtil.copyFile, and this method does not close it
        // itself.
        JSAFileUtil.copyFile(in, destPath.getAbsolutePath());
    }

    /**
     * Copies the specified asset to a temp file of the given filename. The temp file
     * location is within the external files directory.
     * @param test the source test case instance
     * @param assetName the name of the asset to copy
     * @param tempFilename the temporary filename to copy to
     * @return the temporary file
     * @throws IOException if an I/O error occurs
     */
    public static File copyAssetToTempFile(AndroidTestCase test, String assetName, String tempFilename) throws IOException
    {
    	return copyAssetToTempFile(getTestContext(test), assetName, tempFilename);
    }

    /**
     * Copies the specified asset to a temp file of the given filename. The temp file
     * location is within the external files directory.
     * @param context the context to use
     * @param assetName the name of the asset to copy
     * @param tempFilename the temporary filename to copy to
     * @return the temporary file
     * @throws IOException if an I/O error occurs
     */
    public static File copyAssetToTempFile(Context context, String assetName, String tempFilename) throws IOException
    {
        //copy asset to temp file
        File tempPath = getTempFile(context, tempFilename);
        // The destination lives under getExternalFilesDir(null), so external storage must be
        // available for the copy to succeed.
        copyAssetToFile(context, assetName, tempPath);
        return tempPath;
    }

    
	
	/**
     * Copies the specified asset to a private file of the given filename. The file
     * location is internal.
	 * @param test the source test case instance
	 * @param assetName the name of the asset to copy
	 * @param tempFilename the filename to copy to
	 * @throws IOException if an I/O error occurs
	 */
	public static void copyAssetToPrivateFile(AndroidTestCase test, String assetName, String tempFilename) throws IOException
    {
    	copyAssetToPrivateFile(getTestContext(test), assetName, tempFilename);
    }
	
	/**
     * Copies the specified asset to a private file of the given filename. The file
     * location is internal.
	 * @param context the context to use
	 * @param assetName the name of the asset to copy
	 * @param tempFilename the filename to copy to
	 * @throws IOException if an I/O error occurs
	 */
	public static void copyAssetToPrivateFile(Context context, String assetName, String tempFilename) throws IOException
    {
        //copy asset to private file
		InputStream in = context.getAssets().open(assetName);
        // The file is written into the context's private files directory.
        FileOutputStream out = context.openFileOutput(tempFilename, Context.MODE_PRIVATE);
        // Neither stream is closed here; closing depends on JSAFileUtil.copyFile.
        JSAFileUtil.copyFile(in, out);
    }
	


    /**
     * Copies the specified raw asset to the specified file location. The parent
     * folder hierarchy is created if needed.
     * @param test the source test case instance
     * @param resourceId the id of the resource to copy
     * @param destPath the destination file location
     * @throws IOException if an I/O error occurs
     */
    public static void copyRawAssetToFile(AndroidTestCase test, int resourceId, File destPath) throws IOException
    {
        copyRawAssetToFile(JSAUnitTestUtil.getTestContext(test), resourceId, destPath);
    }

    /**
     * Copies the specified raw asset to the specified file location. The parent
     * folder hierarchy is created if needed.
     * @param context the context to use
     * @param resourceId the id of the resource to copy
     * @param destPath the destination file location
     * @throws IOException if an I/O error occurs
     */
    public static void copyRawAssetToFile(Context context, int resourceId, File destPath) throws IOException
    {
        //convert raw asset to byte array
    	ByteArrayOutputStream in = JSAResourceUtil.getRawResource(context, resourceId);
        // The whole resource is held in memory as a byte array before anything is written, so very
        // large raw resources cost their full size in heap.
        byte[] content = in.toByteArray();
        in.close();

        //write bytes to destination file
        destPath.getParentFile().mkdirs();
        // FileOutputStream truncates an existing file at destPath.
        FileOutputStream out = new FileOutputStream(destPath);
        try
        {
            out.write(content);
        }
        finally
        {
            // The output stream is closed even if the write fails, so the file handle is released.
            out.close();
        }
    }

    /**
     * Copies the specified raw asset to a temp file of the given filename. The temp file
     * location is within the external files directory.
     * @param test the source test case instance
     * @param resourceId the id of the resource to copy
     * @param tempFilename the temporary filename to copy to
     * @return the temporary file
     * @throws IOException if an I/O error occurs
     */
    public static File copyRawAssetToTempFile(AndroidTestCase test, int resourceId, String tempFilename) throws IOException
    {
        return copyRawAssetToTempFile(getTestContext(test), resourceId, tempFilename);
    }

    /**
     * Copies the specified raw asset to a temp file of the given filename. The temp file
     * location is within the external files directory.
     * @param context the context to use
     * @param resourceId the id of the resource to copy
     * @param tempFilename the temporary filename to copy to
     * @return the temporary file
     * @throws IOException if an I/O error occurs
     */
    public static File copyRawAssetToTempFile(Context context, int resourceId, String tempFilename) throws IOException
    {
        //copy raw asset to temp file
        File tempPath = getTempFile(context, tempFilename);
        copyRawAssetToFile(context, resourceId, tempPath);
        return tempPath;
    }



    /**
     * Returns an external temp file of the given filename. The temp file is not
     * automatically deleted when the JVM is exited.
     * @param test the source test case instance
     * @param filename the filename to use
     * @return the temporary file
     */
    public static File getTempFile(AndroidTestCase test, String filename)
    {
        return getTempFile(getTestContext(test), filename);
    }


    /**
     * Returns an external temp file of the given filename. The temp file is not
     * automatically deleted when the JVM is exited.
     * @param context context to use
     * @param filename the filename to use
     * @return the temporary file
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getTempFile(Context context, String filename)
    {
        // getExternalFilesDir can return null when storage is unavailable, and File then resolves
        // filename as a relative path. The file is not created here.
        return new File(context.getExternalFilesDir(null), filename);
    }

    /**
     * Returns an external temp file of the given filename within the specified temp folder.
     * The temp file is not automatically deleted when the JVM is exited.
     * @param test the source test case instance
     * @param tempFolder the temp folder name
     * @param filename the filename to use
     * @return the temporary file
     */
    public static File getTempFolderFile(AndroidTestCase test, String tempFolder, String filename)
    {
        return getTempFolderFile(getTestContext(test), tempFolder, filename);
    }
    
    /**
     * Returns an external temp file of the given filename within the specified temp folder.
     * The temp file is not automatically deleted when the JVM is exited.
     * @param context the context to use
     * @param tempFolder the temp folder name
     * @param filename the filename to use
     * @return the temporary file
     */
    public static File getTempFolderFile(Context context, String tempFolder, String filename)
    {
        // Creating the folder happens before the File is built, so the parent always exists; the
        // file itself is not created.
        return new File(getTempFolder(context, tempFolder), filename);
    }

    /**
     * Returns the temp folder of the given name, guaranteed to exist after this call.
     * The folder is not automatically deleted when the JVM is exited.
     * @param test the source test case instance
     * @param name the external storage folder name
     * @return the external storage folder
     */
    public static File getTempFolder(AndroidTestCase test, String name)
    {
        return getTempFolder(getTestContext(test), name);
    }

    /**
     * Returns the temp folder of the given name, guaranteed to exist after this call.
     * The folder is not automatically deleted when the JVM is exited.
     * @param context the context to use
     * @param name the external storage folder name
     * @return the external storage folder
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getTempFolder(Context context, String name)
    {
        File folder = new File(context.getExternalFilesDir(null), name);
        // This branch runs when the path is missing, or when it exists but is not a directory.
        if (!folder.exists() || !folder.isDirectory())
        {
            if (folder.exists())
            {
                // An existing plain file of the same name is never replaced; the caller gets an
                // exception instead.
                throw new IllegalStateException("folder specified exists as file: " + folder);
            }
            // mkdirs also creates any missing parents; a false result means the folder could not
            // be made.
            if (!folder.mkdirs())
            {
                throw new IllegalStateException("folder cannot be constructed: " + folder);
            }
        }
        return folder;
    }
    
    /**
     * Clears all application data except for shared libraries.
     * @param context the context to use
     */
    public static void clearApplicationData(Context context)
    {
        File cache = context.getCacheDir();
        // The app data directory is taken to be the parent of the cache directory, which is where
        // Android's per-app folders sit side by side.
        File appDir = new File(cache.getParent());
        if (appDir.exists())
        {
            // list() returns null on an I/O error, which would make the loop throw a
            // NullPointerException.
            String[] children = appDir.list();
            for (String s : children)
            {
                // Only the entry named exactly "lib" is kept; everything else, including
                // shared_prefs and databases, is deleted recursively.
                if (!s.equals("lib"))
                {
                	JSAFileUtil.deleteFileOrDirectory(new File(appDir, s));
                }
            }
        }
    }


}
