package nz.co.meldavia.android.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager whose paging can be turned on or off. Exceptions thrown by the base class while handling
 * touch events are swallowed.
 */
public class JSAPageEnabledViewPager extends ViewPager {
    /**
     * Starts as true in both constructors.
     */
    private boolean mPagingEnabled;

    /**
     * Standard class constructor.
     *
     * @param context       context object.
     */
    public JSAPageEnabledViewPager( Context context ) {
        // refer to base class
        super( context );

        // set defaults
        mPagingEnabled = true;
    }

    /**
     * Standard class constructor.
     *
     * @param context       context object.
     * @param attrs         attributes.
     */
    public JSAPageEnabledViewPager( Context context, AttributeSet attrs ) {
        // refer to base class
        super( context, attrs );

        // set defaults
        mPagingEnabled = true;
    }

    /**
     * A false return while paging is disabled leaves the event unconsumed, so it can pass to the
     * parent.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        // handle touch events (but make sure an exception from the base class doesn't kill the app)

        try {
            // While paging is disabled the base is never called, so even taps on the pager itself
            // are not handled here.
            return mPagingEnabled ? super.onTouchEvent( event ) : false;
        } catch( Exception ex ) {
            // A swallowed exception is reported as consumed, so the event does not pass to other
            // views.
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent( MotionEvent event ) {
        // intercept any touch events (but make sure the exception doesn't kill the app)

        try {
            // When disabled, nothing is intercepted, so children still get all touches.
            return mPagingEnabled ? super.onInterceptTouchEvent( event ) : false;
        } catch( Exception ex ) {
            // Returning true after an exception routes the rest of the gesture to this pager's
            // onTouchEvent.
            return true;
        }
    }

    /**
     * The paging can be disabled.
     *
     * @param value     true -> touch events page the view; false -> touch events are ignored.
     */
    public void setPagingEnabled( boolean value ) {
        // Takes effect from the next touch event; a gesture already in progress is not reset.
        mPagingEnabled = value;
    }

    /**
     * Returns whether the paging on this view pager is enabled.
     *
     * @return      true -> touch events page the view; false -> touch events are ignored
     */
    public boolean getPagingEnabled() {
        return mPagingEnabled;
    }
}
