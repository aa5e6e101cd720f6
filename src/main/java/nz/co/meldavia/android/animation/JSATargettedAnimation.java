/*
 * Pairs an Android Animation with the View it should run on, so controllers can hand back lists of
 * these pairs and receive them in callbacks.
 */
package nz.co.meldavia.android.animation;

import android.view.View;
import android.view.animation.Animation;

/**
 * Combines an animation with its target view.
 */
public class JSATargettedAnimation {
	private Animation mAnimation;
	private View mTarget;
	
	public JSATargettedAnimation(Animation a, View v) {
		setAnimation(a);
		setTarget(v);
	}
	
	public Animation getAnimation() {
		return mAnimation;
	}
	
	public View getTarget() {
		return mTarget;
	}
	
	public void setAnimation(Animation a) {
		mAnimation = a;
	}
	
	public void setTarget(View v) {
		mTarget = v;
	}
}
