package nz.co.meldavia.android.animation.interpolator;

import android.view.animation.Interpolator;

/**
 * an interpolator that stays at 0 until the input reaches the delay, after which the wrapped
 * interpolator is applied over the remaining range
 */
public class JSADelayedInterpolator implements Interpolator {
    
    protected float mDelayUntil;
    protected Interpolator mInterpolator;
    
    public JSADelayedInterpolator(final Interpolator interpolator, final float delayUntil) {
        
        if (interpolator == null) {
            throw new IllegalArgumentException("interpolator cannot be null");
        }
        
        mInterpolator = interpolator;
        // Negative delays are clamped to 0, so the wrapped interpolator then sees the input
        // unchanged.
        mDelayUntil = Math.max(0f, delayUntil);
    }

    @Override
    public float getInterpolation(final float input) {
        // Input below the delay maps to 0, the rest is rescaled to 0..1, e.g. delay 0.25 and input
        // 0.625 gives 0.5. A delay of 1 or more leaves only inputs at or above 1, which divide by
        // zero or a negative.
        return (input < mDelayUntil) ? 0.0f : mInterpolator.getInterpolation((input - mDelayUntil)/(1.0f-mDelayUntil));
    }

}
