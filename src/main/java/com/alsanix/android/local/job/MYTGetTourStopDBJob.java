/*
 * Loads one tour stop by its version group id. Callers build the params with buildBundle, and
 * execute queries the tour stop table and returns the first match with all its fields loaded. When
 * no row matches, it reports the problem and returns null. handleException reports any thrown
 * exception and also returns null, so callers get null in both failure cases.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Gets a {@link MYTTourStop} from the database.
 */
public class MYTGetTourStopDBJob extends JSABackgroundJob.SimpleBackgroundJob<MYTTourStop> {

	public static final String EXTRA_ID = "EXTRA_ID";
		
	@Override
	public MYTTourStop execute(Context context, Bundle params, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {
		// A missing key reads as 0, which is then looked up like any other id.
		int id = params.getInt(EXTRA_ID);
		Dao<MYTTourStop, Integer> tourStopDao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
		// Only the version_group_id column is selected here; the refresh below then loads the rest
		// of the first match's fields.
		List<MYTTourStop> tourStops = tourStopDao.queryBuilder().selectColumns("version_group_id").where().eq("version_group_id", id).query();
		MYTTourStop tourStop;
		if (JSAArrayUtil.isEmpty(tourStops)) {
			String message = "Error loading tour stop from db - id: " + id;
			
			if (MYTApplication.isDebugging()) {
				JSALogUtil.e(message);
			}
			MYTRaygunUtil.sendException(new Exception(message));
			tourStop = null;
		}
		else {
			// When several rows share the version group id, the first one returned is used.
			tourStop = tourStops.get(0);
			tourStopDao.refresh(tourStop);
		}
		return tourStop;
	}
	
	@Override
	public MYTTourStop handleException(Context context, Bundle params, Exception e, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.e("Error loading tour stop from db", e);
		}
		MYTRaygunUtil.sendException(e);
		return null;
	}

	public static Bundle buildBundle(int id) {
		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_ID, id);
		return bundle;
	}
}
