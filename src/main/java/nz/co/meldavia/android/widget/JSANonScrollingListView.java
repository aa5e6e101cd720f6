package nz.co.meldavia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import nz.co.meldavia.android.util.JSADimensionUtil;

/**
 * A list view that extends as high as allowed and just provides an event-scrolling view for information. A list view
 * without any constraints will attempt to create a list item that wraps content, however other layout options do not
 * change this process. Provided the inheriting layout has adequate information on how to fill in the space
 * (width and height) attributes are still required.
 */
public class JSANonScrollingListView extends ListView {
    // height limit used when measuring with an unspecified height
    protected static final int MAX_LIST_HEIGHT = 1024 * 1024;

    // properties
    private boolean mScrollable;

    /**
     * mScrollable defaults to false, so the list does not scroll and ignores move events until it
     * is enabled.
     */
    public JSANonScrollingListView(Context context)
    {
        super(context);
    }

    public JSANonScrollingListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public JSANonScrollingListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    /**
     * Returns whether the list view is scrollable.
     *
     * @return  true: list is scrollable; false: list is non-scrollable
     */
    public boolean isScrollable() {
        // return the stored state
        return mScrollable;
    }

    /**
     * Sets whether the list view is scrollable.
     *
     * @param scrollable    true: list can scroll as normal; false: move events are consumed so the list does not scroll
     */
    public void setScrollable(boolean scrollable) {
        // store the value that has been passed in
        mScrollable = scrollable;
    }

    /**
     * Unlike the grid, this measurement ignores mScrollable. Under an unspecified height the list
     * always grows to its full content height, up to 1,048,576px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // does the list have a specified view size
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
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
        // when the list is not scrollable, move events are consumed so that they cannot scroll the list

        return mScrollable ? (super.onTouchEvent(event)) : (event.getAction() == MotionEvent.ACTION_MOVE ? true : super.onTouchEvent(event));
    }

    /**
     * Uses the theme's preferred list item height as the height of every row.
     */
    public int getUnspecifiedHeightEstimate() {
        // return an estimate when required
        return getUnspecifiedHeightEstimate(JSADimensionUtil.getListPreferredItemHeight(getContext()));
    }

    /**
     * Example: padding of 8 + 8, 3 rows of 48 and a divider of 1 give 16 + 144 + 2 = 162. An empty
     * or missing adapter returns only the padding.
     */
    public int getUnspecifiedHeightEstimate(int rowHeight) {
        // retrieve the adapter
        ListAdapter adapter = getAdapter();


        // height starts with the space taken by the list padding
        int _height = getListPaddingTop() + getListPaddingBottom();

        // as long as the adapter isn't empty, measure by adapter
        if(adapter != null && adapter.getCount() != 0) {

            // use available divider height
            int _divider_height = (getDivider() != null && getDividerHeight() > 0) ? getDividerHeight() : 0;

            // add the height of all items
            _height += adapter.getCount() * rowHeight;

            // add the height of all dividers between standard size items
            _height += (adapter.getCount() - 1) * _divider_height;
        }

        // Assumes every row has the same height, so rows with different heights make this only an
        // estimate.
        return _height;
    }
}
