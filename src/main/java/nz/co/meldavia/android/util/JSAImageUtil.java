/*
 * Loads bitmaps from files, picking a sample size that fits given bounds, and edits EXIF tags and
 * image alpha. The bounded loader measures the file first and then decodes through the logging
 * loader, which returns null on any failure instead of throwing.
 */
package nz.co.meldavia.android.util;

import java.io.File;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Build;
import android.widget.ImageView;

/**
 * Decodes image files with a sample size, edits their EXIF tags and sets image alpha.
 */
public class JSAImageUtil {

	public static Bitmap loadImageFile(File file, int sampleSize) {
		try {
			return loadImageFileWithException(file, sampleSize);
		}
		catch (Exception e) {
			JSALogUtil.e("JSAImageUtil.loadImageFile | " + file + " | " + e);
			return null;
		}
	}

	public static Bitmap loadImageFile(File file, int maxWidth, int maxHeight, boolean powerOfTwoSampling) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// This pass reads only the dimensions; no pixel memory is allocated.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		// Non-positive dimensions mean the file could not be read as an image.
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return null;
		}
		// Picks the larger shrink ratio, rounded up. A 4000x3000 image fitted into 1000x1000 gives
		// ceil(max(4.0, 3.0)) = 4.
		int sampleSize = (int) Math.ceil(Math.max((double) bounds.outWidth / maxWidth, (double) bounds.outHeight / maxHeight));
		if (powerOfTwoSampling) {
			int power = 1;
			while (power < sampleSize) power *= 2;
			sampleSize = power;
		}
		return loadImageFile(file, Math.max(1, sampleSize));
	}

	public static Bitmap loadImageFileWithException(File file, int sampleSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		// decodeFile returns null instead of throwing when the file is missing or not a decodable
		// image.
		if (bitmap == null) {
			throw new IOException("Could not decode image file " + file);
		}
		return bitmap;
	}

	public static void setExifTag(File file, String tag, String value) throws IOException {
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(tag, value);
		// Tag changes reach the file only when saveAttributes writes them back.
		exif.saveAttributes();
	}

	@SuppressWarnings("deprecation")
	public static void setImageAlpha(ImageView view, int alpha) {
		// setImageAlpha exists only from Jelly Bean on. Older versions use the deprecated
		// ImageView.setAlpha(int), which takes the same 0–255 range.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setImageAlpha(alpha);
		}
		else {
			view.setAlpha(alpha);
		}
	}
}
