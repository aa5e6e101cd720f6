/*
 * Pins a copy of the latest "sticky" row of a wrapped ListView over the top of the list while it
 * scrolls. setList makes this wrapper the list's scroll listener and calls notifyDataSetChanged.
 * That method reads the list's adapter, requires it to implement both nested interfaces, registers
 * an observer and rebuilds the sorted sticky positions. On each scroll, updateView finds the
 * sticky position at or before the first visible row. When that position changes, it replaces the
 * child with a view from newView; updateStuckView then hides the child or slides it up as the next
 * sticky row approaches.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class JSACategoryHeaderListWrapper extends RelativeLayout implements AbsListView.OnScrollListener {
    /**
     * Builds the header copy for a position; a null result leaves the wrapper with no child, so
     * updateStuckView does nothing.
     */
    public static interface NewViewListAdapter {
        View newView(int position, ViewGroup container);
    }

    /**
     * Asked once per position each time sticky positions are rebuilt.
     */
    public static interface StickyListAdapter {
        boolean willStickToTop(int position);
    }

    /**
     * Both callbacks rebuild the positions and the header through notifyDataSetChanged, which also
     * re-registers this observer.
     */
    protected class SimpleDataSetObserver extends DataSetObserver {
        public void onChanged() {
            notifyDataSetChanged();
        }
        public void onInvalidated() {
            notifyDataSetChanged();
        }
    }

    protected ListView mListView;
    protected ListAdapter mListAdapter;
    protected DataSetObserver mDataSetObserver = new SimpleDataSetObserver();

    /**
     * Ascending, because positions are added in loop order; null when there is no adapter.
     */
    protected List<Integer> mStickyViewPositions;
    /**
     * Adapter position that the child currently copies, or -1 when none is shown.
     */
    protected int mStuckPosition = -1;

    public JSACategoryHeaderListWrapper(Context context) {
        super(context);
    }

    public JSACategoryHeaderListWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSACategoryHeaderListWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setList(ListView list) {
        // Passing the current list again does nothing; on a change the old list loses the scroll
        // listener.
        if (mListView != list) {
            if (mListView != null) {
                mListView.setOnScrollListener(null);
            }
            mListView = list;
            if (mListView != null) {
                mListView.setOnScrollListener(this);
            }
            if (mListView != null) {
                mListView.setVerticalFadingEdgeEnabled(false);
            }
            notifyDataSetChanged();
        }
    }

    public void notifyDataSetChanged() {
        if (mListAdapter != null) {
            // Unregistering before registering again keeps this observer attached to the adapter
            // at most once.
            mListAdapter.unregisterDataSetObserver(mDataSetObserver);
        }
        // With no list, getStickyPositionBefore returns -1, so updateView removes any header.
        if (mListView == null) {
            updateStickyViewPositions();
            updateView();
        } else {
            mListAdapter = mListView.getAdapter();
            boolean isValid = mListAdapter instanceof StickyListAdapter && mListAdapter instanceof NewViewListAdapter;
            // A list with no adapter also fails this check, since null is an instance of neither
            // interface.
            if (!isValid) {
                throw new IllegalArgumentException("list adapter must implement StickyListAdapter and NewViewAdapter");
            }
            mListAdapter.registerDataSetObserver(mDataSetObserver);
            updateStickyViewPositions();
            updateView();
        }
    }

    protected void updateStickyViewPositions() {
        if (mListAdapter == null) {
            mStickyViewPositions = null;
        } else {
            mStickyViewPositions = new ArrayList<Integer>();
            StickyListAdapter adapter = (StickyListAdapter) mListAdapter;
            for (int i=0; i<mListAdapter.getCount(); i++) {
                if (adapter.willStickToTop(i)) {
                    mStickyViewPositions.add(i);
                }
            }
        }
    }

    /**
     * Scans from the end for the largest sticky position not above the given one; with [0, 5, 9],
     * position 7 gives 5.
     */
    protected int getStickyPositionBefore(int position) {
        if (mStickyViewPositions == null || mListView == null || mListAdapter == null || mListAdapter.getCount() == 0) {
            return -1;
        }

        for (int i=mStickyViewPositions.size()-1; i>=0; i--) {
            int stickyPosition = mStickyViewPositions.get(i);
            if (stickyPosition <= position) {
                return stickyPosition;
            }
        }
        return -1;
    }

    /**
     * Scans from the start for the smallest sticky position not below the given one; with [0, 5,
     * 9], position 6 gives 9 and 10 gives -1.
     */
    protected int getStickyPositionAfter(int position) {
        if (mStickyViewPositions == null || mListView == null || mListAdapter == null || mListAdapter.getCount() == 0) {
            return -1;
        }

        for (int i=0; i<mStickyViewPositions.size(); i++) {
            int stickyPosition = mStickyViewPositions.get(i);
            if (stickyPosition >= position) {
                return stickyPosition;
            }
        }
        return -1;
    }

    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateView();
    }

    public void onScrollStateChanged(AbsListView listView, int state) {
        // do nothing
    }

    protected void updateView() {
        int firstPosition = mListView != null ? mListView.getFirstVisiblePosition() : 0;
        int stickyPosition = getStickyPositionBefore(firstPosition);
        // The same header only needs moving; a different one is rebuilt.
        if (mStuckPosition == stickyPosition) {
            if (mStuckPosition != -1) {
                updateStuckView();
            }
        } else {
            // Discards the previous header, along with any other children of the wrapper.
            removeAllViews();
            mStuckPosition = stickyPosition;
            if (mStuckPosition != -1) {
                addStickyView();
                updateStuckView();
            }
        }
    }

    protected void addStickyView() {
        if (mListAdapter == null) {
            return;
        }

        NewViewListAdapter adapter = (NewViewListAdapter) mListAdapter;
        View view = adapter.newView(mStuckPosition, this);
        if (view == null) {
            return;
        }
        addView(view);

        // Measuring and laying out at once gives the view a height that updateStuckView uses
        // before the next layout pass.
        ViewGroup.LayoutParams defaultLayout = generateDefaultLayoutParams();
        measureChild(view, defaultLayout.width, defaultLayout.height);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    protected void updateStuckView() {
        if (mListView == null) {
            return;
        }
        if (getChildCount() == 0) {
            return;
        }
        if (mStuckPosition == -1) {
            return;
        }

        int firstPosition = mListView.getFirstVisiblePosition();
        // Starting one past the stuck position keeps the current header from being found as the
        // next one.
        int nextStickyPosition = getStickyPositionAfter(mStuckPosition + 1);

        View view = getChildAt(0);
        // hidden while the real header row is fully visible at the top of the list
        boolean hideStickyView = (firstPosition == mStuckPosition) && (mListView.getChildCount() != 0 && mListView.getChildAt(0).getTop() >= 0);
        view.setVisibility(hideStickyView? View.INVISIBLE : View.VISIBLE);
        int margin = 0;
        // The margin applies only when the next sticky row is the second visible row. With that
        // row's top at 30, a header height of 48 and a divider of 2, the margin is -20, pushing
        // the header up by 20; a top of 60 gives 10, which is clamped to 0.
        if (nextStickyPosition != -1 && nextStickyPosition == (firstPosition + 1) && mListView.getChildCount() >= 2) {
            margin = mListView.getChildAt(1).getTop() - view.getHeight() - mListView.getDividerHeight();
            margin = Math.min(margin, 0);
        }
        RelativeLayout.LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        // Setting topMargin and requesting layout moves the header; negative values slide it off
        // the top.
        layoutParams.topMargin = margin;
        view.requestLayout();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Keeps the superclass default width but wraps the height, so the header takes only its
        // own height.
        ViewGroup.LayoutParams layoutParams = super.generateDefaultLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        return layoutParams;
    }
}
