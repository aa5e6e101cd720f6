package com.alsanix.android.ui.share;

import android.view.View;

/**
 * Click listener that shares the fragment's currently selected share item.
 */
class ShareClickListener implements View.OnClickListener {
    private final MYTShareFragment fragment;
    ShareClickListener(MYTShareFragment fragment){
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v){
        // The id is read at click time, not at construction, so a share item changed after the
        // listener was attached is the one shared.
        this.fragment.shareContent(this.fragment.mShareItem.mId);
    }
}
