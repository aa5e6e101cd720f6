// Stand-in for PhotoView's PhotoViewAttacher (uk.co.senab.photoview): only its listener type.
package uk.co.senab.photoview;

import android.graphics.RectF;

/**
 * Holds the zoom listener type of {@link PhotoView}.
 */
public class PhotoViewAttacher
{
	/** Told the displayed image's bounds after each zoom or pan. */
	public interface OnMatrixChangedListener
	{
		void onMatrixChanged(RectF rect);
	}
}
