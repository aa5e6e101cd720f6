/*
 * Shows a tour's stops on a map and hands the chosen stop back to the screen that opened it. The
 * static startActivity packs the tour id, current stop number and the two names into extras and
 * launches for a result; onCreate reads the id and number back, and the map fragment pulls them
 * through its listener getters. When the fragment calls showPosition, the stop's list index goes
 * back as GO_TO_STOP_EXTRA with RESULT_OK and the activity closes. Confirming the question dialog
 * turns online maps on and lets the fragment refresh.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.ui.dialog.MYTSimpleQuestionDialogFragment;
import com.alsanix.android.ui.tourstopmap.MYTTourStopMapFragment;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import java.util.List;

import nz.co.meldavia.android.util.JSALogUtil;

public class MYTTourStopMapActivity extends MYTAbstractActivity implements MYTTourStopMapFragment.FragmentListener, MYTSimpleQuestionDialogFragment.QuestionButtonClickListener {

	private static final String TOURID_EXTRA = "tourid_extra";
    private static final String CURRENT_STOP_EXTRA = "current_stop_extra";
    private static final String TOUR_NAME_EXTRA = "tour_name_extra";
    private static final String STOP_NAME_EXTRA = "stop_name_extra";
    
    public static final String GO_TO_STOP_EXTRA = "go_to_stop_extra";
    
    public static final int SHOW_POINT_ON_MAP_REQUEST_CODE = 1000;
    
    private int mTourId;
    private int mCurrentStopNumber;
    
    private MYTTourStopMapFragment mFragment;

    /**
     * Returns the intent it has already launched; the caller gets the answer in onActivityResult
     * under request code 1000 and reads GO_TO_STOP_EXTRA from the data.
     */
    public static Intent startActivity(Activity activity, int tourId, int currentStopNumber, @NonNull String tourName, @NonNull String currentStopName) {
        Intent intent = new Intent(activity, MYTTourStopMapActivity.class);
        intent.putExtra(TOURID_EXTRA, tourId);
        intent.putExtra(CURRENT_STOP_EXTRA, currentStopNumber);
        intent.putExtra(TOUR_NAME_EXTRA, tourName);
        intent.putExtra(STOP_NAME_EXTRA, currentStopName);
        activity.startActivityForResult(intent, SHOW_POINT_ON_MAP_REQUEST_CODE);

        return intent;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();
		super.onCreate(savedInstanceState);
	
		
		setContentView(R.layout.tourstopmap_activity);
		
		// Init
		mTourId = getIntent().getIntExtra(TOURID_EXTRA, 0);
        // The tour id and stop number both fall back to 0 when the extras are absent.
        mCurrentStopNumber = getIntent().getIntExtra(CURRENT_STOP_EXTRA, 0);
        
        // The screen view is only sent on a fresh start, so a recreation that passes a saved
        // state, such as after rotation, does not count the screen again.
        if (savedInstanceState == null) {
        	sendGAScreen();
        }
        
        // Fragment
        mFragment = (MYTTourStopMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
	}
	
	@Override
	protected void onResume() {
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod();
		super.onResume();
		
		
	}
	
	private void sendGAScreen() {
		String tourTitle = getIntent().getStringExtra(TOUR_NAME_EXTRA);
        String currentStopName = getIntent().getStringExtra(STOP_NAME_EXTRA);
        
		// For tour 12 the path reads /app/<app_id>/tour/12/map [Title|Stop (map)], with both names
		// taken straight from the extras.
		MYTGoogleAnalyticsUtil.sendScreen("/app/" + getString(R.string.app_id) + "/tour/" + mTourId + "/map [" + tourTitle + "|" + currentStopName + " (map)]");
	}

	@Override
	protected void recolorActionBar() {
		recolorActionBar(MYTApplication.getApplicationModel().getTourColorPalette(false));
	}

	@Override
	protected void recolorActionBarText() {
		recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPalette(false));
	}
	
	// Fragment callbacks 
	@Override
	public int getCurrentStopNumber() {
		return mCurrentStopNumber;
	}

	@Override
	public int getTourId() {
		return mTourId;
	}

	@Override
	public void showPosition(List<MYTTourStop> tourStops, int position) {
		if (MYTApplication.isDebugging()) JSALogUtil.currentMethod("Go to stop : position : " + position);
		
		// Loop through the stops to find out which one matches the position
        int stopIndex = 0;
        // Converts the stop's position value into its index in the list: with stop positions 3, 5,
        // 7 and position 5 the loop breaks at index 1. If no stop matches, the index ends equal to
        // the list size.
        for (MYTTourStop tourStop : tourStops) {
            if (tourStop.getPosition() == position) break;
            stopIndex++;
        }
        
        Intent intent = new Intent();
		intent.putExtra(GO_TO_STOP_EXTRA, stopIndex);
		
		setResult(Activity.RESULT_OK, intent);
		this.finish();
	}
	
	// QuestionButtonClickListener callbacks 
	@Override
	public void positiveButtonClicked(int code) {
		// The setting is stored before the fragment is told, so updateMapState already sees online
		// maps on; mFragment comes from the lookup in onCreate.
		MYTApplication.getApplicationModel().setUseMapsOnline(true);
		mFragment.updateMapState(code);
		
	}

}
