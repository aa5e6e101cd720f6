package nz.co.meldavia.android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;

import java.util.List;

import nz.co.meldavia.android.R;
import nz.co.meldavia.android.animation.JSAAnimationController;
import nz.co.meldavia.android.animation.JSATargettedAnimation;
import nz.co.meldavia.android.animation.controller.JSAFlipAnimationController;
import nz.co.meldavia.android.animation.controller.JSAFlipZoomAnimationController;

/**
 * A ViewAnimator-like class that animates a single child of multiple added 
 * children. If the end of the additional children is reached, animation will cycle to 
 * the first child. 
 */
public class JSAAnimatingFrameLayout extends FrameLayout {
	protected JSAAnimationController.Builder mAnimationControllerBuilder = new JSAFlipZoomAnimationController.Builder();

	protected boolean mCurrentlyAnimating;
	
	protected AnimatingFrameListener mAnimatingFrameListener;
	
	protected List<JSATargettedAnimation> mCurrentTargettedAnimations;
	protected JSATargettedAnimation mCurrentLongestRunningAnimation;
	
	protected int mCurrentIndex;
	
	public JSAAnimatingFrameLayout(Context context) {
		super(context);
	}

	public JSAAnimatingFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initialiseAttributes(attrs);
	}

	public JSAAnimatingFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		initialiseAttributes(attrs);
	}
	
	protected void initialiseAttributes(AttributeSet attrs) {
		TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.JSAAnimatingFrameLayout);
		
		// -1 means the attribute is absent; that and any value other than 0 or 1 keep the
		// flip-zoom default.
		int animatorIndex = array.getInt(R.styleable.JSAAnimatingFrameLayout_jsaController, -1);
		
		if (animatorIndex == 0) {
			mAnimationControllerBuilder = new JSAFlipAnimationController.Builder();
		} else if (animatorIndex == 1) {
			mAnimationControllerBuilder = new JSAFlipZoomAnimationController.Builder();
		}

		// The TypedArray is recycled after reading, so it is never reused.
		array.recycle();
	}
	
	 @Override
	 public void addView(View child, int index, ViewGroup.LayoutParams params) {
		 super.addView(child, index, params);
		 
		 // Every add resets the view so only the current child stays visible.
		 onViewAdded();
	 }
	 
	 @Override
	protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params,
			boolean preventRequestLayout) {
		boolean changed = super.addViewInLayout(child, index, params, preventRequestLayout);
		
		onViewAdded();
		
		return changed;
	}
	
	protected void onViewAdded() {
		resetView();
	}

	@Override
	public void removeView(View view) {
		super.removeView(view);
		
		onViewRemoved();
	}
	
	@Override
	public void removeViewAt(int index) {
		super.removeViewAt(index);
		
		onViewRemoved();
	}

	@Override
	public void removeViewInLayout(View view) {
		super.removeViewInLayout(view);
		
		onViewRemoved();
	}

	@Override
	public void removeAllViewsInLayout() {
		super.removeAllViewsInLayout();
		
		onViewRemoved();
	}

	@Override
	public void removeViewsInLayout(int start, int count) {
		super.removeViewsInLayout(start, count);
		
		onViewRemoved();
	}

	@Override
	public void removeViews(int start, int count) {
		super.removeViews(start, count);
		
		onViewRemoved();
	}
	
	/**
	 * Every removal runs a reset, which also brings the current index back within the child count.
	 */
	protected void onViewRemoved() {
		resetView();
	}
	
	/**
	 * @return The AnimationControllerBuilder that this Layout will use to get
	 * AnimationController instances. 
	 */
	public JSAAnimationController.Builder getAnimationControllerBuilder() {
		return mAnimationControllerBuilder;
	}

	/**
	 * Sets the {@link JSAAnimationController.Builder} to use when generating an 
	 * {@link JSAAnimationController} instance.
	 * @param animationControllerBuilder The AnimationController.Builder to use. 
	 */
	public void setAnimationControllerBuilder(
			JSAAnimationController.Builder animationControllerBuilder) {
		mAnimationControllerBuilder = animationControllerBuilder;
	}

	/**
	 * @return The AnimatingFrameListener that is attached to this Frame Layout. 
	 */
	public AnimatingFrameListener getAnimatingFrameListener() {
		return mAnimatingFrameListener;
	}

	/** Sets the AnimatingFrameListener to listen for this Frame Layout's Animation 
	 * Events.
	 * @param animationListener The AnimationListener to use.
	 */
	public void setAnimatingFrameListener(AnimatingFrameListener animationListener) {
		mAnimatingFrameListener = animationListener;
	}
	
	/** @return The current index being displayed. */
	public int getIndex() {
		return mCurrentIndex;
	}

	/** Sets the index being displayed, without animating. Indices that are 
	 * not lower than the number of children are ignored.
	 * 
	 * @param index The index to display. 
	 * 
	 * @throws IllegalArgumentException if the index is below 0
	 */
	public void setIndex(int index) {
		if (index < 0) {
			throw new IllegalArgumentException();
		} 
		
		// An equal index or one past the last child is ignored silently. Only a negative index
		// throws.
		if (mCurrentIndex != index && index < getChildCount()) {
			animateToUncheckedIndex(index, false);
		}
	}
	
	/** @return True if the Frame Layout is currently in the middle of an animation. */
	public boolean isAnimating() {
		return mCurrentlyAnimating;
	}

	/**
	 * <p>Animates to the next view, wrapping to the beginning if the last 
	 * index has been reached. Will do nothing if there is only 1 or no
	 * child views. <p>
	 */
	public void animateToNext() {
		if(getChildCount() >= 2) {
			// Wraps from the last child to the first, e.g. with 3 children index 2 goes to 0.
			int index = (mCurrentIndex + 1) % getChildCount();
			animateToIndex(index);
		}
	}
	
	/**
	 * Animates to the View given, or does nothing if the view 
	 * given has not been added.
	 * 
	 * @param view The view to cycle to.
	 */
	public void animateToChild(View view) {
		for(int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) == view) {
				animateToIndex(i);
				break;
			}
		}
	}
	
	/**
	 * <p>Animates to the view at the given index.</p>
	 * 
	 * <p>Does nothing if the index is the same as the current index, or is 
	 * lower then 0 or larger than the number of child views. </p>
	 * 
	 * @param index The view index to transition to.
	 */
	public void animateToIndex(int index) {
		if (index != mCurrentIndex && index >= 0 && index < getChildCount()) {
			animateToUncheckedIndex(index, true);
		}
	}

	
	/**
	 * <p>Animates to the current Animation Index with the current Animation Type.</p>
	 */
	public void animateInPlace() {
		// No range or equality checks, so this replays a transition from the current view to
		// itself.
		animateToUncheckedIndex(mCurrentIndex, true);
	}
	
	/**
	 * Animates to the given index, with no checks on whether it should 
	 * currently occur. Animates immediately and plays out the animations provided.
	 * 
	 * @param index Index to animate to
	 * @param animate True to play out the animation or false to just move
	 */
	private void animateToUncheckedIndex(int index, boolean animate) {
		JSAAnimationController animatorBuilder = null;
		
		// Controller only needed when showing the next item
		int previousIndex = mCurrentIndex;
		if (animate) {
			animatorBuilder = buildAnimationController(getChildAt(previousIndex),
					getChildAt(index));
		}

		// If we are still animating and either we don't want to animate the next item or
		// we do and interruptions are not allowed
		if (mCurrentlyAnimating && (!animate || !animatorBuilder.allowInterruptions())) {
			// The reset clears the running animations and the listener gets an end event for the
			// interrupted run before the new one starts.
			onInternalAnimationEnd();
			onFrameLayoutAnimationEnd();
		}
		
		mCurrentIndex = index;
		// The previous list is handed to the controller, which may reuse it. A null result or an
		// empty list falls through to an immediate reset below.
		mCurrentTargettedAnimations = animate ? animatorBuilder.getAnimations(mCurrentTargettedAnimations) : null;
		
		if(!animate || mCurrentTargettedAnimations == null || mCurrentTargettedAnimations.size() == 0) {
			// Nothing to animate, so show the new index straight away
			resetView();
		} else {
			// Set before the listener is told and the animations start, so isAnimating is already
			// true inside onAnimationStart callbacks.
			mCurrentlyAnimating = true;
			mCurrentLongestRunningAnimation = null;
			
			onFrameLayoutAnimationStart();
	
			for(JSATargettedAnimation targettedAnimation : mCurrentTargettedAnimations) {
				targettedAnimation.getAnimation().setAnimationListener(
						new InternalAnimationListener(animatorBuilder, targettedAnimation));
	
				targettedAnimation.getTarget().startAnimation(targettedAnimation.getAnimation());
				
				// Set if this animation is the longest animation we have seen so far. 
				long currentDuration = (mCurrentLongestRunningAnimation == null) ? -1: mCurrentLongestRunningAnimation.getAnimation().getDuration(); 
				boolean animationDurationLongest = targettedAnimation.getAnimation().getDuration() >= currentDuration;
				if (animationDurationLongest) {
					mCurrentLongestRunningAnimation = targettedAnimation;
				}
			}
		}
	}
	
	/**
	 * Resets the view to the current not animating state. The View 
	 * being animated to is shown normally, and all other Views are 
	 * made INVISIBLE.
	 */
	protected void resetView() {
		// Keeps the index in range after children are removed, e.g. index 4 with 3 children
		// becomes 1. With no children the index is 0.
		mCurrentIndex = getChildCount() > 0 ? mCurrentIndex % getChildCount() : 0;

		// Clearing runs before the list is nulled, so interrupted targets stop at once rather than
		// finishing on their own.
		if(mCurrentTargettedAnimations != null) {
			for(JSATargettedAnimation animation : mCurrentTargettedAnimations) {
				animation.getTarget().clearAnimation();
			}
		}
		
		// Reset animating status
		mCurrentlyAnimating = false;
		mCurrentTargettedAnimations = null;
		mCurrentLongestRunningAnimation = null;
		
		// Show the current view and hide all others
		for(int i = 0; i < getChildCount(); i++) {
			if (i == mCurrentIndex) {
				showChild(i);
			} else {
				hideChild(i);
			}
		}
    }

	/** 
	 * Shows the child at the given index.
	 * 
	 * @param index The index to make VISIBLE. 
	 */
	protected void showChild(int index) {
		getChildAt(index).setVisibility(View.VISIBLE);
	};

	/**
	 * Hides the child at the given index 
	 * 
	 * @param index The index to make INVISIBLE
	 */
	protected void hideChild(int index) {
		getChildAt(index).setVisibility(View.INVISIBLE);
	};
	
	/**
	 * Generates an {@link JSAAnimationController} for the two given Views.
	 * 
	 * @param fromView The View being animated from.
	 * @param toView The View being animated to. 
	 * 
	 * @return The AnimationController for the 2 objects, or null if no builder is set.
	 */
	public JSAAnimationController buildAnimationController(View fromView, View toView) {
		// Returns null when no builder is set; animated transitions dereference the result.
		return (mAnimationControllerBuilder == null) ? null : mAnimationControllerBuilder.build(fromView, toView);
	}
	
	/**
	 * Called when a Frame Layout animation Begins, before the individual animations are started.
	 */
	protected void onFrameLayoutAnimationStart() {
		if (mAnimatingFrameListener != null) {
			mAnimatingFrameListener.onAnimationStart(this);
		}
	}
	
	/**
	 * Called when the Frame Layout animation has ended or is cut short. 
	 * The views are reset and all animations are cleared. 
	 */
	protected void onInternalAnimationEnd() {
		resetView();
	}
	
	/**
	 * Called when a Frame Layout animation ends, i.e. the last 
	 * sub-animation has been completed.
	 */
	protected void onFrameLayoutAnimationEnd() {
		if (mAnimatingFrameListener != null) {
			mAnimatingFrameListener.onAnimationEnd(this);
		}
	}
	
	/**
	 * Interface to listen to a whole Animation Frame Layout event.
	 */
	public interface AnimatingFrameListener {
		/** Called when a new index is requested and the animation is about to take place */
		public void onAnimationStart(JSAAnimatingFrameLayout animatingFrame);
		
		/** Called once the animation has finished
		 * and a new transition can be made */
		public void onAnimationEnd(JSAAnimatingFrameLayout animatingFrame);
	}
	
	/**
	 * Internal Animation Listener
	 */
	protected class InternalAnimationListener implements Animation.AnimationListener {
		protected JSAAnimationController mController;
		protected JSATargettedAnimation mAnimation;
		
		public InternalAnimationListener(JSAAnimationController controller, JSATargettedAnimation animation) {
			mController = controller;
			mAnimation = animation;
		}
		
		@Override
		public void onAnimationStart(Animation animation) {
			mController.onAnimationStart(mAnimation, mCurrentTargettedAnimations);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Every animation forwards its end to the controller before the whole transition may
			// finish.
			mController.onAnimationEnd(mAnimation, mCurrentTargettedAnimations);

			// Check if all animations have finished
			boolean animationDurationLongest = mAnimation == mCurrentLongestRunningAnimation;
			if (animationDurationLongest) {
				onInternalAnimationEnd();
				onFrameLayoutAnimationEnd();
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			mController.onAnimationRepeat(mAnimation, mCurrentTargettedAnimations);
		}
	}
}
