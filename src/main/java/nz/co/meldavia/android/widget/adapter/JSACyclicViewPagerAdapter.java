/*
 * Shows any number of pages in a ViewPager that holds only three slots: position 1 shows the
 * current page, and positions 0 and 2 show its neighbours, with indexes reduced by JSAMathUtil.mod
 * over the page count. Subclasses supply the page count and create or rebind views.
 * setCurrentPageIndex moves the window and rebinds every cached slot in place rather than
 * recreating views. The nested list variant maps page indexes onto list items.
 */
package nz.co.meldavia.android.widget.adapter;

import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;

import java.util.List;

import nz.co.meldavia.android.util.JSAMathUtil;

public abstract class JSACyclicViewPagerAdapter<V extends View> extends PagerAdapter {
    /**
     * Views now attached to the pager, keyed by pager position, so they can be rebound when the
     * current page changes.
     */
    private SparseArray<V> mPageCache = new SparseArray<>();

    private int mCurrentPageIndex;

    @Override
    public final int getCount() {
        return 3;
    }

    @Override public final Object instantiateItem(View container, int position) {
        // With no pages there is nothing to build, so null is returned in place of a view.
        if(getPageCount() == 0) return null;
        ViewPager pager = (ViewPager) container;
        int index = positionToPageIndex(position);
        V view = createView(index,position);
        updateView(view,index,position);
        // Cached by position so destroyItem can drop it and setCurrentPageIndex can rebind it.
        mPageCache.put(position,view);
        pager.addView(view, 0);
        return view;
    }

    public int positionToPageIndex(int position) {
        // Position 1 maps to the current page. For example, with 5 pages and current index 4,
        // positions 0, 1 and 2 give mod(3,5)=3, mod(4,5)=4 and mod(5,5)=0.
        return getPageCount() == 0 ? 0 : JSAMathUtil.mod(mCurrentPageIndex + position - 1, getPageCount());
    }

    /**
     * These hooks also receive the pager position; by default they ignore it and call the
     * index-only abstract methods.
     */
    public V createView(int index,int position) {
        return createView(index);
    }

    public void updateView(V view,int index,int position) {
        updateView(view,index);
    }

    @Override public void destroyItem(View pager, int position, Object object){
        ((ViewPager) pager).removeView((View) object);
        mPageCache.remove(position);
    }

    @Override public boolean isViewFromObject(View view, Object object){
        return view.equals(object);
    }

    public abstract int getPageCount();

    public abstract V createView(int index);

    public abstract void updateView(V view,int index);

    public int getCurrentPageIndex() {
        return mCurrentPageIndex;
    }

    public void setCurrentPageIndex(int pageIndex) {
        // The stored index is reduced into range; for example, 7 with 5 pages becomes 2.
        mCurrentPageIndex = getPageCount() == 0 ? 0 : JSAMathUtil.mod(pageIndex,getPageCount());
        // With no pages there is nothing to bind the live slots to.
        if(getPageCount() == 0) return;
        for(int i = 0, s = mPageCache.size(); i < s; i++) {
            V view = mPageCache.valueAt(i);
            int position = mPageCache.keyAt(i);
            updateView(view,positionToPageIndex(position),position);
        }
    }

    /**
     * Page indexes are list positions. The list reference is kept as given, so changes to it
     * appear on the next bind.
     */
    public static abstract class ListCyclicViewPagerAdapter<T,V extends View> extends JSACyclicViewPagerAdapter<V> {
        private List<T> mItems;

        public ListCyclicViewPagerAdapter(@NonNull List<T> items) {
            mItems = items;
        }

        @Override
        public int getPageCount() {
            return mItems.size();
        }

        @Override public V createView(int index) {
            return createView(mItems.get(index));
        }

        @Override public void updateView(V view, int index) {
            updateView(view,mItems.get(index));
        }

        public abstract V createView(T item);

        public abstract void updateView(V view, T item);
    }
}
