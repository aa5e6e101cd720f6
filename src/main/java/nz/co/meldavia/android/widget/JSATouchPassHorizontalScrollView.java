/*
 * Lets a horizontal scroll view scroll its content while still passing touches to that content.
 * Every event first goes through the scroll view's own intercept and touch handling. It is then
 * forwarded to the single child, with coordinates shifted into the child's space. A tap that never
 * moved reaches the child in full and a release after movement reaches it as a cancel. Once a drag
 * moves vertically, the remaining moves are forwarded as well.
 */
package nz.co.meldavia.android.widget;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

public class JSATouchPassHorizontalScrollView extends HorizontalScrollView {
    /**
     * In pixels; because the down point is stored as ints, a down at x 100.7 is kept as 100, so a
     * release at 100.9 differs by 0.9 and counts as no movement.
     */
    private static final float MIN_MOVEMENT_DISTANCE = 1;

    private Point mLastTouchDown;
    /**
     * True from each down until the touch moves vertically; while true, move events are not
     * forwarded to the child.
     */
    private boolean mIntercept;


    public JSATouchPassHorizontalScrollView(Context context) {
        super(context);
    }

    public JSATouchPassHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JSATouchPassHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        final boolean isActionUp = (ev.getAction() & MotionEvent.ACTION_MASK)
                == MotionEvent.ACTION_UP;
        final boolean isActionDown = (ev.getAction() & MotionEvent.ACTION_MASK)
                == MotionEvent.ACTION_DOWN;
        final boolean isActionCancel = (ev.getAction() & MotionEvent.ACTION_MASK)
                == MotionEvent.ACTION_CANCEL;

        if (isActionDown) {
            mLastTouchDown = new Point((int) ev.getX(),
                    (int) ev.getY());
            mIntercept = true;
        }

        if (!isActionUp) {
            super.onInterceptTouchEvent(ev);
        }

        super.onTouchEvent(ev);

        if (isActionDown) {
            dispatchTouchEventToChild(ev);
        } else if (isActionCancel) {
            dispatchTouchEventToChild(ev);
        } else if (isActionUp && !hasMoved(ev)) {
            // If we have not moved at all, pass on the event.
            dispatchTouchEventToChild(ev);
        } else {
            // An ACTION_UP after movement reaches the child as a cancel; otherwise stop
            // intercepting once the touch has moved vertically.
            if (isActionUp) {
                // The child gets a copy turned into a cancel, so a release after a drag does not
                // act as a click there; the copy is recycled once dispatched.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                dispatchTouchEventToChild(cancel);
                cancel.recycle();
                return true;
            }
            mIntercept = mIntercept && !hasMovedVertical(ev);
        }

        if (!mIntercept) {
            dispatchTouchEventToChild(ev);
        }
        // Returning true claims every event, so the rest of the gesture keeps arriving here
        // whatever the child does.
        return true;
    }

    protected boolean hasMoved(MotionEvent ev) {
        return mLastTouchDown != null && (hasMovedHorizontal(ev) || hasMovedVertical(ev));
    }

    protected boolean hasMovedHorizontal(MotionEvent ev) {
        return mLastTouchDown != null && Math.abs(mLastTouchDown.x - ev.getX())
                >= MIN_MOVEMENT_DISTANCE;
    }

    protected boolean hasMovedVertical(MotionEvent ev) {
        return mLastTouchDown != null && Math.abs(mLastTouchDown.y - ev.getY())
                >= MIN_MOVEMENT_DISTANCE;
    }

    protected void dispatchTouchEventToChild(MotionEvent ev) {
        if (getChildCount() == 0) {
            return;
        }
        PointF point = new PointF(ev.getX(), ev.getY());
        // Adds the scroll offset and subtracts the child's position: a touch at x 30 with scrollX
        // 200 and the child's left at 0 reaches the child at x 230.
        int mix = (int) ev.getX() + getScrollX();
        int miy = (int) ev.getY() + getScrollY();

        View child = getChildAt(0);
        ev.setLocation(mix - child.getLeft(), miy - child.getTop());
        child.dispatchTouchEvent(ev);

        // Puts the original location back, because the caller may forward the same event again.
        ev.setLocation(point.x, point.y);
    }
}
