/*
 * Builds its pages from a JSAPagerAdapter: one plain FrameLayout container child is created per
 * adapter position, the adapter instantiates its item into that container, and the inherited show,
 * hide and animate logic switches between containers. refreshLayoutItems is the central sync step,
 * run on adapter change or invalidation, on each measure and layout pass, and after an animation
 * ends. It only acts while the view has a window token, and during an animation it is deferred
 * through mPendingLayoutItemRefresh. Adapter work is wrapped in startUpdate and finishUpdate, and
 * resetView is called explicitly because child add and remove no longer trigger it.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;

import nz.co.meldavia.android.widget.adapter.JSAPagerAdapter;

public class JSAAnimatingPagerFrameLayout extends JSAAnimatingFrameLayout {
	protected final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();

	/**
	 * Static, so the counter is shared by all instances; each new container takes the next value,
	 * giving distinct ids starting at 500.
	 */
	protected static int sCurrentContainerId = 500;
	protected JSAPagerAdapter mPagerAdapter;
	protected DataSetObserver mPagerObserver;

	/**
	 * Set when a refresh is requested mid-animation and cleared once the refresh actually runs.
	 */
	protected boolean mPendingLayoutItemRefresh;
	
	private static final boolean DEBUG = false;

	public JSAAnimatingPagerFrameLayout(Context context) {
		super(context);
	}
	
	public JSAAnimatingPagerFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JSAAnimatingPagerFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Children are managed through the adapter, so adding one does not reset the view.
	 */
	@Override
	protected void onViewAdded() {
		// No reset on child changes
	}
	
	@Override
	protected void onViewRemoved() {
		// No reset on child changes
	}

	/**
	 * Tears down the previous adapter's items and containers, resets to index 0, then registers
	 * the shared observer on the new adapter and refreshes.
	 */
	public void setAdapter(JSAPagerAdapter pagerAdapter) {
		if(mPagerAdapter != null) {
			mPagerAdapter.unregisterObserver(mPagerObserver);
			mPagerAdapter.startUpdate(this);
			
			// Destroy the existing items and remove their parent views
			for (int i = 0; i < mItems.size(); i++) {
				removeItem(mItems.get(i));
			}
			
			mPagerAdapter.finishUpdate(this);
			
			mCurrentIndex = 0;
			mItems.clear();
			
			resetView();
		}
		
		mPagerAdapter = pagerAdapter;

		if(mPagerAdapter != null) {
			// The observer is created once and reused across adapters.
			if(mPagerObserver == null) {
				mPagerObserver = new PagerObserver();
			}
			
			mPagerAdapter.registerObserver(mPagerObserver);
			
			refreshLayoutItems();
		}
	}
	
	private class PagerObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			refreshLayoutItems();
		}
		
		@Override
		public void onInvalidated() {
			refreshLayoutItems();
		}
	}
	
	protected void refreshLayoutItems() {
		// Before the view is attached this does nothing; the later onMeasure and onLayout calls
		// retry it.
		if (mPagerAdapter != null && getWindowToken() != null) {
			if (isAnimating()) {
				mPendingLayoutItemRefresh = true;
			} else {
				mPendingLayoutItemRefresh = false;

				mPagerAdapter.startUpdate(this);
				
				// Make sure a parent container exists for each page
				createItemParents(mPagerAdapter.getCount());

				// On a count mismatch the existing items are destroyed and a full set of items is
				// created again starting at position 0.
				if (mItems.size() != mPagerAdapter.getCount()) {
					for (ItemInfo info : mItems) {
						mPagerAdapter.destroyItem(info.mParent, info.mPosition, info.mObject);
					}
					mItems.clear();
					for (int i = 0; i < mPagerAdapter.getCount(); i++) {
						addItem(i);
					}
				}

				// Guards an empty adapter, where mItems is empty and index 0 has no item.
				if (mCurrentIndex < mItems.size()) {
					ItemInfo info = mItems.get(mCurrentIndex);
					mPagerAdapter.setPrimaryItem(info.mParent, mCurrentIndex,
							info.mObject);
				}

				mPagerAdapter.finishUpdate(this);

				resetView();
			}
		}
	}

	@Override
	public void onFrameLayoutAnimationEnd() {
		super.onFrameLayoutAnimationEnd();
		
		// Runs after the listener is notified, so the deferred refresh sees the animation already
		// finished.
		if (mPendingLayoutItemRefresh) {
			// Refresh layout if needed
			refreshLayoutItems();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Refresh layout if needed
		refreshLayoutItems();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// Refresh layout if needed
		refreshLayoutItems();
	}

	/**
	 * Item position i always lives in child container i.
	 */
	protected void addItem(int i) {
		ItemInfo info = new ItemInfo();
		
		info.mPosition = i;
		info.mParent = getItemParent(i);
		info.mObject = mPagerAdapter.instantiateItem(info.mParent, info.mPosition);
		
		mItems.add(info);
	}

	protected void removeItem(ItemInfo info) {
		mPagerAdapter.destroyItem(info.mParent,	info.mPosition,	info.mObject);
		
		// Inverse of add item, remove
		removeView(info.mParent);
	}
	
	protected void createItemParents(int numItems) {
		// Only adds containers, never removes them; for example a count drop from 3 to 2 keeps 3
		// children, and positions 0 and 1 are re-instantiated into the first two.
		while(getChildCount() < numItems) {
			ViewGroup view = createItemParent();
			
			// onViewAdded is a no-op here, so adding a container does not reset the view.
			addView(view);
			
			// addView has already assigned default params, which are then widened to fill this
			// layout.
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
	}
	
	protected ViewGroup createItemParent() {
		FrameLayout layout = new FrameLayout(getContext());
		layout.setId(sCurrentContainerId++);
		
		return layout;
	}
	
	protected ViewGroup getItemParent(int index) {
		return (ViewGroup) getChildAt(index);
	}
	
	@Override
	protected void showChild(int index) {
		super.showChild(index);
	}

	@Override
	protected void hideChild(int index) {
		super.hideChild(index);
	}

	private static class ItemInfo {
		private ViewGroup mParent;
		private Object mObject;
		private int mPosition;
	}
}
