/*
 * Saves a list of geofences by passing each one to the single-geofence static save, and returns
 * true only when every save succeeded. That static path sends no update events or broadcasts.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Inserts or update a list of geofences in the database.
 */
public class MYTInsertOrUpdateGeofencesDbJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	// Extras
    public static final String EXTRA_GEOFENCES = "EXTRA_GEOFENCES";

	public static Bundle buildBundle(ArrayList<MYTDbGeoFence> geofences) {
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(EXTRA_GEOFENCES, geofences);
		return bundle;
	}

	@Override
	public Boolean execute(Context context, Bundle params, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {

		// A bundle without the list extra is rejected before any geofence is written.
		if (params == null || !params.containsKey(EXTRA_GEOFENCES)) {
			throw new IllegalArgumentException("No bundle");
		}
		
		ArrayList<MYTDbGeoFence> geofences = params.getParcelableArrayList(EXTRA_GEOFENCES);
		
		
		return execute(geofences);
	}
	
	public static Boolean execute(final ArrayList<MYTDbGeoFence> geofences) {

		Boolean returnStatus = true;
		
		for (MYTDbGeoFence geofence : geofences) {
			// The non-short-circuit & keeps saving after a failure; for results true, false, true
			// the return is false, and an empty list returns true.
			returnStatus = returnStatus & MYTInsertOrUpdateGeofenceDbJob.execute(geofence);
		}
		
		return returnStatus;
	}
	
	@Override
	public Boolean handleException(Context context, Bundle params, Exception e, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
		MYTRaygunUtil.sendException(e);
		
		return false;
	}
}
