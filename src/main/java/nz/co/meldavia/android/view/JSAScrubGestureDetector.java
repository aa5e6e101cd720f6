package nz.co.meldavia.android.view;

import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSAGeometryUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSAMathUtil;

/**
 * The <code>JSAScrubGestureDetector</code> detects scrub (back and forth) gestures using the standard
 * Android MotionEvent system. This class is designed to best support one finger scrub
 * gestures, and its behavior is undefined when multiple fingers are on the screen.
 */
public class JSAScrubGestureDetector
{
	/**
	 * Number of recent move samples kept. Gesture analysis needs at least this many, and the
	 * constructor enforces at least 2.
	 */
	protected static final int DEFAULT_SNAPSHOT_COUNT = 5;
	/**
	 * Maximum angle difference, in degrees, between the recent direction and the direction to the
	 * middle sample for a turn to set a new anchor.
	 */
	protected static final double DEFAULT_TURN_ANGLE = 30.0;
	/**
	 * Maximum perpendicular distance, in pixels, from the line between the last two anchors before
	 * the gesture is ended.
	 */
	protected static final double DEFAULT_CANCEL_DISTANCE = 50.0;
	
	
	/* MotionEvent Constants */
	
	protected static final int ACTION_POINTER_INDEX_MASK  = 0x0000ff00, ACTION_POINTER_INDEX_SHIFT = 8;
	protected static final int INVALID_POINTER_ID = -1;


    /* Members */
    
    protected JSAScrubGestureDetector.OnScrubGestureListener mListener;
    protected int mActivePointerId = INVALID_POINTER_ID;

    /**
     * Sliding window of (point, vector from previous point) pairs, never longer than
     * mSnapshotCount.
     */
    protected List<JSATuple<JSAGeometryUtil.Point, JSAGeometryUtil.Vector>> mPointVectorQueue;
    protected JSAGeometryUtil.Point mLastAnchor;
    /**
     * The anchor before mLastAnchor. Together the two define the line the scrub is expected to
     * follow back and forth.
     */
    protected JSAGeometryUtil.Point mNextExpectedAnchor;
    protected double mTotalLapDistance;
    protected int mCurrentLap;
    
    // configuration
    protected int mSnapshotCount = DEFAULT_SNAPSHOT_COUNT;
    protected double mTurnAngleDegrees = DEFAULT_TURN_ANGLE;
    protected double mCancelDistance = DEFAULT_CANCEL_DISTANCE;
    /**
     * When true, a move with no active pointer starts a gesture, so touches that began before the
     * detector was attached still count.
     */
    protected boolean mStartOnMove = true;
    

    /* Constructors */
    
    /**
     * Constructs a new <code>JSAScrubGestureDetector</code> with the specified
     * input listener. The listener is the receiver of input events.
     * @param listener the non-null listener
     * @throws IllegalArgumentException if the argument is inappropriate
     */
    public JSAScrubGestureDetector(JSAScrubGestureDetector.OnScrubGestureListener listener)
    {
    	if (listener == null) throw new IllegalArgumentException();
        this.mListener = listener;
    }

    /**
     * Constructs a new <code>JSAScrubGestureDetector</code> with the specified
     * input listener. The listener is the receiver of input events.
     * @param listener the non-null listener
     * @param snapshotCount the snapshot count to use, at least 2
     * @throws IllegalArgumentException if the argument is inappropriate
     */
    public JSAScrubGestureDetector(JSAScrubGestureDetector.OnScrubGestureListener listener, int snapshotCount)
    {
    	if (listener == null || snapshotCount < 2) throw new IllegalArgumentException();
        this.mListener = listener;
        this.mSnapshotCount = snapshotCount;
    }

    
    /* Public Methods */
    
    /**
     * Cancels the scrub gesture.
     */
    public void cancel()
    {
    	// Only the pointer is cleared here; the queue and lap state stay until the next begin or
    	// end, and onScrubEnd is not called.
    	mActivePointerId = INVALID_POINTER_ID;
    }

    /**
     * Returns true if a scrub gesture is in progress.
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

        // transition to scrub state?
        if (action == MotionEvent.ACTION_DOWN || (action == MotionEvent.ACTION_MOVE && mActivePointerId == INVALID_POINTER_ID && mStartOnMove))
        {
        	// initial touch
            mPointVectorQueue = new LinkedList<JSATuple<JSAGeometryUtil.Point, JSAGeometryUtil.Vector>>();
            // The gesture always starts tracking pointer index 0, even when it started from a move
            // event.
            mActivePointerId = event.getPointerId(0);
            mLastAnchor = new JSAGeometryUtil.Point(event.getX(), event.getY());
            mNextExpectedAnchor = null;
            mTotalLapDistance = 0;
            mCurrentLap = 0;
            mListener.onScrubBegin(this, 0);
        }

        // only track movement if scrub gesture in progress
        else if (action == MotionEvent.ACTION_MOVE && mActivePointerId != INVALID_POINTER_ID)
        {
            // find pointer to work with
            final int pointerIndex = (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
            final int pointerId = event.getPointerId(pointerIndex);

            // only track active pointer
            if (pointerId == mActivePointerId)
            {
                // capture current coordinates as a value object and integrate into distance
        		JSAGeometryUtil.Point c = mPointVectorQueue.size() != 0 ? mPointVectorQueue.get(mPointVectorQueue.size() - 1).getA() : mLastAnchor;
        		JSAGeometryUtil.Point p = new JSAGeometryUtil.Point(event.getX(pointerIndex), event.getY(pointerIndex));
        		JSAGeometryUtil.Vector vector = new JSAGeometryUtil.Vector(new JSAGeometryUtil.Point(c), new JSAGeometryUtil.Point(p));
                mPointVectorQueue.add(new JSATuple<JSAGeometryUtil.Point, JSAGeometryUtil.Vector>(p, vector));
                // The oldest sample is dropped once the queue exceeds mSnapshotCount, e.g. the
                // sixth sample with the default of 5.
                if (mPointVectorQueue.size() > mSnapshotCount) mPointVectorQueue.remove(0);
                
                // compute intervals if enough points were obtained
                updateGesture();
            }
        }

        // clean up if gesture ends
        else if (action == MotionEvent.ACTION_UP)
        {
            // UP and CANCEL both end the gesture and call onScrubEnd, unlike the translate
            // detector.
            JSALogUtil.v("action ended with action up", JSAScrubGestureDetector.class);
            endGesture();
        }
        else if (action == MotionEvent.ACTION_CANCEL)
        {
            JSALogUtil.v("action ended with action cancel", JSAScrubGestureDetector.class);
            endGesture();
        }
        else if (action == MotionEvent.ACTION_POINTER_UP)
        {
            // find pointer to work with
            final int pointerIndex = (event.getAction() & ACTION_POINTER_INDEX_MASK) >> ACTION_POINTER_INDEX_SHIFT;
            final int pointerId = event.getPointerId(pointerIndex);

            // only track active pointer
            if (pointerId == mActivePointerId)
            {
                // switch to the remaining pointer and restart the snapshot queue
                final int newIndex = pointerIndex == 0 ? 1 : 0;
                // The queue is reset so the jump to the other finger's position does not count as
                // movement.
                mPointVectorQueue = new LinkedList<JSATuple<JSAGeometryUtil.Point, JSAGeometryUtil.Vector>>();
                mActivePointerId = event.getPointerId(newIndex);
                mLastAnchor = new JSAGeometryUtil.Point(event.getX(newIndex), event.getY(newIndex));
            }
        }

        // always consume event
        return true;
    }


    /* Protected Methods */
    
    /**
     * Updates the current scrub gesture.
     */
    protected void updateGesture()
    {
    	// compute gesture statistics
    	if (mPointVectorQueue.size() >= mSnapshotCount)
    	{
    		// calculate summed vector & middle point
    		JSAGeometryUtil.Vector averageVector = new JSAGeometryUtil.Vector();
    		for (JSATuple<JSAGeometryUtil.Point, JSAGeometryUtil.Vector> entry : mPointVectorQueue)
    		{
    			// Summing the per-sample vectors gives the net displacement across the window;
    			// only its direction is used.
    			averageVector.add(entry.getB());
    		}
    		// The middle sample, e.g. index 2 of 5, is the candidate for the next anchor.
    		JSAGeometryUtil.Point averagePoint = mPointVectorQueue.get(mPointVectorQueue.size() / 2).getA();
    		JSAGeometryUtil.Point currentPoint = mPointVectorQueue.get(mPointVectorQueue.size() - 1).getA();
    		
    		// check if expected anchor of next segment is exceeded
    		if (mNextExpectedAnchor != null && JSAGeometryUtil.perpendicularDistance(currentPoint, mLastAnchor, mNextExpectedAnchor) > mCancelDistance)
    		{
	    		double distance = JSAGeometryUtil.perpendicularDistance(currentPoint, mLastAnchor, mNextExpectedAnchor);
	            JSALogUtil.v("action ended from perpendicular distance: " + distance, JSAScrubGestureDetector.class);
	            endGesture();
    		}
    		else
    		{
    			// compute current segment distance
    			double distance = JSAGeometryUtil.distance(mLastAnchor, currentPoint);
                mListener.onScrubDistanceChanged(this, mCurrentLap, distance, mTotalLapDistance + distance);
    			
    			// compute turn angle
    			double toAverageAngle = JSAGeometryUtil.angleToPoint(averagePoint.x, averagePoint.y, mLastAnchor.x, mLastAnchor.y);
    			double averageAngle = JSAGeometryUtil.angleToPoint(averageVector.x, averageVector.y);
    			// The angle difference is wrapped, so directions on either side of the
    			// angle wrap-around compare as close together.
    			double angleDifference = Math.abs(toAverageAngle - averageAngle) % (2 * Math.PI);
    			if (angleDifference > Math.PI) angleDifference = 2 * Math.PI - angleDifference;
    			if (JSAMathUtil.toDegrees(angleDifference) > mTurnAngleDegrees)
    			{
    				// ignore anchor point
    			}
    			else
    			{
	                // increment lap distance
	            	mTotalLapDistance += distance;
	    			
	            	// update last expected anchor
	            	mNextExpectedAnchor = mLastAnchor;
	    			
	    			// update last
	            	mLastAnchor = averagePoint;
	    			
	    			// reduce queue
	    			for (int i = 0, count = mPointVectorQueue.size() / 2; i <= count; i++)
	    			{
	    				mPointVectorQueue.remove(0);
	    			}
	    			
	    			// advance to the next lap
	    			mCurrentLap++;
	    			// Despite the parameter name previousLap, the listener receives the lap number
	    			// after it has been incremented.
	    			mListener.onScrub(this, mCurrentLap);
    			}
    		}
    	}
    }

    /**
     * Ends the current scrub gesture.
     */
    protected void endGesture()
    {
        // The pointer is cleared before the callback, so a listener that checks isInProgress sees
        // false.
        mActivePointerId = INVALID_POINTER_ID;
        mListener.onScrubEnd(this, mCurrentLap);
        
        // The state is reset after the callback, so onScrubEnd can still read lap and distance
        // values.
        mPointVectorQueue = null;
        mLastAnchor = null;
        mNextExpectedAnchor = null;
        mTotalLapDistance = 0;
        mCurrentLap = 0;
    }
    
    
    /* Public Methods */
    
    /**
     * Returns the current lap distance.
     */
    public double getLapDistance()
    {
    	// compute last point of queue
		double distance = 0;
        // It returns 0 outside a gesture or before any sample has been queued.
        if (mLastAnchor == null || mPointVectorQueue == null || mPointVectorQueue.size() == 0) distance = 0;
        else
        {
    		JSAGeometryUtil.Point lastPoint = mPointVectorQueue.get(mPointVectorQueue.size() - 1).getA();
    		distance = JSAGeometryUtil.distance(mLastAnchor, lastPoint);
        }
        return distance;
    }

    /**
     * Returns the current total distance.
     */
    public double getTotalLapDistance()
    {
    	return mTotalLapDistance + getLapDistance();
    }
    
    /**
     * Returns the current lap.
     */
    public int getCurrentLap()
    {
    	return mCurrentLap;
    }
    
    /**
     * Returns the angle, in degrees, for creating an anchor point.
     * @return the turn angle
     */
    public double getTurnAngle()
    {
    	return mTurnAngleDegrees;
    }
    
    /**
     * Sets the angle, in degrees, that will cause an anchor point to
     * be created.
     * @param angle the angle, in degrees
     */
    public void setTurnAngle(double angle)
    {
    	mTurnAngleDegrees = angle;
    }
    
    /**
     * Returns the invalid distance that will cancel an in-progress scrub gesture. The
     * distance is relative to the next expected anchor location (a projected anchor
     * point).
     * @return the invalid distance
     */
    public double getCancelDistance()
    {
    	return mCancelDistance;
    }
    
    /**
     * Sets the invalid distance that will cancel an in-progress scrub gesture. The
     * distance is relative to the next expected anchor location (a projected anchor
     * point).
     * @param distance the cancel distance
     */
    public void setCancelDistance(double distance)
    {
    	mCancelDistance = distance;
    }

    /**
     * The <code>OnScrubGestureListener</code> interface is implemented by classes
     * that wish to get scrub gesture events as they occur.
     */
    public interface OnScrubGestureListener
    {
        public void onScrubBegin(JSAScrubGestureDetector detector, int lap);
        public void onScrubDistanceChanged(JSAScrubGestureDetector detector, int lap, double lapDistance, double totalDistance);
        public void onScrub(JSAScrubGestureDetector detector, int previousLap);
        public void onScrubEnd(JSAScrubGestureDetector detector, int lap);
    }

    /**
     * A convenience class to extend when you only want to a subset of the input methods.
     */
    public static class SimpleOnTranslateGestureListener implements JSAScrubGestureDetector.OnScrubGestureListener
    {
        public void onScrubBegin(JSAScrubGestureDetector detector, int lap) { }
        public void onScrubDistanceChanged(JSAScrubGestureDetector detector, int lap, double lapDistance, double totalDistance) { }
        public void onScrub(JSAScrubGestureDetector detector, int previousLap) { }
        public void onScrubEnd(JSAScrubGestureDetector detector, int lap) { }
    }
}
