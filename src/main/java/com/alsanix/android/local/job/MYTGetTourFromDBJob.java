/*
 * Loads one tour by its version group id. buildBundle stores the id under EXTRA_ID. execute
 * queries rows with that version_group_id, selecting only that column, takes the first row and
 * refreshes it to load its remaining fields. A missing tour is reported as an exception and yields
 * null. When debugging is on, the error and the elapsed time are also logged.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Fetches a MYTTour from the DB
 */
public class MYTGetTourFromDBJob extends JSABackgroundJob.SimpleBackgroundJob<MYTTour> {
	
	public static final String EXTRA_ID = "EXTRA_ID";
	
	@Override
	public MYTTour execute(Context context, Bundle data, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {
		// Start time for the elapsed-time log written when debugging is on.
		long startTime = System.currentTimeMillis();
		
		//extract parameters
		int id = data.getInt(EXTRA_ID);
		
		Dao<MYTTour, Integer> dao = MYTApplication.getDbHelper().getTable(MYTTour.class);
		// No ordering is set, so if several rows share this id, the database decides which comes
		// first.
		List<MYTTour> result = dao.queryBuilder().selectColumns("version_group_id").where().eq("version_group_id", id).query(); //only the id column is selected; the tour is refreshed below
		MYTTour tour;
		if (JSAArrayUtil.isEmpty(result)) {
			String error = "Error loading tour from db - id: " + id;
			if (MYTApplication.isDebugging()) {
				JSALogUtil.e(error);
			}
			// A missing tour is reported but not thrown, so the caller receives null.
			MYTRaygunUtil.sendException(new Exception(error));
			tour = null;
		} else {
			tour = result.get(0);
			
			// The refresh fills in the fields that the one-column query left empty.
			dao.refresh(tour);
			
			if (MYTApplication.isDebugging()) {
				JSALogUtil.currentMethod("Job finished :" + (System.currentTimeMillis() - startTime));
			}
		}
		return tour;
	}
	
	@Override
	public MYTTour handleException(Context context, Bundle data, Exception exception, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
		if (MYTApplication.isDebugging()) {
			JSALogUtil.e("Error loading tour from db", exception);
		}
		// Reports every failure and returns null; the log line above is written only when
		// debugging is on.
		MYTRaygunUtil.sendException(exception);
		return null;
	}
	
	public static Bundle buildBundle(int versionGroupId) {
		Bundle data = new Bundle();
		data.putInt(EXTRA_ID, versionGroupId);
		return data;
	}
}
