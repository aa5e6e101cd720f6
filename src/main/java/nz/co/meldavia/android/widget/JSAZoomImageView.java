/*
 * An ImageView that lets the user pinch-zoom and drag its image, drawing it through a matrix built
 * from a scale factor and a top-left position. Every touch goes to a ScaleGestureDetector, and
 * goes to a JSATranslateGestureDetector only while no scale is in progress. The gesture listeners
 * change mScaleFactor and mPos, then updateMatrix clamps both through restrictImage and applies
 * the matrix. Setting an image or resizing the view resets the scale to a factor derived from
 * mInitialScaleType. A ZoomImageViewListener is told about size changes and whenever the
 * horizontal or vertical gesture state flips.
 */
package nz.co.meldavia.android.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import nz.co.meldavia.android.view.JSATranslateGestureDetector;

@TargetApi(Build.VERSION_CODES.FROYO)
public class JSAZoomImageView extends ImageView {
    /**
     * Returning true from onSizeChanged stops the view from resetting its scale on resize; the
     * other three methods fire only when the matching state actually changes.
     */
    public interface ZoomImageViewListener {
        public boolean onSizeChanged(int w, int h, int oldw, int oldh);
        public void onIsGestureInProgressChange(boolean isInProgress);
        public void onIsGestureInProgressHorizontalChange(boolean isInProgress);
        public void onIsGestureInProgressVerticalChange(boolean isInProgress);
    }

    /**
     * No-op adapter whose onSizeChanged returns false, so the view still recomputes its initial
     * scale on resize.
     */
    public static class SimpleZoomImageViewListener implements ZoomImageViewListener {
        @Override
        public boolean onSizeChanged(int w, int h, int oldw, int oldh) {
            return false;
        }

        @Override
        public void onIsGestureInProgressChange(boolean isInProgress) {
        }

        @Override
        public void onIsGestureInProgressHorizontalChange(boolean isInProgress) {
        }

        @Override
        public void onIsGestureInProgressVerticalChange(boolean isInProgress) {
        }
    }

    protected boolean mZoomInteractionEnabled = true;
    protected ZoomImageViewListener mListener;
    /**
     * Results of the last updateIsGestureInProgress, compared with freshly computed values so
     * listener calls fire only on a change.
     */
    protected boolean mIsGestureInProgressHorizontal, mIsGestureInProgressVertical;
    /**
     * Image size in source pixels, or 0 when the image is cleared; scaled by mScaleFactor wherever
     * bounds are checked.
     */
    protected int mBitmapWidth, mBitmapHeight;
    /**
     * Top-left corner of the scaled image in view pixels, kept within bounds by restrictImage.
     */
    protected PointF mPos = new PointF();
    protected float mScaleFactor = 1.0f;
    protected float mMinScaleFactor = 0.1f, mMaxScaleFactor = 10.0f;
    protected ScaleGestureDetector mScaleDetector;
    protected JSATranslateGestureDetector mTranslateDetector;
    /**
     * Only FIT_CENTER, CENTER_INSIDE and CENTER_CROP change the initial factor; any other type
     * gives 1.0.
     */
    protected ImageView.ScaleType mInitialScaleType = ImageView.ScaleType.FIT_CENTER;

    public JSAZoomImageView(Context context) {
        super(context);
        initialiseComponent();
    }

    public JSAZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialiseComponent();
    }

    public JSAZoomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialiseComponent();
    }

    /**
     * MATRIX scale type is needed for setImageMatrix to take effect.
     */
    protected void initialiseComponent() {
        setScaleType(ImageView.ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
        mTranslateDetector = new JSATranslateGestureDetector(new TranslateListener());
        setOnTouchListener(new OnTouchListener());
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // A null bitmap gives zero dimensions, so getInitialScaleFactor falls back to 1.0.
        mBitmapWidth = bitmap != null ? bitmap.getWidth() : 0;
        mBitmapHeight = bitmap != null ? bitmap.getHeight() : 0;
        initialiseScaleFactor();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mBitmapWidth = drawable != null ? drawable.getIntrinsicWidth() : 0;
        mBitmapHeight = drawable != null ? drawable.getIntrinsicHeight() : 0;
        initialiseScaleFactor();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener == null || !mListener.onSizeChanged(w, h, oldw, oldh)) {
            initialiseScaleFactor();
        }
    }

    /**
     * Only the scale is reset; updateMatrix then re-centres or clamps mPos through restrictImage.
     */
    protected void initialiseScaleFactor() {
        mScaleFactor = getInitialScaleFactor();
        updateMatrix();
    }

    public boolean getZoomInteractionEnabled() {
        return mZoomInteractionEnabled;
    }

    public void setZoomInteractionEnabled(boolean value) {
        if (mZoomInteractionEnabled != value) {
            mZoomInteractionEnabled = value;
            // Re-evaluates the gesture flags; once interaction is disabled both become false and
            // the listener hears that the gesture ended.
            updateIsGestureInProgress(false);
        }
    }

    public void setInitialScaleType(ImageView.ScaleType type) {
        mInitialScaleType = type;
    }

    public ImageView.ScaleType getInitialScaleType() {
        return mInitialScaleType;
    }

    public float getMinScaleFactor() {
        return mMinScaleFactor;
    }

    public void setMinScaleFactor(float factor) {
        // Capped at the current maximum so the range never inverts; updateMatrix then pulls
        // mScaleFactor into the new range.
        float min = Math.min(factor, mMaxScaleFactor);
        if (mMinScaleFactor != min) {
            mMinScaleFactor = min;
            updateMatrix();
        }
    }

    public float getMaxScaleFactor() {
        return mMaxScaleFactor;
    }

    public void setMaxScaleFactor(float factor) {
        float max = Math.max(mMinScaleFactor, factor);
        if (mMaxScaleFactor != max) {
            mMaxScaleFactor = max;
            updateMatrix();
        }
    }

    public float getScaleFactor() {
        return mScaleFactor;
    }

    /**
     * Not clamped here; restrictImage, called from updateMatrix, clamps the value into the min and
     * max range.
     */
    public void setScaleFactor(float factor) {
        if (mScaleFactor != factor) {
            mScaleFactor = factor;
            updateMatrix();
        }
    }

    /**
     * Example: a 1080x1920 view and a 2000x1000 bitmap give ratios 0.54 and 1.92, so FIT_CENTER
     * gives 0.54, CENTER_INSIDE min(1, 0.54) = 0.54, and CENTER_CROP 1.92. Before layout, or with
     * no image, the factor stays 1.0.
     */
    public float getInitialScaleFactor() {
        float factor = 1.0f;
        if (mBitmapWidth != 0 && mBitmapHeight != 0 && getWidth() != 0 && getHeight() != 0) {
            if (mInitialScaleType == ImageView.ScaleType.FIT_CENTER) {
                factor = Math.min((float)getWidth() / (float)mBitmapWidth, (float)getHeight() / (float)mBitmapHeight);
            } else if (mInitialScaleType == ImageView.ScaleType.CENTER_INSIDE) {
                factor = Math.min(1.0f, Math.min((float)getWidth() / (float)mBitmapWidth, (float)getHeight() / (float)mBitmapHeight));
            } else if (mInitialScaleType == ImageView.ScaleType.CENTER_CROP) {
                factor = Math.max((float)getWidth() / (float)mBitmapWidth, (float)getHeight() / (float)mBitmapHeight);
            }
        }
        return factor;
    }

    /**
     * Widens the bounds so they include scaleFactor. Example: (5, 1, 3) gives max = max(max(1, 5),
     * 3) = 5, min = 1 and scale 5.
     */
    public void setScaleFactor(float scaleFactor, float minScaleFactor, float maxScaleFactor) {
        mMaxScaleFactor = Math.max(Math.max(minScaleFactor, scaleFactor), maxScaleFactor);
        mMinScaleFactor = Math.min(Math.min(minScaleFactor, scaleFactor), maxScaleFactor);
        mScaleFactor = Math.min(Math.max(mMinScaleFactor, scaleFactor), mMaxScaleFactor);
        updateMatrix();
    }

    public boolean isGestureInProgress() {
        return mIsGestureInProgressHorizontal || mIsGestureInProgressVertical;
    }

    public boolean isGestureInProgressHorizontal() {
        return mIsGestureInProgressHorizontal;
    }

    public boolean isGestureInProgressVertical() {
        return mIsGestureInProgressVertical;
    }

    /**
     * The restrict argument is not used. The horizontal check always restricts, so a drag is
     * clamped before it is measured, and the vertical check then reads the clamped position. The
     * overall-change callback compares against the old fields, so it fires before either field is
     * updated.
     */
    protected void updateIsGestureInProgress(boolean restrict) {
        boolean isInProgressHorizontal = determineIsGestureInProgressHorizontal(true);
        boolean isInProgressVertical = determineIsGestureInProgressVertical(false);
        boolean isInProgress = isInProgressHorizontal || isInProgressVertical;
        if (isInProgress != (mIsGestureInProgressHorizontal || mIsGestureInProgressVertical) && mListener != null) {
            mListener.onIsGestureInProgressChange(isInProgress);
        }
        if (isInProgressHorizontal != mIsGestureInProgressHorizontal) {
            mIsGestureInProgressHorizontal = isInProgressHorizontal;
            if (mListener != null) {
                mListener.onIsGestureInProgressHorizontalChange(isInProgressHorizontal);
            }
        }
        if (isInProgressVertical != mIsGestureInProgressVertical) {
            mIsGestureInProgressVertical = isInProgressVertical;
            if (mListener != null) {
                mListener.onIsGestureInProgressVerticalChange(isInProgressVertical);
            }
        }
    }

    /**
     * Only the horizontal check may clamp the image, which is enough for both axes because
     * restrictImage handles both.
     */
    protected boolean determineIsGestureInProgress(boolean restrict) {
        return determineIsGestureInProgressHorizontal(restrict) || determineIsGestureInProgressVertical(false);
    }

    /**
     * True while scaling, or while dragging an image at least as wide as the view whose left edge
     * sits at neither limit. Example: in a 1000-wide view with a 1500-wide image, pos.x of 0 or
     * -500 gives false and -200 gives true.
     */
    protected boolean determineIsGestureInProgressHorizontal(boolean restrict) {
        boolean isInProgress = false;
        if (mZoomInteractionEnabled) {
            if (mScaleDetector.isInProgress()) {
                isInProgress = true;
            } else if (mTranslateDetector.isInProgress()) {
                if (restrict) {
                    restrictImage();
                }
                // Truncated the same way as in restrictImage, so the exact edge comparisons match
                // the clamped values.
                int imageWidth = (int)(mBitmapWidth * mScaleFactor);
                isInProgress = (imageWidth >= getWidth()) && (mPos.x != 0) && (mPos.x != getWidth() - imageWidth);
            }
        }

        return isInProgress;
    }

    protected boolean determineIsGestureInProgressVertical(boolean restrict) {
        boolean isInProgress = false;
        if (mZoomInteractionEnabled) {
            if (mScaleDetector.isInProgress()) {
                isInProgress = true;
            } else if (mTranslateDetector.isInProgress()) {
                if (restrict) {
                    restrictImage();
                }
                // Same truncation as restrictImage, so a clamped edge compares equal.
                int imageHeight = (int)(mBitmapHeight * mScaleFactor);
                isInProgress = (imageHeight >= getHeight()) && (mPos.y != 0) && (mPos.y != getHeight() - imageHeight);
            }
        }

        return isInProgress;
    }

    /**
     * The scale is applied before the translation, so mPos stays in view pixels whatever the zoom.
     */
    protected void updateMatrix() {
        restrictImage();
        Matrix matrix = new Matrix();
        matrix.postScale(mScaleFactor, mScaleFactor);
        matrix.postTranslate(mPos.x, mPos.y);
        setImageMatrix(matrix);
    }

    /**
     * Clamps the scale first, then on each axis centres an image smaller than the view, or keeps
     * one at least as large covering the view. Example: view width 1000 and image width 1500 turn
     * pos.x 100 into 0 and -700 into -500; image width 601 gives pos.x (1000 - 601) / 2 = 199.
     */
    protected void restrictImage() {
        int width = getWidth(), height = getHeight();
        mScaleFactor = Math.max(mMinScaleFactor, Math.min(mScaleFactor, mMaxScaleFactor));
        int imageWidth = (int)(mBitmapWidth * mScaleFactor);
        int imageHeight = (int)(mBitmapHeight * mScaleFactor);
        if (imageWidth < width) {
            mPos.x = (width - imageWidth) / 2;
        } else {
            mPos.x = Math.min(mPos.x, 0.0f);
            mPos.x = Math.max(mPos.x, width - imageWidth);
        }
        if (imageHeight < height) {
            mPos.y = (height - imageHeight) / 2;
        } else {
            mPos.y = Math.min(mPos.y, 0.0f);
            mPos.y = Math.max(mPos.y, height - imageHeight);
        }
    }

    public void setListener(ZoomImageViewListener listener) {
        mListener = listener;
    }

    /**
     * The translate detector is cancelled while a scale is in progress, so a pinch and a drag
     * never move the image at the same time.
     */
    protected class OnTouchListener implements View.OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            boolean consumed = false;
            if (mZoomInteractionEnabled) {
                boolean updateMatrix = mScaleDetector.onTouchEvent(event);
                if (!mScaleDetector.isInProgress()) {
                    updateMatrix = mTranslateDetector.onTouchEvent(event);
                } else {
                    mTranslateDetector.cancel();
                }
                if (updateMatrix) {
                    updateMatrix();
                }
                // The argument is ignored, and the horizontal check clamps the position anyway.
                updateIsGestureInProgress(!updateMatrix);
                // The event is consumed only when a detector reported handling it.
                consumed = updateMatrix;
            }
            return consumed;
        }
    }

    protected class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        public boolean onScale(ScaleGestureDetector detector) {
            // The new scale is clamped, and the position shifts in proportion to where the focus
            // lies across the view. Example: a 1000-wide bitmap zoomed from 1.0 to 1.2 grows by
            // 200; with focus x 300 in a 1000-wide view, pos.x drops by 60.
            float newScaleFactor = Math.max(mMinScaleFactor, Math.min(mScaleFactor * detector.getScaleFactor(), mMaxScaleFactor));
            PointF scalePos = new PointF(detector.getFocusX(), detector.getFocusY());
            float widthChange = mBitmapWidth * (newScaleFactor - mScaleFactor);
            float heightChange = mBitmapHeight * (newScaleFactor - mScaleFactor);
            mPos.x = mPos.x - scalePos.x * widthChange / getWidth();
            mPos.y = mPos.y - scalePos.y * heightChange / getHeight();
            mScaleFactor = newScaleFactor;
            // Only invalidates; the matrix is rebuilt in OnTouchListener when the scale detector's
            // onTouchEvent returns true.
            invalidate();
            return true;
        }
    }

    protected class TranslateListener extends JSATranslateGestureDetector.SimpleOnTranslateGestureListener {
        /**
         * Position when the drag began; onTranslate adds the detector's displacement to it.
         */
        protected float mBeginPosX, mBeginPoxY;

        public void onTranslateBegin(JSATranslateGestureDetector detector) {
            mBeginPosX = mPos.x;
            mBeginPoxY = mPos.y;
        }

        public void onTranslate(JSATranslateGestureDetector detector) {
            mPos.x = mBeginPosX + detector.getDisplacementX();
            mPos.y = mBeginPoxY + detector.getDisplacementY();
            // Like onScale, this relies on OnTouchListener to call updateMatrix, which clamps the
            // new position.
            invalidate();
        }
    }
}
