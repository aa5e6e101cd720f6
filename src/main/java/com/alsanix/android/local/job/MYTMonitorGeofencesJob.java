package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * An {@link nz.co.meldavia.android.background.JSABackgroundJob.SimpleBackgroundJob} to replace the monitored geofences
 * with the global geofences and, if enabled, those of the current tour.
 */
public class MYTMonitorGeofencesJob
        extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    public static final String TAG = MYTMonitorGeofencesJob.class.getSimpleName();

    @Override
    public Boolean execute(Context c, Bundle params, Handler resultHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        return execute();
    }

    /**
     * Returns false if there are no geofences to monitor, otherwise true.
     */
    private static Boolean execute() {
        GoogleApiClient client = MYTApplication.getApplication().getGoogleApiClient();
        // Waits at most two seconds for the Play services connection; on failure nothing is
        // removed or added and the job still reports true.
        ConnectionResult result = client.blockingConnect(2, TimeUnit.SECONDS);
        // Existing geofences are removed before the new set is built, so when the list turns out
        // empty nothing remains monitored.
        if (result.isSuccess()) {
            // First remove all Geo-fences
            MYTGeoFenceUtil.removeAllGeoFences();

            // Then generate the correct GeoFences for the system
            List<MYTGeoFence> geoFences = new ArrayList<>();

            // Get the global Geofences
            List<? extends MYTGeoFence> globalGeofences = MYTGetGeofencesDbJob.execute();
            geoFences.addAll(globalGeofences);

            // Get the Current Tour Geofences, if enabled
            Boolean currentTourGeofencesEnabled = MYTApplication.getApplicationModel().getCurrentTourGeofencesEnabled();
            boolean useTourStopGeofences;
            // A per-tour setting, when present, overrides the global setting; only a null tour
            // value falls back to the global one.
            if (currentTourGeofencesEnabled != null) {
                // Tour takes preference
                useTourStopGeofences = currentTourGeofencesEnabled;
            } else {
                // Otherwise get the global setting
                useTourStopGeofences = MYTApplication.getApplicationModel().getGlobalTourGeofencesEnabled();
            }

            if (useTourStopGeofences) {
                List<MYTGeoFence> tourStopGeofences = MYTApplication.getApplicationModel().getCurrentTourGeofences();
                geoFences.addAll(tourStopGeofences);
            }

            // Then add them to the Google Geo-fence API
            if (!JSAArrayUtil.isEmpty(geoFences)) {
               MYTGeoFenceUtil.addGeoFences(geoFences);
            } else {
                // There are no geofences to monitor
                return false;
            }
        }

        // Disconnect the client
        client.disconnect();
        return true;
    }

    /**
     * Any exception reports false, the same result as having no geofences to monitor.
     */
    @Override
    public Boolean handleException(Context context, Bundle params, Exception e, Handler resultHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(e);
        return false;
    }

}
