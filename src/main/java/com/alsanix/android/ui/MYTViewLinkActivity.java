/*
 * Shows a single link inside an embedded fragment, optionally styled in the tour colours.
 * startActivity passes the link and a colour flag as extras; onCreate reads them, and the fragment
 * fetches them through getLink and getUseTourColors. With no link the activity reports an error
 * and finishes before its layout is set, so mFragment stays null. The Back key first steps back
 * through the fragment's own history and only then falls through to the normal behaviour.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.viewlink.MYTViewLinkFragment;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;

import nz.co.meldavia.android.util.JSALogUtil;

public class MYTViewLinkActivity extends MYTAbstractActivity implements MYTViewLinkFragment.FragmentListener {

	private static final String LINK_EXTRA = "link_extra";
	private static final String USE_TOUR_COLORS_EXTRA = "use_tour_colors_extra";
	
	private MYTViewLinkFragment mFragment;

	private String mLink;
	private boolean mUseTourColors;
    
	public static Intent startActivity(Activity activity, String link, boolean useTourColors) {
        Intent intent = new Intent(activity, MYTViewLinkActivity.class);
        intent.putExtra(LINK_EXTRA, link);
        intent.putExtra(USE_TOUR_COLORS_EXTRA, useTourColors);
        // A plain start with no result expected; the intent is returned to the caller after
        // launching.
        activity.startActivity(intent);

        return intent;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get Extras
		mLink = getIntent().getStringExtra(LINK_EXTRA);
		mUseTourColors = getIntent().getBooleanExtra(USE_TOUR_COLORS_EXTRA, false);
		
		// A null or empty link is reported through MYTRaygunUtil with the link value as a tag,
		// then the activity closes without inflating its layout.
		if (TextUtils.isEmpty(mLink)) {
			// This activity cannot start without a link		
			IllegalStateException ex = new IllegalStateException("Cannot start MYTViewLinkActivity without a link");
			ArrayList<String> tags = new ArrayList<String>();
	        tags.add("link: " + mLink);
	        MYTRaygunUtil.sendException(ex, tags);
			
			this.finish();
		} else {
			setContentView(R.layout.viewlink_activity);
			
			 // Fragment
	        mFragment = (MYTViewLinkFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
		}
		
	}
    
    @Override
	protected void onResume() {
		super.onResume();
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();
		
		
	}
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Any key press first ends an open action mode.
    	if (mActionModeCallback != null) mActionModeCallback.finish();
    	
		boolean handled = false;
        switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	// mFragment is null when onCreate finished early, so this check lets Back fall
	        	// through to the default then.
	        	if (mFragment != null && mFragment.canGoBack()) {
	        		mFragment.goBack();
	        		handled = true;
	        	}
	    }
        
        if (!handled) {
            // If it wasn't the Back key or there's no web page history, bubble up to the default
            // system behavior (probably exit the activity)
            return super.onKeyDown(keyCode, event);
        } else {
        	return handled;
        }
	}
    
    // Fragment callbacks 
	@Override
	@NonNull
	public String getLink() {
		// Non-empty whenever the fragment exists, because the fragment's layout is only set after
		// the link passes the emptiness check.
		return mLink;
	}
	
	@Override
	public boolean getUseTourColors() {
		return mUseTourColors;
	}

	@Override
	public void onClosePressed() {
		if (mActionModeCallback != null) mActionModeCallback.finish();
        this.finish();
	}
	
	@Override
	protected void recolorActionBar() {
		// Without the flag the base class keeps its own colouring.
		if (mUseTourColors) {
			recolorActionBar(MYTApplication.getApplicationModel().getTourColorPalette(false));
		} else {
			super.recolorActionBar();
		}
	}

	@Override
	protected void recolorActionBarText() {
		if (mUseTourColors) {
			recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPalette(false));
		} else {
			super.recolorActionBarText();
		}
	}

}
