// Stand-in for PhotoView (uk.co.senab.photoview.PhotoView): an ImageView that zooms with a pinch or
// a double tap and pans while zoomed.
package uk.co.senab.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Shows its image fitted and centred; zoom (1x to 3x) and pan are applied on top of the fit.
 */
public class PhotoView extends ImageView
{
	private static final float MAX_SCALE = 3f;
	private static final float DOUBLE_TAP_SCALE = 2f;

	private final Matrix mZoomMatrix = new Matrix();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private PhotoViewAttacher.OnMatrixChangedListener mMatrixChangeListener;
	private float mScale = 1f;

	/**
	 * Only a Context constructor exists, so unlike the library this view cannot be inflated from a
	 * layout file.
	 */
	public PhotoView(Context context)
	{
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDoubleTap(MotionEvent e)
			{
				// A double tap toggles between 1x and 2x, whereas the library steps through its
				// medium and maximum scales before going back to 1x.
				zoomBy((mScale > 1f ? 1f : DOUBLE_TAP_SCALE) / mScale, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
			{
				if (mScale <= 1f)
					return false;
				mZoomMatrix.postTranslate(-dx, -dy);
				apply();
				return true;
			}
		});
	}

	public void setOnMatrixChangeListener(PhotoViewAttacher.OnMatrixChangedListener listener)
	{
		mMatrixChangeListener = listener;
	}

	/** The zoom over the fitted image: 1 when not zoomed. */
	public float getScale()
	{
		return mScale;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	private void zoomBy(float factor, float focusX, float focusY)
	{
		float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
		mZoomMatrix.postScale(scale / mScale, scale / mScale, focusX, focusY);
		mScale = scale;
		if (scale == 1f)
			mZoomMatrix.reset();
		apply();
	}

	/** Shows the fit plus zoom, keeping a zoomed image over the whole view, and tells the listener. */
	private void apply()
	{
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0 || getWidth() == 0)
			return;
		RectF bounds = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF view = new RectF(0, 0, getWidth(), getHeight());
		Matrix matrix = new Matrix();
		matrix.setRectToRect(bounds, view, Matrix.ScaleToFit.CENTER);
		matrix.postConcat(mZoomMatrix);
		RectF shown = new RectF(bounds);
		matrix.mapRect(shown);
		float dx = shown.width() <= view.width() ? view.centerX() - shown.centerX()
				: Math.min(0, -shown.left) + Math.max(0, view.right - shown.right);
		float dy = shown.height() <= view.height() ? view.centerY() - shown.centerY()
				: Math.min(0, -shown.top) + Math.max(0, view.bottom - shown.bottom);
		mZoomMatrix.postTranslate(dx, dy);
		matrix.postTranslate(dx, dy);
		shown.offset(dx, dy);
		if (mScale == 1f)
		{
			setScaleType(ScaleType.FIT_CENTER);
		}
		else
		{
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(matrix);
		}
		if (mMatrixChangeListener != null && getParent() != null)
			mMatrixChangeListener.onMatrixChanged(shown);
	}
}
