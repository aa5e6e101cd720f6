/*
 * Abstract pager adapter that lets zoomable image pages switch swiping off in a pager that can
 * have paging disabled. Subclasses can attach the listener from buildDefaultZoomImageViewListener
 * to a page's zoom view. When a horizontal gesture starts or ends on the page the pager is
 * showing, isInProgressChangeHandler disables or re-enables paging, so panning an image does not
 * also flip pages. On each size change the listener resets the view's scale factors from its
 * initial scale and the max zoom factor.
 */
package nz.co.meldavia.android.widget.adapter;

import android.content.Context;

import nz.co.meldavia.android.widget.JSAPageEnabledViewPager;
import nz.co.meldavia.android.widget.JSAZoomImageView;

/**
 * {@link JSAPagerAdapter} that handles gestures in the {@link JSAPageEnabledViewPager}
 */
public abstract class JSAPageEnabledPagerAdapter extends JSAPagerAdapter {

    /**
     * Multiplies a view's initial scale to give its upper scale limit; for example, an initial
     * scale of 0.5 gives 1.5.
     */
    private static final float DEFAULT_MAX_ZOOM_FACTOR = 3;

    private Context mContext;
    private JSAPageEnabledViewPager mViewPager;
    private float mMaxZoomFactor;

    public JSAPageEnabledPagerAdapter(Context pContext, JSAPageEnabledViewPager pViewPager) {
        this(pContext, pViewPager, DEFAULT_MAX_ZOOM_FACTOR);
    }

    public JSAPageEnabledPagerAdapter(Context pContext, JSAPageEnabledViewPager pViewPager,
            float pMaxZoomFactor) {
        super();
        this.mContext = pContext;
        this.mViewPager = pViewPager;
        this.mMaxZoomFactor = pMaxZoomFactor;
    }

    /**
     * Only the page the pager currently shows may toggle paging, so a gesture reported by an
     * off-screen page leaves swiping unchanged. Paging is off while the gesture runs and back on
     * when it ends.
     */
    protected void isInProgressChangeHandler(int position, boolean isInProgress) {
        if (mViewPager.getCurrentItem() == position) {
            mViewPager.setPagingEnabled(!isInProgress);
        }
    }

    public Context getContext() {
        return mContext;
    }

    public JSAPageEnabledViewPager getViewPager() {
        return mViewPager;
    }

    /**
     * Uses the max zoom factor given to the constructor, or 3 if none was given.
     */
    protected JSAZoomImageView.ZoomImageViewListener buildDefaultZoomImageViewListener(
            JSAZoomImageView zoomImageView, int position) {
        return buildDefaultZoomImageViewListener(zoomImageView, position, mMaxZoomFactor);
    }

    protected JSAZoomImageView.ZoomImageViewListener buildDefaultZoomImageViewListener(
            final JSAZoomImageView zoomImageView, final int position, final float maxZoomFactor) {
        return new JSAZoomImageView.ZoomImageViewListener() {
            @Override
            public void onIsGestureInProgressChange(boolean isInProgress) {
            }

            // Only horizontal gesture changes reach the pager; the overall and vertical callbacks
            // do nothing.
            @Override
            public void onIsGestureInProgressHorizontalChange(boolean isInProgress) {
                isInProgressChangeHandler(position, isInProgress);
            }

            @Override
            public void onIsGestureInProgressVerticalChange(boolean isInProgress) {
            }

            @Override
            public boolean onSizeChanged(int viewWidth, int viewHeight, int oldViewWidth,
                    int oldViewHeight) {
                // Passes the initial scale twice and initial scale times maxZoomFactor last; for
                // example, an initial scale of 2 and a factor of 3 give 2, 2 and 6.
                zoomImageView.setScaleFactor(zoomImageView.getInitialScaleFactor(),
                        zoomImageView.getInitialScaleFactor(),
                        zoomImageView.getInitialScaleFactor() * maxZoomFactor);
                return true;
            }
        };
    }
}
