package nz.co.meldavia.android.animation.controller;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;
import nz.co.meldavia.android.animation.animation.JSAAnimationSet;
import nz.co.meldavia.android.animation.animation.JSAFlip3d;
import nz.co.meldavia.android.animation.interpolator.JSADelayedInterpolator;
import nz.co.meldavia.android.util.JSAMapUtil;

/**
 * With two distinct views it flips the first away and the second in. With the same view twice,
 * that view is flipped out and back in place.
 */
public class JSAFlipAnimationController implements JSAAnimationController {
	/** The default duration for the animation. */
	protected static final long DEFAULT_DURATION = 1000;
	
	/** Builds a FlipAnimationController with default settings. */
	public static class Builder implements JSAAnimationController.Builder {
		@Override
		public JSAAnimationController build(View... views) {
			return new JSAFlipAnimationController(views);
		}
	}
	
	/** Builds a FlipAnimationController with some custom settings. */
	public static final class DetailedBuilder implements JSAAnimationController.Builder {
		protected long mDuration = DEFAULT_DURATION;
		protected boolean mToggleInPlaceDirection;
		
		public DetailedBuilder(long duration) {
			mDuration = duration;
		}
		
		public DetailedBuilder(long duration, boolean toggleInPlaceDirection) {
			mDuration = duration;
			mToggleInPlaceDirection = toggleInPlaceDirection;
		}
		
		@Override
		public JSAAnimationController build(View... views) {
			JSAFlipAnimationController controller = new JSAFlipAnimationController(views);
			controller.mDuration = mDuration;
			controller.mToggleInPlaceDirection = mToggleInPlaceDirection;
			return controller;
		}
	}
	
	/** The views involved in the animations. Effectively these may be called the content and container views. */
	protected View mFirstView, mSecondView;
	
	/** Maps view identity hashes to whether the last in-place flip of that view was to the right. */
	protected static Map<Integer,Boolean> mLastInPlaceAnimationMap;
	
	/** The duration for the animation. */
	protected long mDuration = DEFAULT_DURATION;
	
	/** If true the in-place animation alternates its direction each time. Otherwise it always flips right. */
	protected boolean mToggleInPlaceDirection;
	
	/** Initialises the animation controller using just two views. */
	public JSAFlipAnimationController(View... views) {
		// At least two views are required, otherwise this throws ArrayIndexOutOfBoundsException.
		mFirstView = views[0];
		mSecondView = views[1];
	}
	
	@Override
	public boolean allowInterruptions() {
		return false;
	}
	
	@Override
	public List<JSATargettedAnimation> getAnimations(List<JSATargettedAnimation> oldAnimations) {
		List<JSATargettedAnimation> animations = null;
		
		if (mFirstView == mSecondView) { // In place animation, two-part flip.
			animations = getInPlaceAnimations(oldAnimations);
		} else { // Between view sets animation.
			animations = new ArrayList<JSATargettedAnimation>();
	
			// Choose the direction to flip based on the views' positions in their parents.
			boolean right = flipRight();
			
			// Detach.
			View target = mFirstView;
			// The detach flip runs over the first half of the duration, from 0 to ±90 degrees
			// about the view centre. Width and height are read now, so views not yet laid out
			// rotate about (0,0).
			JSAFlip3d flip = new JSAFlip3d(0, right ? -90 : 90, target.getWidth() / 2, target.getHeight() / 2);
			flip.setDuration(mDuration / 2);
			flip.setInterpolator(new AccelerateInterpolator());
			animations.add(new JSATargettedAnimation(flip, target));
			
			// Attach, delayed until the first half is done.
			target = mSecondView;
			flip = new JSAFlip3d(right ? 90 : -90, 0, target.getWidth() / 2, target.getHeight() / 2);
			// This flip is given the full duration, and the delayed interpolator holds it at 90
			// degrees for the first half. With 1000 ms, it turns only from 500 to 1000 ms.
			flip.setDuration(mDuration);
			flip.setInterpolator(new JSADelayedInterpolator(new DecelerateInterpolator(), 0.5f));
			animations.add(new JSATargettedAnimation(flip, target));
		}
		
		return animations;
	}
	
	/**
	 * Used when creating in place animations.
	 * Assumes content and container views to be the same.
	 * @return The set of animations.
	 */
	protected List<JSATargettedAnimation> getInPlaceAnimations(List<JSATargettedAnimation> oldAnimations) {
		List<JSATargettedAnimation> animations = new ArrayList<JSATargettedAnimation>();
		
		// Determine direction.
		int viewHash = System.identityHashCode(mFirstView);
		if (mLastInPlaceAnimationMap == null) {
			mLastInPlaceAnimationMap = new JSAMapUtil.FixedLengthMap<Integer, Boolean>(10);
		}
		// A view with no recorded flip counts as having last flipped left, so the first toggled
		// flip goes right.
		boolean lastRight = mLastInPlaceAnimationMap.containsKey(viewHash) ? mLastInPlaceAnimationMap.get(viewHash) : false;
		boolean right = true; // Go right by default.
		if (mToggleInPlaceDirection) { // But modify behaviour based on last input.
			if (!lastRight) {
				right = true;
			} else {
				right = false;
			}
		}
		mLastInPlaceAnimationMap.put(viewHash, right);
		
		// Set up flashy effect by flipping back and forth.
		AnimationSet set = new JSAAnimationSet(false);
		// Fill-before is off so the attach flip's starting angle of ±90 degrees is not applied
		// before its offset, which would hide the view during the detach half.
		set.setFillBefore(false);
		
		// Detach
		View target = mFirstView;
		JSAFlip3d flip = new JSAFlip3d(0, right ? -90 : 90, target.getWidth() / 2, target.getHeight() / 2);
		flip.setDuration(mDuration / 2);
		flip.setInterpolator(new AccelerateInterpolator());
		set.addAnimation(flip);
		
		// Attach
		flip = new JSAFlip3d(right ? 90 : -90, 0, target.getWidth() / 2, target.getHeight() / 2);
		flip.setDuration(mDuration / 2);
		flip.setInterpolator(new DecelerateInterpolator());
		// The attach flip starts once the detach flip ends. With 1000 ms, detach runs 0 to 500 and
		// attach runs 500 to 1000.
		flip.setStartOffset(mDuration / 2);
		set.addAnimation(flip);
		
		animations.add(new JSATargettedAnimation(set, target));
		
		return animations;
	}
	
	/** @return Whether to flip right. Based on the views' child indices in their parents. */
	protected boolean flipRight() {
		boolean flipRight = false;
		if (mFirstView.getParent() instanceof ViewGroup && mSecondView.getParent() instanceof ViewGroup) {
			ViewGroup firstParent = (ViewGroup) mFirstView.getParent();
			ViewGroup secondParent = (ViewGroup) mSecondView.getParent();
			// If the first view sits before the second in its parent, the flip goes right. Without
			// ViewGroup parents it flips left.
			flipRight = firstParent.indexOfChild(mFirstView) < secondParent.indexOfChild(mSecondView);
		}
		 
		return flipRight;
	}
	
	@Override
	public void onAnimationStart(JSATargettedAnimation ta, List<JSATargettedAnimation> animations) {
		// The first view is shown and the second hidden when the detach animation begins, and the
		// swap happens when it ends.
		if (ta.getTarget() == mFirstView && mFirstView != mSecondView) { // Swap at the start if not in-place animation.
			mSecondView.setVisibility(View.INVISIBLE);
			mFirstView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void onAnimationEnd(JSATargettedAnimation ta, List<JSATargettedAnimation> animations) {
		if (ta.getTarget() == mFirstView && mFirstView != mSecondView) { // Swap at the end if not in-place animation.
			mFirstView.setVisibility(View.INVISIBLE);
			mSecondView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onAnimationRepeat(JSATargettedAnimation ta, List<JSATargettedAnimation> animations) {
		// Do nothing
	}
}
