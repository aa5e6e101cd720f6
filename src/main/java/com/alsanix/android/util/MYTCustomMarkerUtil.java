package com.alsanix.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alsanix.android.core.MYTApplication;

import java.io.File;
import java.io.IOException;

/**
 * All custom markers are stored in a sub folder called "custom_markers" of the tour storage folder,
 * one folder per custom marker name. Their images are always named "thumb.png".
 */
public class MYTCustomMarkerUtil
{
	/**
	 * Empty name means the tour uses no custom markers.
	 */
	public static String NONE = ""; // no custom markers
	public static String DEFAULT_DIRNAME = "custom_markers";
	public static String DEFAULT_FILENAME = "thumb.png";
	/**
	 * Images are treated as drawn at 300 dpi and scaled to the screen density; a 300 px image on a
	 * 480 dpi screen becomes 480 px.
	 */
	public static final int MAGIC_DENSITY = 300;

	public static Drawable getDrawable(int tourId, String customMarkerName, Resources res) throws IOException
	{
		File storageFolder = MYTFileUtil.getTourStorageFolder(tourId);

		String customMarkerRelativePath = storageFolder.getPath() + File.separator + DEFAULT_DIRNAME + File.separator + customMarkerName + File.separator + DEFAULT_FILENAME;
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inDensity = MAGIC_DENSITY;
		bitmapOptions.inTargetDensity = MYTApplication.getContext().getResources().getDisplayMetrics().densityDpi;
		bitmapOptions.inScaled = true;

		// decodeFile returns null when the file is missing or unreadable, so the drawable then has
		// no bitmap and the IOException is never actually thrown here.
		Bitmap customMarkerBitmap = BitmapFactory.decodeFile(customMarkerRelativePath, bitmapOptions);
		BitmapDrawable customMarkerBitmapDrawable = new BitmapDrawable(res, customMarkerBitmap);// takes Bitmap not Drawable
		return customMarkerBitmapDrawable;
	}
}
