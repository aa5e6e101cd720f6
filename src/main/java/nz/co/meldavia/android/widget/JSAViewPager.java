/*
 * Extends the support library ViewPager so touch paging can be switched off, and so some
 * exceptions from the pager's touch and fake drag handling are swallowed. While touch scrolling is
 * disabled, both touch hooks skip the pager's own handling and return a configurable answer. A
 * nested proxy class forwards page change callbacks to a list of listeners.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class JSAViewPager extends ViewPager {

    private boolean mTouchScrollingEnabled = true;
    /**
     * Used only while touch scrolling is off: true makes the pager intercept and consume touches
     * so its children do not get them, while false lets touches pass on to children and parents.
     */
    private boolean mHandleDisabledTouchScrollingEvents = true;

    public JSAViewPager(Context context) {
        super(context);
    }

    public JSAViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Deprecated
    public boolean getTouchScrollingEnabled() {
        return mTouchScrollingEnabled;
    }

    public boolean isTouchScrollingEnabled() {
        return mTouchScrollingEnabled;
    }

    public void setTouchScrollingEnabled(boolean enabled) {
        if (mTouchScrollingEnabled != enabled) {
            this.mTouchScrollingEnabled = enabled;
        }
    }

    public boolean isHandleDisabledTouchScrollingEvents() {
        return mHandleDisabledTouchScrollingEvents;
    }

    public void setHandleDisabledTouchScrollingEvents(boolean handle) {
        if (mHandleDisabledTouchScrollingEvents != handle) {
            this.mHandleDisabledTouchScrollingEvents = handle;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTouchScrollingEnabled) {
            return mHandleDisabledTouchScrollingEvents;
        }
        try {
            return super.onTouchEvent(ev);
        }
        // treat the event as handled if the pager fails on it
        catch (Exception e) {
            return true;
        }
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!mTouchScrollingEnabled) {
            return mHandleDisabledTouchScrollingEvents;
        }
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IndexOutOfBoundsException e) {
            return false;
        }
    }

    @Override
    public void fakeDragBy(float xOffset) {
        // ignore a NullPointerException thrown by the pager during a fake drag
        try {
            super.fakeDragBy(xOffset);
        } catch (NullPointerException e) {
        }
    }


    /**
     * forwards page change events to each of a list of listeners.
     */
    public static class OnPageChangeListenerProxy implements ViewPager.OnPageChangeListener {
        /**
         * Listeners are called in the order they were given; the list is protected, so subclasses
         * can change it.
         */
        protected final List<ViewPager.OnPageChangeListener> mListeners = new ArrayList<ViewPager.OnPageChangeListener>();

        public OnPageChangeListenerProxy() {
            // Starts with no listeners, so every callback does nothing until listeners are added.
            this(new ViewPager.OnPageChangeListener[0]);
        }

        public OnPageChangeListenerProxy(OnPageChangeListener... listeners) {
            for (OnPageChangeListener listener : listeners) {
                this.mListeners.add(listener);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Each callback goes to every listener in list order; an exception from one stops the
            // remaining listeners from being called.
            for (OnPageChangeListener listener : mListeners) {
                listener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {
            for (OnPageChangeListener listener : mListeners) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

        }

        @Override
        public void onPageSelected(int position) {
            for (OnPageChangeListener listener : mListeners) {
                listener.onPageSelected(position);
            }
        }
    }
}
