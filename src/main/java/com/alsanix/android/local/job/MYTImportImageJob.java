package com.alsanix.android.local.job;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileOutputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSABitmapUtil;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSAImageUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Loads an image file from a {@link Uri} to a {@link File} and returns if there is an image available {@link File}.
 */
public class MYTImportImageJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	private static final String EXTRA_SOURCE_URI = "extra_source_uri";
	private static final String EXTRA_TARGET_FILE = "extra_target_file";
	private static final String EXTRA_MAX_WIDTH = "extra_max_width";
	private static final String EXTRA_MAX_HEIGHT = "extra_max_height";
	private static final String EXTRA_POWER_OF_TWO = "extra_power_of_two";

	/**
	 * Builds a new bundle based on the parameters.
	 * 
	 * @param sourceUri the uri of the image to import
	 * @param targetFile the path of the file to import the image to
	 * @param maxWidth the maximum width
	 * @param maxHeight the maximum height
	 * @param usePowerOfTwoImageReading true if using a power of 2 to read the image
	 * @return a bundle based on the parameters
	 */
	public static Bundle buildBundle(Uri sourceUri, String targetFile, int maxWidth, int maxHeight, boolean usePowerOfTwoImageReading) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_SOURCE_URI, sourceUri);
		bundle.putString(EXTRA_TARGET_FILE, targetFile);
		bundle.putInt(EXTRA_MAX_WIDTH, maxWidth);
		bundle.putInt(EXTRA_MAX_HEIGHT, maxHeight);
		bundle.putBoolean(EXTRA_POWER_OF_TWO, usePowerOfTwoImageReading);
		return bundle;
	}

	@Override
	public Boolean execute(Context context, Bundle params, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {
		Uri sourceUri = params.getParcelable(EXTRA_SOURCE_URI);
		String targetFile = params.getString(EXTRA_TARGET_FILE);
		int maxWidth = params.getInt(EXTRA_MAX_WIDTH);
		int maxHeight = params.getInt(EXTRA_MAX_HEIGHT);
		boolean usePowerOfTwoImageReading = params.getBoolean(EXTRA_POWER_OF_TWO);
		return execute(sourceUri, targetFile, maxWidth, maxHeight, usePowerOfTwoImageReading);
	}
	
	/**
	 * Imports an image file from a uri to a file.
	 * 
	 * @param sourceUri the source uri
	 * @param targetFile the path of the target file
	 * @param maxWidth the maximum width
	 * @param maxHeight the maximum height
	 * @param usePowerOfTwoImageReading true if using a power of 2 to read the image
	 * @return true if the image was imported and saved
	 * @throws Exception if an error occurs
	 */
	public static Boolean execute(Uri sourceUri, String targetFile, int maxWidth, int maxHeight, boolean usePowerOfTwoImageReading) throws Exception {
        
		Context context = MYTApplication.getContext();
		File file = new File(targetFile);
		boolean fileExists = file.exists();
		
		// Import image
		if (!fileExists) {
			// An existing target file is never copied over again. It is reloaded, rotated and
			// re-saved instead, so a second run reworks the previous output.
			JSAFileUtil.copyFile(context.getContentResolver().openInputStream(sourceUri), targetFile);
		}
		
		// Make sure we have an image file
		boolean succeeded = file.exists();
		Bitmap bitmap;
		// The size limit applies only when both limits are positive; otherwise the image loads
		// with the plain factor of 1.
		if (maxWidth > 0 && maxHeight > 0) {
			bitmap = JSAImageUtil.loadImageFile(file, maxWidth, maxHeight, usePowerOfTwoImageReading);
		}
		else {
			bitmap = JSAImageUtil.loadImageFile(file, 1);
		}
		succeeded &= bitmap != null;
		
		// Rotate the bitmap
		int orientation = resolveCameraImageOrientation(context, sourceUri);
		
		if (MYTApplication.isDebugging()) {
			JSALogUtil.currentMethod("MYTImportImageJob - orientation - " + orientation);
		}
		
		// The orientation is the stored rotation in degrees; zero means no rotation is applied.
		if (orientation != 0) {
			bitmap = JSABitmapUtil.rotateBitmap(bitmap, orientation);
		}
		succeeded &= bitmap != null;
		
		// Save out the new bitmap
		FileOutputStream fos = new FileOutputStream(file);
		try {
			// JPEG at quality 90. Each run re-encodes the image, so an existing file loses some
			// quality every time.
			succeeded &= bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		} finally {
			fos.close();
		}
		
		if (orientation != 0) {
			// Update the new rotated bitmap orientation
			JSAImageUtil.setExifTag(file, ExifInterface.TAG_ORIENTATION, "0");
			
			// Update the media store
			if (fileExists) {
				
				if (MYTApplication.isDebugging()) {
					JSALogUtil.currentMethod("MYTImportImageJob - updating media store (orientation)");
				}

				ContentValues values = new ContentValues();
	            values.put(MediaStore.Images.Media.ORIENTATION,	0);
	            context.getContentResolver().update(sourceUri, values, null, null);
				
				context.getContentResolver().notifyChange(sourceUri, null);
			}
		}
		
		return succeeded;
	}

	@Override
	public Boolean handleException(Context context, Bundle params, Exception e, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
		e.printStackTrace();
		MYTRaygunUtil.sendException(e);
		return false;
	}
	
	

	/**
	 * Retrieve the orientation of a image stored in the media store based on it's uri. The image uri
	 * should be based on the media store such as <code>content://media/external/images/media/4</code>
	 * 
	 * @param context a context
	 * @param uri the uri whose orientation is requested
	 * @return the image orientation (0 if orientation info not available, e.g. non-JPEG file)
	 */
	public static int resolveCameraImageOrientation(Context context, Uri uri) {
		
	    if (uri == null || uri.getScheme() == null || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
			throw new IllegalArgumentException();
	    }
	    
	    Cursor cursor = null;
	    try {
	    	String[] fromColumns = new String[]{Images.ImageColumns.ORIENTATION};
	    	
	        cursor = context.getContentResolver().query(uri, fromColumns, null, null, null);
	        if (!cursor.moveToFirst()) {
	            return 0;
	        }

	        // A content row with no orientation column gives an index of -1 here, and the read
	        // fails into the catch below.
	        return cursor.getInt(cursor.getColumnIndex(Images.ImageColumns.ORIENTATION));
	    } catch (Exception e) {
	        e.printStackTrace();
	        // Every failure, including a null cursor, comes out as a RuntimeException with the
	        // cause dropped.
	        throw new RuntimeException("couldn't initialize media store cursor!");
	    } finally {
	    	if (cursor != null && !cursor.isClosed()) {
	    		cursor.close();
	    	}
	    }

	}
}
