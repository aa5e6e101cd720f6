// Stand-in for TwoWayView (org.lucasr.twowayview.TwoWayView): a horizontal, scrollable list of an
// adapter's rows.
package org.lucasr.twowayview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Lays out one row per adapter item from left to right and scrolls them with a horizontal drag;
 * a tap on a row goes to the item click listener. Rows are made again when the data changes.
 */
public class TwoWayView extends AdapterView<ListAdapter>
{
	private final int mTouchSlop;
	private final DataSetObserver mObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			fillRows();
		}

		@Override
		public void onInvalidated()
		{
			fillRows();
		}
	};
	private ListAdapter mAdapter;
	private int mContentWidth;
	private float mDownX;
	private float mLastX;
	private boolean mDragging;

	/** Layout parameters of a row. */
	public static class LayoutParams extends ViewGroup.LayoutParams
	{
		public LayoutParams(int width, int height)
		{
			super(width, height);
		}

		public LayoutParams(ViewGroup.LayoutParams source)
		{
			super(source);
		}
	}

	public TwoWayView(Context context)
	{
		this(context, null);
	}

	/**
	 * XML attributes such as orientation are ignored, so rows always run left to right, unlike the
	 * library, which can also lay rows out vertically.
	 */
	public TwoWayView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		scrollTo(0, 0);
		fillRows();
	}

	@Override
	public int getCount()
	{
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	public View getSelectedView()
	{
		// This is always null because no selection is kept, whereas the library returns the
		// selected row's view.
		return null;
	}

	/** Scrolls the given row to the left edge. */
	@Override
	public void setSelection(int position)
	{
		if (position >= 0 && position < getChildCount())
			scrollToClamped(getChildAt(position).getLeft() - getPaddingLeft());
	}

	private void fillRows()
	{
		removeAllViewsInLayout();
		for (int i = 0; i < getCount(); i++)
		{
			// Each row is built anew with no convertView and all rows exist at once, whereas the
			// library builds only the visible rows and recycles the rest.
			View row = mAdapter.getView(i, null, this);
			ViewGroup.LayoutParams lp = row.getLayoutParams();
			addViewInLayout(row, -1, lp instanceof LayoutParams ? lp : lp == null ? generateDefaultLayoutParams() : new LayoutParams(lp), true);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
	{
		return new LayoutParams(new ViewGroup.LayoutParams(getContext(), attrs));
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p)
	{
		return p instanceof LayoutParams;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int available = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int contentWidth = 0;
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View row = getChildAt(i);
			ViewGroup.LayoutParams lp = row.getLayoutParams();
			int widthSpec = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
					: heightMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
					: MeasureSpec.makeMeasureSpec(Math.max(0, available), lp.height == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
			row.measure(widthSpec, heightSpec);
			contentWidth += row.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, row.getMeasuredHeight());
		}
		mContentWidth = contentWidth;
		setMeasuredDimension(resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		int left = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++)
		{
			View row = getChildAt(i);
			row.layout(left, getPaddingTop(), left + row.getMeasuredWidth(), getPaddingTop() + row.getMeasuredHeight());
			left += row.getMeasuredWidth();
		}
		scrollToClamped(getScrollX());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		trackDrag(ev);
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		boolean wasDragging = mDragging;
		trackDrag(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && !wasDragging)
		{
			View row = rowAt(ev.getX() + getScrollX());
			if (row != null)
			{
				int position = indexOfChild(row);
				performItemClick(row, position, mAdapter.getItemId(position));
			}
		}
		return true;
	}

	private void trackDrag(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mDownX = mLastX = ev.getX();
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop)
				{
					mDragging = true;
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// Scrolling only follows the finger, and nothing flings on release as it does in
				// the library.
				if (mDragging)
					scrollToClamped(getScrollX() + (int) (mLastX - ev.getX()));
				mLastX = ev.getX();
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				break;
		}
	}

	private View rowAt(float x)
	{
		for (int i = 0; i < getChildCount(); i++)
		{
			View row = getChildAt(i);
			if (x >= row.getLeft() && x < row.getRight())
				return row;
		}
		return null;
	}

	private void scrollToClamped(int x)
	{
		int max = Math.max(0, mContentWidth + getPaddingLeft() + getPaddingRight() - getWidth());
		scrollTo(Math.max(0, Math.min(max, x)), 0);
	}
}
