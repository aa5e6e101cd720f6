/*
 * Loads a single geofence by primary key. buildBundle stores the id under EXTRA_GEOFENCE_ID. The
 * framework-facing execute requires that key to be present and passes the id to the static
 * execute. The static execute looks it up with queryForId and returns null when no row matches or
 * the lookup fails.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Return a geofence from the db based on the given id.
 */
public class MYTGetGeofenceDbJob extends JSABackgroundJob.SimpleBackgroundJob<MYTDbGeoFence> {

        //constants
        public final static String EXTRA_GEOFENCE_ID = "EXTRA_GEOFENCE_ID";


    /** Returns a new bundle required for the execute() method. */
    public static Bundle buildBundle(Integer geofenceId){
        Bundle extras = new Bundle();
        // putInt unboxes geofenceId, so a null argument throws a NullPointerException here.
        extras.putInt(EXTRA_GEOFENCE_ID, geofenceId);
        return extras;
    }


    /** Return a geofence from the db based on the given id. */
    @Override
    public MYTDbGeoFence execute(Context context, Bundle extras, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        //get the geofence id
        if(extras == null || !extras.containsKey(EXTRA_GEOFENCE_ID)){
            // The key must be present, because getInt would otherwise return 0 for an absent key
            // without any error.
            throw new IllegalArgumentException("No bundle");
        }
        int geofenceId = extras.getInt(EXTRA_GEOFENCE_ID);

        return execute(context, geofenceId);
    }

    public static MYTDbGeoFence execute(Context context, Integer geofenceId) throws Exception {
        MYTDbGeoFence matchingGeoFence = null;
        Dao<MYTDbGeoFence, Integer> geofencesTable = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
        try {
            // queryForId gives null when no row has this id; that case is logged below but not
            // treated as an error.
            matchingGeoFence = geofencesTable.queryForId(geofenceId);

            if (matchingGeoFence == null) {
                Log.e("MYT", "no geofence found for id: "+geofenceId);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // The SQLException is reported here and null is returned, so the job does not rethrow
            // it.
            MYTRaygunUtil.sendException(e);
        }
        return matchingGeoFence;
    }

    @Override
    public MYTDbGeoFence handleException(Context context, Bundle data, Exception exception, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
        // Reports the exception and returns null, the same result as a missing geofence.
        MYTRaygunUtil.sendException(exception);
        return null;
    }
}
