/*
 * Sets a Gallery's item spacing and pulls its left margin negative by the screen width left over
 * after one image and two side margins.
 */
package nz.co.meldavia.android.util;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.Gallery;

public class JSAGalleryUtil
{
	public static void initialiseGalleryLeftAligned(Activity _activity, int _imageWidth, int _galleryMarginInDips,
			Gallery _gallery)
	{
		// Set the spacing between each image in the Gallery to be 2 dip
		_gallery.setSpacing(JSADimensionUtil.getPixelsForDips(2f, _activity));

		DisplayMetrics displaymetrics = new DisplayMetrics();
		_activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// Example: a 1080 px wide screen, a 600 px image and 10 dip margins at 2 px per dip give
		// 1080 - 600 - 40 = 440, so the left margin becomes -440.
		int margin = displaymetrics.widthPixels - _imageWidth - JSADimensionUtil.getPixelsForDips(_galleryMarginInDips, _activity) * 2;

		// The cast requires the gallery's layout params to be MarginLayoutParams, or
		// ClassCastException is thrown.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _gallery.getLayoutParams();

		if (displaymetrics.widthPixels > displaymetrics.heightPixels)
		{
			mlp.setMargins(-margin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin); // landscape
		}
		else
		{
			mlp.setMargins(-margin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin); // portrait
		}
	}
}
