/*
 * Saves a single geofence with ORMLite's createOrUpdate. When the instance job succeeds, it
 * announces the change through the application model event and an EVENT_GEOFENCE_UPDATED
 * broadcast. The static execute only saves and turns any exception into a false result. The list
 * job can therefore reuse it without sending events for each item.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Inserts or update a geofence in the database.
 */
public class MYTInsertOrUpdateGeofenceDbJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

	// Extras
    public static final String EXTRA_GEOFENCE = "EXTRA_GEOFENCE";

	public static Bundle buildBundle(MYTDbGeoFence geoFence) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(EXTRA_GEOFENCE, geoFence);
		return bundle;
	}

	@Override
	public Boolean execute(Context context, Bundle params, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {

		// Without the geofence extra the job stops with an exception instead of saving nothing.
		if (params == null || !params.containsKey(EXTRA_GEOFENCE)) {
			throw new IllegalArgumentException("No bundle");
		}
		
		MYTDbGeoFence geofence = params.getParcelable(EXTRA_GEOFENCE);
		
		Boolean returnStatus = execute(geofence);
		// The event and broadcast go out only after a confirmed single-row save; a false result
		// skips both.
		if (returnStatus) {
			// Dispatch event
			MYTApplication.getApplicationModel().dispatchGeofenceUpdatedEvent(geofence.getUniqueId());

			// Send broadcast
			JSABroadcastSender.sendBroadcast(context, "EVENT_GEOFENCE_UPDATED");
		}
		
		return returnStatus;
	}
	
	public static Boolean execute(@NonNull MYTDbGeoFence geoFence) {
		
		Boolean returnStatus = false;
		
		try {
			Dao<MYTDbGeoFence, Integer> geoFenceDao = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
			
			Dao.CreateOrUpdateStatus status = geoFenceDao.createOrUpdate(geoFence);
			if (MYTApplication.isDebugging()) {
				Log.d("tag", "geofence created: " + status.isCreated() + " updated: " + status.isUpdated());
			}
			// Success means exactly one row changed, whether by insert or update; zero rows, or an
			// exception caught below, leaves the result false.
			if (status.getNumLinesChanged() == 1) {
				returnStatus = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			MYTRaygunUtil.sendException(e);
		}
		
		return returnStatus;
	}
	
	
	@Override
	public Boolean handleException(Context context, Bundle params, Exception e, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
		MYTRaygunUtil.sendException(e);
		
		return false;
	}
}
