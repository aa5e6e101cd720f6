/*
 * Splits a MotionEvent's packed action value into its action code (low byte) and pointer index
 * (second byte), and builds a copy of an event with a new action code. getPointerId depends on the
 * index decoder, and obtain keeps the original's pointer-index bits.
 */
package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.view.MotionEvent;

public class JSAMotionEventUtil {

    public static final int ACTION_MASK = 0x000000FF;
    public static final int ACTION_POINTER_INDEX_MASK  = 0x0000FF00;
    public static final int ACTION_POINTER_INDEX_SHIFT = 8;

    public static int getActionMasked(MotionEvent event) {
        return (event.getAction() & ACTION_MASK);
    }

    public static int getActionIndex(MotionEvent event) {
        // For example, action 0x0105 masks to 0x0100, and shifting by 8 gives pointer index 1.
        return ((event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT);
    }

    public static int getPointerId(MotionEvent event) {
        return event.getPointerId(JSAMotionEventUtil.getActionIndex(event));
    }

    /**
     * @param action - new MotionEvent action (eg MotionEvent.ACTION_DOWN)
     * @return new MotionEvent with the same properties as the old one but with the given action
     */
    @SuppressLint("Recycle")
    public static MotionEvent obtain(MotionEvent event, int action) {
        if(event == null) {
            throw new IllegalArgumentException();
        }
        MotionEvent m = MotionEvent.obtain(event);
        // Clearing only the low byte keeps the pointer index, so action 0x0105 with a new action
        // of 6 gives 0x0106.
        int indexedAction = (event.getAction() & ~ACTION_MASK) + action;
        m.setAction(indexedAction);
        return m;
    }

}
