/*
 * Drives each child directly each frame, composing only children whose window or fill applies now,
 * then folds the children's started and ended flags into its own and reports changes to the stored
 * listener.
 */
package nz.co.meldavia.android.animation.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.Transformation;

import java.util.List;

/**
 * An extension to AnimationSet that composes only the child animations that are currently
 * playing or filling, and tracks its own started and ended state for the listener.
 */
public class JSAAnimationSet extends AnimationSet {
	/**
	 * Scratch transformation reused for every child; cleared before each so values never carry
	 * over.
	 */
	private final Transformation temp = new Transformation();
    protected AnimationListener mListener;
    private boolean mStarted;
    private boolean mEnded;
	
	public JSAAnimationSet(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public JSAAnimationSet(boolean shareInterpolator) {
		super(shareInterpolator);
	}
	
	/**
	 * Kept here because the overridden getTransformation invokes the listener itself.
	 */
	@Override
	public void setAnimationListener(AnimationListener listener) {
	    super.setAnimationListener(listener);
	    mListener = listener;
	}
	
	@Override
	public boolean hasStarted() {
	    return mStarted;
	}
	
	@Override
	public boolean hasEnded() {
	    return mEnded;
	}
	
	@Override
	public boolean getTransformation(long currentTime, Transformation t) {
		List<Animation> animations = getAnimations();
		int count = animations.size();
		boolean more = false;
		boolean started = false;
		boolean ended = true;

		t.clear();
		
		for (int i = count - 1; i >= 0; i--) {
			Animation a = animations.get(i);

			long startTime = a.getStartTime();
			// A start time of -1 means the child has not started yet, so its offset is counted
			// from now.
			if (startTime == -1) {
				startTime = currentTime;
			}

			startTime += a.getStartOffset();
			long endTime = startTime + a.getDuration();
			// Example: offset 500, duration 500, start 0 gives window 500 to 1000; at time 200 the
			// child composes only if it fills before.
			boolean wantMore = (currentTime < startTime && a.getFillBefore()) ||
							   (currentTime >= startTime && currentTime <= endTime) ||
							   (currentTime > endTime && a.getFillAfter());

			temp.clear();
			
			more = a.getTransformation(currentTime, temp) || more;
			
			if (wantMore) {
				t.compose(temp);
			}

			started = a.hasStarted() || started;
			ended = a.hasEnded() && ended;
		}

		if (started && !mStarted) {
		    if (mListener != null) {
		        mListener.onAnimationStart(this);
		    }
		    mStarted = true;
		}

		// Fires on every change of the aggregate, either way.
		if (ended != mEnded) {
		    if (mListener != null) {
		        mListener.onAnimationEnd(this);
		    }
		    mEnded = ended;
		}
		
		return more;
	}
}
