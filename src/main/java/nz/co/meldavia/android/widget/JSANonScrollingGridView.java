package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

/**
 * A grid view that extends as wide and high as allowed and just provides an event-scrolling view for information. A grid view
 * without any constraints will attempt to create a grid item that wraps content, however other layout options do not change this
 * process. Provided the inheriting layout has adequate information on how to fill in the space (width and height) attributes are
 * still required.
 */
public class JSANonScrollingGridView extends GridView {
    // height limit used when measuring with an unspecified height
    protected static final int MAX_LIST_HEIGHT = 1024 * 1024;

    // properties
    protected boolean mScrollable;

    /**
     * mScrollable defaults to false, so a new grid does not scroll until setScrollable(true) is
     * called.
     */
    public JSANonScrollingGridView(Context context) {
        super(context);
    }

    public JSANonScrollingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSANonScrollingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Returns whether the grid view is scrollable.
     *
     * @return  true: grid is scrollable; false: grid is non-scrollable
     */
    public boolean getScrollable() {
        // return the stored state
        return mScrollable;
    }

    /**
     * Sets whether the grid view is scrollable. IMPORTANT: The values set after the initial layout
     * of a grid view may be ignored unless a `requestLayout()` is executed, as this call will be
     * guarded by a check to see if a new scrollable value is being set.
     *
     * @param scrollable    true: grid can scroll as normal; false: grid is turned into a non-scrollable component
     */
    public void setScrollable(boolean scrollable) {
        // check to see if the state has changed
        if(scrollable != mScrollable) {
            // store the value that has been passed in
            mScrollable = scrollable;

            // invalidate the surface
            invalidate();
        }
    }

    /**
     * A scrollable grid, or any grid given a bounded height, measures as normal; only an
     * unspecified height triggers the expanding path.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // does the grid have a specified view size
        if(mScrollable) {
            // refer to base method
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else if(MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            // refer to base method
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // we don't know what the measure mode was, so pick a height that allows the list, which at this point has
            // an unspecified view style, to grow as big as possible
            int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(MAX_LIST_HEIGHT,
                    MeasureSpec.AT_MOST);

            // refer to base method
            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);

            // get the height of the list now we know how big it wants to be
            int height = getMeasuredHeight();

            // refer to base method to get it off the 'queue'
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            // apply the dimensions
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    /**
     * Only ACTION_MOVE is consumed; down and up still reach the base, so item clicks keep working.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // when the grid is not scrollable, move events are consumed so that the grid cannot be scrolled

        return mScrollable ? (super.onTouchEvent(event)) : (event.getAction() == MotionEvent.ACTION_MOVE ? true : super.onTouchEvent(event));
    }
}
