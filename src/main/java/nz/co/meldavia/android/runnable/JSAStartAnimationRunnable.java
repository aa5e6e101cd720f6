/*
 * Defers starting an animation on a view until the runnable runs, for example after it is posted
 * to a Handler.
 */
package nz.co.meldavia.android.runnable;

import android.view.View;
import android.view.animation.Animation;

public class JSAStartAnimationRunnable implements Runnable {
    private View mView;
    private Animation mAnimation;

    public JSAStartAnimationRunnable(View view, Animation animation) {
        mView = view;
        mAnimation = animation;
    }

    @Override
    public void run() {
        mView.startAnimation(mAnimation);
    }
}
