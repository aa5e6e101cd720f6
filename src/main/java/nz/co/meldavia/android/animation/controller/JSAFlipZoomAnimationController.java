package nz.co.meldavia.android.animation.controller;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;
import nz.co.meldavia.android.animation.animation.JSAAnimationSet;
import nz.co.meldavia.android.animation.animation.JSAFlip3d;
import nz.co.meldavia.android.util.JSAMapUtil;

/**
 * Implements a flip animation controller that merges a zoom animation for added style points.
 * When utilising the animator in place, the user can choose whether to toggle the direction on
 * each animation, or always flip right.
 */
public class JSAFlipZoomAnimationController implements JSAAnimationController {
	/** The default duration for the animation. */
	protected static final long DEFAULT_DURATION = 1000;
	
	/** The default amount to scale down the view to, from 0f to 1f. */
	protected static final float DEFAULT_ZOOM_DOWN_TO_LEVEL = 0.75f;
	
	/** The default amount of overlap from 0 to 1 between the zoom and the flip. 1 is full overlap. */
	protected static final double DEFAULT_ZOOM_FLIP_OVERLAP = 0.75f;
	 
	/** Builds a FlipZoomAnimationController with default settings. */
	public static class Builder implements JSAAnimationController.Builder {
		@Override
		public JSAAnimationController build(View... views) {
			return new JSAFlipZoomAnimationController(views);
		}
	}
	
	/** Builds a FlipZoomAnimationController with some custom settings. */
	public static class DetailedBuilder implements JSAAnimationController.Builder {
		protected long mDuration = DEFAULT_DURATION;
		protected float mZoomDownToLevel = DEFAULT_ZOOM_DOWN_TO_LEVEL;
		protected double mZoomFlipOverlap = DEFAULT_ZOOM_FLIP_OVERLAP;
		protected boolean mToggleInPlaceDirection;
		
		public DetailedBuilder(long duration) {
			mDuration = duration;
		}
		
		public DetailedBuilder(long duration, float zoomDownToLevel, double zoomFlipOverlap) {
			mDuration = duration;
			mZoomDownToLevel = zoomDownToLevel;
			mZoomFlipOverlap = zoomFlipOverlap;
		}
		
		public DetailedBuilder(long duration, float zoomDownToLevel, double zoomFlipOverlap, boolean toggleInPlaceDirection) {
			mDuration = duration;
			mZoomDownToLevel = zoomDownToLevel;
			mZoomFlipOverlap = zoomFlipOverlap;
			mToggleInPlaceDirection = toggleInPlaceDirection;
		}
		
		@Override
		public JSAAnimationController build(View... views) {
			JSAFlipZoomAnimationController controller = new JSAFlipZoomAnimationController(views);
			controller.mDuration = mDuration;
			controller.mZoomDownToLevel = mZoomDownToLevel;
			controller.mZoomFlipOverlap = mZoomFlipOverlap;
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
	
	/** The scale to zoom the view down to. 1 is full size. */
	protected float mZoomDownToLevel = DEFAULT_ZOOM_DOWN_TO_LEVEL;
	
	/**
	 * The amount of overlap from 0 to 1 between the zoom and the flip. 1 is full overlap.
	 * Each of the four component animations lasts:
	 * 
	 * componentDuration	= (fullDuration / 4) + (mZoomFlipOverlap * (fullDuration / 4))<br />
	 * 
	 * and within each half the later component starts at:
	 * 
	 * flipStartOffset	= (fullDuration / 4) * (1 - mZoomFlipOverlap)
	 */
	protected double mZoomFlipOverlap = DEFAULT_ZOOM_FLIP_OVERLAP;
	
	/** If true the in-place animation alternates its direction each time. Otherwise it always flips right. */
	protected boolean mToggleInPlaceDirection;
	
	/** Initialises the animation controller using just two views. */
	public JSAFlipZoomAnimationController(View... views) {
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
			
			// Calculate the duration for each of the four component animations. See mZoomFlipOverlap for details.
			long componentDuration = (mDuration / 4) + (long) (mZoomFlipOverlap * (mDuration/4));
			
			// Calculate the start offset for the individual flips.
			long flipStartOffset = (long) ((mDuration / 4) * (1 - mZoomFlipOverlap)); 
			
			// Detach (zoom out and flip away).
			View target = mFirstView;
			AnimationSet set = new AnimationSet(true);
			set.setInterpolator(new AccelerateInterpolator());
			// Adding the set to the list before filling it is fine because it is the same object.
			animations.add(new JSATargettedAnimation(set, target));
			
			Animation zoom = new ScaleAnimation(1.0f, mZoomDownToLevel, 1.0f, mZoomDownToLevel, target.getWidth()/2, target.getHeight()/2);
			zoom.setDuration(componentDuration);
			set.addAnimation(zoom);

			JSAFlip3d flip = new JSAFlip3d(0, right ? -90 : 90, target.getWidth() / 2, target.getHeight() / 2);
			flip.setDuration(componentDuration);
			flip.setStartOffset(flipStartOffset);
			set.addAnimation(flip);
			

			// Attach (flip in and zoom back to full size).
			target = mSecondView;
			set = new AnimationSet(true);
			set.setInterpolator(new DecelerateInterpolator());
			// The whole attach set waits for half the duration, so it begins as the detach half
			// completes.
			set.setStartOffset(mDuration / 2); // Start halfway through the entire animation.
			animations.add(new JSATargettedAnimation(set, target));
			
			flip = new JSAFlip3d(right ? 90 : -90, 0, target.getWidth() / 2, target.getHeight() / 2);
			flip.setDuration(componentDuration);
			set.addAnimation(flip);
			
			zoom = new ScaleAnimation(mZoomDownToLevel, 1.0f, mZoomDownToLevel, 1.0f, target.getWidth()/2, target.getHeight()/2);
			zoom.setDuration(componentDuration);
			zoom.setStartOffset(flipStartOffset);
			set.addAnimation(zoom);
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
		boolean lastRight = mLastInPlaceAnimationMap.containsKey(viewHash) ? mLastInPlaceAnimationMap.get(viewHash) : false;
		boolean right = true; // Go right by default.
		if (mToggleInPlaceDirection) { // But modify behaviour based on last input.
			if (!lastRight) {
				right = true;
			} else {
				right = false;
			}
		}
		// This key is the same identity hash as viewHash.
		mLastInPlaceAnimationMap.put(System.identityHashCode(mFirstView), right);
		
		// Calculate the duration for each of the four component animations. See mZoomFlipOverlap for details.
		long componentDuration = (mDuration / 4) + (long) (mZoomFlipOverlap * (mDuration/4));
		
		// Calculate the start offset for the individual flips.
		long flipStartOffset = (long) ((mDuration / 4) * (1 - mZoomFlipOverlap)); 
		
		// Set up flashy effect by flipping back and forth.
		AnimationSet set = new JSAAnimationSet(false);
		// Fill-before is off so the attach components do not apply their starting angle and scale
		// before their offsets.
		set.setFillBefore(false);
		
		// Detach (zoom out and flip away)
		View target = mFirstView;
		Animation zoom = new ScaleAnimation(1.0f, mZoomDownToLevel, 1.0f, mZoomDownToLevel, target.getWidth()/2, target.getHeight()/2);
		zoom.setInterpolator(new AccelerateInterpolator());
		zoom.setDuration(componentDuration);
		// Fill-after holds the view at the reduced scale until the attach zoom takes over.
		zoom.setFillAfter(true);
		set.addAnimation(zoom);
		
		JSAFlip3d flip = new JSAFlip3d(0, right ? -90 : 90, target.getWidth() / 2, target.getHeight() / 2);
		flip.setInterpolator(new AccelerateInterpolator());
		flip.setDuration(componentDuration);
		flip.setStartOffset(flipStartOffset);
		set.addAnimation(flip);
		
		// Attach
		flip = new JSAFlip3d(right ? 90 : -90, 0, target.getWidth() / 2, target.getHeight() / 2);
		flip.setInterpolator(new DecelerateInterpolator());
		flip.setDuration(componentDuration);
		flip.setStartOffset(mDuration / 2);
		set.addAnimation(flip);
		
		zoom = new ScaleAnimation(mZoomDownToLevel, 1.0f, mZoomDownToLevel, 1.0f, target.getWidth()/2, target.getHeight()/2);
		zoom.setInterpolator(new DecelerateInterpolator());
		zoom.setDuration(componentDuration);
		// The attach zoom starts after the attach flip by the same offset used in the detach half.
		// With 1000 ms and overlap 0.75, it starts at 562 ms.
		zoom.setStartOffset(mDuration / 2 + flipStartOffset);
		zoom.setFillAfter(true);
		set.addAnimation(zoom);

		// Index 0 is the detach zoom. Once the first component duration passes, its fill-after is
		// dropped and the attach zoom fills before, so the reduced scale is held by only one zoom
		// at a time.
		FunctionalAnimation functionalAnimation = new FunctionalAnimation(set.getAnimations().get(0), zoom);
		functionalAnimation.setDuration(componentDuration);
		set.addAnimation(functionalAnimation);
		
		animations.add(new JSATargettedAnimation(set, target));
		
		return animations;
	}
	
	/** @return Whether to flip right. Based on the views' child indices in their parents. */
	protected boolean flipRight() {
		boolean flipRight = false;
		if (mFirstView.getParent() instanceof ViewGroup && mSecondView.getParent() instanceof ViewGroup) {
			ViewGroup firstParent = (ViewGroup) mFirstView.getParent();
			ViewGroup secondParent = (ViewGroup) mSecondView.getParent();
			flipRight = firstParent.indexOfChild(mFirstView) < secondParent.indexOfChild(mSecondView);
		}
		 
		return flipRight;
	}
	
	@Override
	public void onAnimationStart(JSATargettedAnimation ta, List<JSATargettedAnimation> animations) {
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
	
	/**
	 * Transforms nothing itself; once it completes, it stops the first animation filling after
	 * and makes the second animation fill before.
	 */
	public static class FunctionalAnimation extends Animation {
		/**
		 * These are the two animations whose fill flags are switched once this animation
		 * completes.
		 */
		protected Animation mAnimation1, mAnimation2;
		
		public FunctionalAnimation(Animation a1, Animation a2) {
			mAnimation1 = a1;
			mAnimation2 = a2;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// This compares for exact equality with 1.0, so the switch happens only on a frame
			// where the interpolated time reaches exactly 1.
			if (interpolatedTime == 1.0) {
				mAnimation1.setFillAfter(false);
				mAnimation2.setFillBefore(true);
			}
		}
	} 
}
