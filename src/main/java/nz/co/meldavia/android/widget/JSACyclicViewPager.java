/*
 * A pager that shows a cyclic adapter as three slots (previous, current, next) and keeps the user
 * on the middle slot, 1. When a swipe settles on slot 0 or 2, the listener moves the adapter's
 * page index by one and jumps back to slot 1 without animation. The adapter owns the logical page
 * index, while the pager only turns slot positions into index steps. An offscreen limit of 1 keeps
 * both neighbours built around the middle slot.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import nz.co.meldavia.android.widget.adapter.JSACyclicViewPagerAdapter;

public class JSACyclicViewPager extends JSAViewPager {

	public JSACyclicViewPager(Context context) {
		super(context);
		initialise();
	}

	public JSACyclicViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	protected void initialise() {
		// assume offscreen limit is 1
		setOffscreenPageLimit(1);
		// This listener does the recentring; replacing it later with another
		// setOnPageChangeListener call would stop index updates.
		setOnPageChangeListener(new OnCyclicPageChangeListener(this));
	}

	public void setAdapter(JSACyclicViewPagerAdapter<?> adapter) {
		super.setAdapter(adapter);
		// Opening on the middle slot makes both neighbours reachable by swiping.
		setCurrentItem(1, false);
	}

	@Override
	public JSACyclicViewPagerAdapter<?> getAdapter() {
		return (JSACyclicViewPagerAdapter<?>)super.getAdapter();
	}

	public int getCurrentPageIndex() {
		// Returns -1 when no adapter is set; otherwise the index comes from the adapter, not from
		// getCurrentItem.
		return (getAdapter() == null ? -1 : getAdapter().getCurrentPageIndex());
	}

	public void setCurrentPageIndex(int value) {
		if (getAdapter() != null) {
			getAdapter().setCurrentPageIndex(value);
		}
	}

	public void scrollToPreviousPage() {
		// This only animates to slot 0; the index change and recentring happen when the scroll
		// goes idle.
		setCurrentItem(0, true);
	}

	public void scrollToNextPage() {
		setCurrentItem(2, true);
	}

	public void notifyDataSetChanged() {
		if (getAdapter() != null) {
			JSACyclicViewPagerAdapter<?> adapter = getAdapter();
			// Detaching and reattaching makes ViewPager destroy and re-instantiate its pages, then
			// setAdapter recentres on slot 1.
			setAdapter(null);
			setAdapter(adapter);
		}
	}

	public static class OnCyclicPageChangeListener implements ViewPager.OnPageChangeListener {
		private JSACyclicViewPager mViewPager;

		public OnCyclicPageChangeListener(JSACyclicViewPager viewPager) {
			mViewPager = viewPager;
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
			// do nothing
		}

		@Override
		public void onPageSelected(int position) {
			// do nothing
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// Acting only when idle means a drag in progress never changes the index.
			if (state == ViewPager.SCROLL_STATE_IDLE && mViewPager.getAdapter() != null) {
				if (mViewPager.getCurrentItem() == 0) {
					mViewPager.getAdapter().setCurrentPageIndex(mViewPager.getAdapter().getCurrentPageIndex() - 1);
				}
				else if (mViewPager.getCurrentItem() == 2) {
					mViewPager.getAdapter().setCurrentPageIndex(mViewPager.getAdapter().getCurrentPageIndex() + 1);
				}
				// This recentres on every idle state, even when already on slot 1, so the next
				// swipe always has a page on each side.
				mViewPager.setCurrentItem(1, false);
			}
		}
	}
}
