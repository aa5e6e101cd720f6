/*
 * Turns any click on the view it is attached to into a camera capture request through the
 * fragment's mFragmentListener.
 */
package com.alsanix.android.ui.share;

import android.view.View;

class CameraClickListener implements View.OnClickListener {
    private final MYTShareFragment fragment;
    CameraClickListener(MYTShareFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v){
        this.fragment.mFragmentListener.takeCameraPicture();
    }
}
