package nz.co.meldavia.android.animation;

import android.view.View;

import java.util.List;

/**
 * Pairs a set of views with the animations that transition between them, and receives lifecycle
 * callbacks for each targetted animation it returned.
 */
public interface JSAAnimationController {
	/** Builds a JSAAnimationController instance. */
	public interface Builder {
		/**
		 * Each controller defines how many views it reads from this array and what role each one
		 * plays.
		 */
		JSAAnimationController build(View... views);
	}
	
	/**
	 * Returns the (transformed) animations to use for the animation.
	 * @param oldAnimations Those animations that have been interrupted, if any.
	 * @return A set of animations associated with their targets.
	 */
	public List<JSATargettedAnimation> getAnimations(List<JSATargettedAnimation> oldAnimations);
	
	/**
	 * @return True if the animations may be interrupted.
	 */
	boolean allowInterruptions();
    
    /**
     * Called when a given animation is started.
     */
    void onAnimationStart(JSATargettedAnimation ta, List<JSATargettedAnimation> animations);

	/**
	 * Called when a given animation is ended.
	 */
    void onAnimationEnd(JSATargettedAnimation ta, List<JSATargettedAnimation> animations);

	/**
	 * Called when a given animation repeats.
	 */
    void onAnimationRepeat(JSATargettedAnimation ta, List<JSATargettedAnimation> animations);
}
