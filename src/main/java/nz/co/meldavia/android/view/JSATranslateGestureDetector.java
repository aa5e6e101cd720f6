package nz.co.meldavia.android.view;

import android.view.MotionEvent;

/**
 * The <code>JSATranslateGestureDetector</code> detects common translation events using the standard
 * Android MotionEvent system. This class is designed to best support one finger translation
 * gestures, and its behavior is undefined when multiple fingers are on the screen.
 */
public class JSATranslateGestureDetector
{
	/* MotionEvent Constants */
	
	protected static final int ACTION_POINTER_INDEX_MASK  = 0x0000ff00, ACTION_POINTER_INDEX_SHIFT = 8;
	protected static final int INVALID_POINTER_ID = -1;


    /* Members */
    
    protected float mFirstTouchX, mFirstTouchY;
    protected float mDisplacementX, mDisplacementY;
    protected JSATranslateGestureDetector.OnTranslateGestureListener mListener;
    protected int mActivePointerId = INVALID_POINTER_ID;

    /**
     * Constructs a new <code>JSATranslateGestureDetector</code> with the specified
     * input listener. The listener is the receiver of input events.
     * @param listener the non-null listener
     */
    public JSATranslateGestureDetector(JSATranslateGestureDetector.OnTranslateGestureListener listener)
    {
        // Null is not checked here; a null listener fails on the first touch event.
        this.mListener = listener;
    }

    
    /* Public Methods */
    
    /** 
     * Returns the X start position of the current translation gesture, useful when
     * implementing event callback methods.
     */
    public float getStartX()
    {
    	return mFirstTouchX;
    }

    /** 
     * Returns the Y start position of the current translation gesture, useful when
     * implementing event callback methods.
     */
    public float getStartY()
    {
    	return mFirstTouchY;
    }

    /** 
     * Returns the X displacement of the current translation gesture, useful when
     * implementing event callback methods.
     */
    public float getDisplacementX()
    {
    	return mDisplacementX;
    }

    /** 
     * Returns the Y displacement of the current translation gesture, useful when
     * implementing event callback methods.
     */
    public float getDisplacementY()
    {
    	return mDisplacementY;
    }

    /**
     * Cancels the translate gesture.
     */
    public void cancel()
    {
    	mActivePointerId = INVALID_POINTER_ID;
    }

    /**
     * Returns true if a translate gesture is in progress.
     */
    public boolean isInProgress()
    {
    	return mActivePointerId != INVALID_POINTER_ID;
    }
    
    /**
     * Consumes the specified touch event, and updates internal state as appropriate. Any invalid touch
     * events are ignored.
     * @param event the touch event to consume
     * @return always true
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;

        // begin gesture on down, or on move when no gesture is in progress
        if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && mActivePointerId == INVALID_POINTER_ID))
        {
        	// initial touch
            mFirstTouchX = event.getX();
            mFirstTouchY = event.getY();
            mDisplacementX = 0;
            mDisplacementY = 0;
            // The start point is the first touch, and displacement is always measured from it, not
            // from the previous event.
            mActivePointerId = event.getPointerId(0);
            mListener.onTranslateBegin(this);
        }

        // gesture already in progress
        else if (action == MotionEvent.ACTION_MOVE)
        {
        	// compute displacement
        	final int pointerIndex = event.findPointerIndex(mActivePointerId);
        	mDisplacementX = event.getX(pointerIndex) - mFirstTouchX;
        	mDisplacementY = event.getY(pointerIndex) - mFirstTouchY;
        	mListener.onTranslate(this);
        }

        // clean up if gesture ends
        else if (action == MotionEvent.ACTION_UP)
        {
            // Ending a gesture in progress here calls onTranslateEnd, so listeners see begin,
            // translate and end events.
            if (isInProgress()) mListener.onTranslateEnd(this);
            mActivePointerId = INVALID_POINTER_ID;
        }
        else if (action == MotionEvent.ACTION_CANCEL)
        {
            if (isInProgress()) mListener.onTranslateEnd(this);
            mActivePointerId = INVALID_POINTER_ID;
        }
        else if (action == MotionEvent.ACTION_POINTER_UP)
        {
            // track only active pointer
            final int pointerIndex = (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
            final int pointerId = event.getPointerId(pointerIndex);
            if (pointerId == mActivePointerId)
            {
            	// reset anchor, and allow another pointer to set the gesture
                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                mFirstTouchX = event.getX(newPointerIndex);
                mFirstTouchY = event.getY(newPointerIndex);
                mActivePointerId = event.getPointerId(newPointerIndex);
            }
        }

        // always consume event
        return true;
    }

    /**
     * The <code>OnTranslateGestureListener</code> interface is implemented by classes
     * that wish to get translate gesture events as they occur.
     */
    public interface OnTranslateGestureListener
    {
        public void onTranslateBegin(JSATranslateGestureDetector detector);
        public void onTranslate(JSATranslateGestureDetector detector);
        public void onTranslateEnd(JSATranslateGestureDetector detector);
    }

    /**
     * A convenience class to extend when you only want to a subset of the input methods.
     */
    public static class SimpleOnTranslateGestureListener implements JSATranslateGestureDetector.OnTranslateGestureListener
    {
        public void onTranslateBegin(JSATranslateGestureDetector detector) { }
        public void onTranslate(JSATranslateGestureDetector detector) { }
        public void onTranslateEnd(JSATranslateGestureDetector detector) { }
    }
}
