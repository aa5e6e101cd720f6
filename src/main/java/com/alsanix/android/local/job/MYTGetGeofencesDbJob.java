/*
 * Reads all geofences from the database into a new list. The static execute catches, prints and
 * reports any exception in the lookup itself and then returns the empty list. Debug-only logging
 * records how many were found.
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

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Return a list of all geofences from the db.
 */
public class MYTGetGeofencesDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbGeoFence>> {

    /**
     * The Bundle is ignored, since no arguments are needed.
     */
    @Override
    public List<MYTDbGeoFence> execute(Context context, Bundle extras, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        return execute();
    }

    /** Return a list of geofences from the db. */
    public static List<MYTDbGeoFence> execute(){
        // A new list is always returned, so callers get an empty list, not null, when queryForAll
        // yields nothing or fails.
        List<MYTDbGeoFence> geofences = new ArrayList<MYTDbGeoFence>();
        Dao<MYTDbGeoFence, Integer> geofencesTable = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
        try {
            List<MYTDbGeoFence> matchingGeoFences = geofencesTable.queryForAll();
            if (JSAArrayUtil.isEmpty(matchingGeoFences)) {
                if(MYTApplication.isDebugging()){
                    Log.d("MYT", "no geofences found");
                }
            }
            else {
                if(MYTApplication.isDebugging()){
                    Log.d("MYT", matchingGeoFences.size() + " geofences found!");
                }
                // Copies the query result into the list created above.
                geofences.addAll(matchingGeoFences);
            }
        } catch (Exception e) {
            // Every Exception is caught here, not just SQLException, so the static execute does
            // not throw from the lookup.
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
        return geofences;
    }

    @Override
    public List<MYTDbGeoFence> handleException(Context context, Bundle data, Exception exception, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
        // Returns an empty list on failure, matching what the static execute yields when its
        // lookup throws.
        MYTRaygunUtil.sendException(exception);
        return new ArrayList<MYTDbGeoFence>();
    }
}
