/*
 * Fused-location job whose onLocationRetrieved does nothing; only the location handed to
 * onTerminate is used, logged when debugging and then stored in the application model as the
 * user's location.
 */
package com.alsanix.android.server.job;

import android.location.Location;

import com.alsanix.android.core.MYTApplication;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.playservices.android.background.job.JSAGetUserFuseLocationJob;

public class MYTGetUserLocationJob extends JSAGetUserFuseLocationJob {

    @Override
    protected void onLocationRetrieved(Location location) {

    }

    @Override
    protected void onTerminate(Location location) {

        if( MYTApplication.isDebugging() ){
            JSALogUtil.currentMethod(location);
        }

        // Set the location of the user
        MYTApplication.getApplicationModel().setUserLocation(location);

    }


}
