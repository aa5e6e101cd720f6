/*
 * Registers and removes circular, enter-only geofences through the Play services geofencing API,
 * and starts or stops GPS and network location updates. Every add or remove goes through the
 * GoogleApiClient held by MYTApplication and is skipped with a debug log when that client is not
 * connected; thrown exceptions are printed and sent through MYTRaygunUtil. Adds report to the
 * shared MYTGeoFenceHelper, whose result handler records the added state in the application model.
 * Removals use REMOVE_CALLBACK, which forwards to the same helper with the added flag false.
 * Request IDs are the tour flag's text followed by the unique ID, so the two createRequestId
 * overloads must stay in step for removal by ID to match.
 */
package com.alsanix.android.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.service.MYTGeofenceIntentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTGeoFenceUtil {

    /**
     * Messages returned by getErrorString; MYTGeoFenceHelper compares against
     * GEOFENCES_NOT_AVAILABLE to decide whether a failure is reported.
     */
    public static final String GEOFENCES_NOT_AVAILABLE = "Geofence service is not available now";
    public static final String GEOFENCES_TOO_MANY_GEOFENCES = "Your app has registered too many geofences";
    public static final String GEOFENCES_TOO_MANY_PENDING_INTENTS = "You have provided too many PendingIntents to the addGeofences() call";
    public static final String GEOFENCES_UNKNOWN_ERROR = "Unknown error: the Geofence service is not available now - ";
    /**
     * Throttles for requestLocationUpdates: 1000 * 20 = 20000 ms (20 seconds) between updates and
     * at least 10 metres of movement.
     */
    private static final int MIN_TIME = 1000 * 20;
    private static final int MIN_DISTANCE = 10;

    /**
     * Shared by all three removal methods; it can call the helper's private onResult(status,
     * false) because both are nested in this top-level class.
     */
    private static final ResultCallback<Status> REMOVE_CALLBACK = new ResultCallback<Status>() {
        @Override
        public void onResult(Status status) {
            MYTApplication.getApplication().getGeoFenceHelper().onResult(status, false);
        }
    };

    public static String getErrorString(int errorCode) {
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return GEOFENCES_NOT_AVAILABLE;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return GEOFENCES_TOO_MANY_GEOFENCES;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return GEOFENCES_TOO_MANY_PENDING_INTENTS;
            default:
                // Unmapped codes are appended to the unknown-error prefix, so code 1234 gives that
                // prefix followed by "1234".
                return GEOFENCES_UNKNOWN_ERROR + errorCode;
        }
    }

    public static void addGeoFences(@NonNull List<? extends MYTGeoFence> geofences) {
        MYTGeoFenceHelper helper = MYTApplication.getApplication().getGeoFenceHelper();
        GoogleApiClient googleApliClient = MYTApplication.getApplication().getGoogleApiClient();
        // With a disconnected client nothing is requested and the helper is never called back, so
        // the model's added flag stays as it was.
        if (!googleApliClient.isConnected()) {
            if (MYTApplication.isDebugging()) JSALogUtil.e("addGeoFences - GoogleApiClient not connected");
        }
        else {
            try {
                GeofencingRequest geofencingRequest = getGeofencingRequest(geofences);
                // A null request means no geofences were built, so the API is not called for an
                // empty list.
                if (geofencingRequest != null) {
                    // The helper supplies the PendingIntent and also receives the result, so a
                    // successful add sets the model's added flag to true.
                    LocationServices.GeofencingApi.addGeofences(googleApliClient, geofencingRequest, helper.getGeofencePendingIntent()).setResultCallback(helper);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
            }
        }
    }

    public static void removeAllGeoFences() {
        MYTGeoFenceHelper helper = MYTApplication.getApplication().getGeoFenceHelper();
        GoogleApiClient googleApliClient = MYTApplication.getApplication().getGoogleApiClient();
        if (!googleApliClient.isConnected()) {
            if (MYTApplication.isDebugging()) JSALogUtil.e("removeAllGeoFences - GoogleApiClient not connected");
        }
        else {
            try {
                // Removing by PendingIntent drops every geofence registered with the helper's
                // intent, whatever its request ID.
                LocationServices.GeofencingApi.removeGeofences(googleApliClient, helper.getGeofencePendingIntent()).setResultCallback(REMOVE_CALLBACK);
            }
            catch (Exception e) {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
            }
        }
    }

    public static void removeGeoFence(@NonNull String uniqueId, boolean isTourStop) {
        GoogleApiClient googleApliClient = MYTApplication.getApplication().getGoogleApiClient();
        if (!googleApliClient.isConnected()) {
            if (MYTApplication.isDebugging()) JSALogUtil.e("removeGeoFence - GoogleApiClient not connected");
        }
        else {
            try {
                // The ID is rebuilt the same way as at registration: isTourStop true with ID "12"
                // removes the fence registered as "true12".
                LocationServices.GeofencingApi.removeGeofences(googleApliClient, Collections.singletonList(createRequestId(uniqueId, isTourStop))).setResultCallback(REMOVE_CALLBACK);
            }
            catch (Exception e) {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
            }
        }
    }

    /**
     * Expects IDs already in createRequestId form; they are passed to the API as given.
     */
    public static void removeGeoFences(@NonNull List<String> requestIds) {
        GoogleApiClient googleApliClient = MYTApplication.getApplication().getGoogleApiClient();
        if (!googleApliClient.isConnected()) {
            if (MYTApplication.isDebugging()) JSALogUtil.e("removeGeoFences - GoogleApiClient not connected");
        }
        else {
            try {
                LocationServices.GeofencingApi.removeGeofences(googleApliClient, requestIds).setResultCallback(REMOVE_CALLBACK);
            }
            catch (Exception e) {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
            }
        }
    }

    @Nullable
    private static GeofencingRequest getGeofencingRequest(@NonNull List<? extends MYTGeoFence> geofences) {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes the API raise an enter transition straight away for a device
        // already inside a fence when it is added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);

        ArrayList<Geofence> geofenceList = createGeofences(geofences);
        // When JSAArrayUtil.isEmpty reports the list empty, null is returned and addGeoFences
        // skips the API call.
        if (JSAArrayUtil.isEmpty(geofenceList)) {
            return null;
        }

        builder.addGeofences(geofenceList);
        return builder.build();
    }

    @NonNull
    private static ArrayList<Geofence> createGeofences(@NonNull List<? extends MYTGeoFence> geofences) {
        ArrayList<Geofence> geofenceList = new ArrayList<>();
        for (MYTGeoFence geoFence : geofences) {
            // Each fence takes the model's latitude, longitude and radius, never expires and fires
            // only on entry; intValue drops any fraction of a Double or Float radius, so 25.9
            // becomes 25 metres.
            geofenceList.add(new Geofence.Builder()
                                     .setRequestId(createRequestId(geoFence))
                                     .setCircularRegion(geoFence.getGeofenceLatitude(), geoFence.getGeofenceLongitude(), geoFence.getGeofenceRadius().intValue())
                                     .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                     .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                                     .build());
        }

        if (MYTApplication.isDebugging()) Log.d("MYT", "Geofences being added: " + geofenceList);

        return geofenceList;
    }

    @NonNull
    private static String createRequestId(@NonNull MYTGeoFence geoFence) {
        // Boolean concatenation gives "true" or "false", so a tour fence with ID "7" becomes
        // "true7"; this must match the public overload below.
        return "" + geoFence.isTourGeofence() + geoFence.getUniqueId();
    }

    @NonNull
    public static String createRequestId(@NonNull String uniqueId, boolean isTourStop) {
        return "" + isTourStop + uniqueId;
    }

    public static void startLocationListener() {
        try {
            LocationManager lm = (LocationManager)MYTApplication.getContext().getSystemService(Context.LOCATION_SERVICE);

            // Each provider is requested only if the device lists it, and both share the
            // application's listener, so updates from either arrive in the same place.
            if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, MYTApplication.getLocationListener());
            }
            if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, MYTApplication.getLocationListener());
            }
        }
        catch (SecurityException ex) {
            // Thrown when the app lacks location permission; this is logged but not reported.
            Log.e("MYT", "Missing a required permission", ex);
        }
        catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    public static void stopLocationListener() {
        try {
            LocationManager lm = (LocationManager)MYTApplication.getContext().getSystemService(Context.LOCATION_SERVICE);
            // Removing by listener stops updates from both providers at once.
            lm.removeUpdates(MYTApplication.getLocationListener());
        }
        catch (SecurityException ex) {
            Log.e("MYT", "Missing a required permission", ex);
        }
        catch (Exception e) {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    public static class MYTGeoFenceHelper implements ResultCallback<Status> {

        /**
         * Created on first use and then reused, so adds and removals by PendingIntent refer to the
         * same intent.
         */
        private PendingIntent mGeofencePendingIntent;

        @Override
        public void onResult(Status status) {
            // In this file only addGeoFences registers the helper as its callback, so the public
            // entry point passes true.
            onResult(status, true);
        }

        private void onResult(Status status, boolean geofencesAdded) {
            if (status.isSuccess()) {
                // Removals use a separate callback that passes false for the "added" flag.
                MYTApplication.getApplicationModel().setGeoFencesAdded(geofencesAdded);
                String result = geofencesAdded ? "GeoFences Added" : "GeoFences Removed";
                if (MYTApplication.isDebugging()) Log.e(MYTGeoFenceHelper.class.getSimpleName(), result);
            }
            else {
                // Get the status code for the error and log it using a user-friendly message.
                String errorMessage = getErrorString(status.getStatusCode());
                // Every failure is logged, whether or not it is reported.
                Log.e("MYT", errorMessage);

                // Service-unavailable errors are not reported to Raygun
                if (!errorMessage.equals(GEOFENCES_NOT_AVAILABLE)) {
                    MYTGeoFenceException geoFenceException = new MYTGeoFenceException(errorMessage);
                    MYTRaygunUtil.sendException(geoFenceException);
                }
            }
        }

        /**
         * Gets a PendingIntent to send with the request to add or remove Geofences. Location Services issues
         * the Intent inside this PendingIntent whenever a geofence transition occurs for the current list
         * of geofences.
         *
         * @return A PendingIntent for the IntentService that handles geofence transitions.
         */
        public PendingIntent getGeofencePendingIntent() {

            if (mGeofencePendingIntent == null) {
                Intent intent = new Intent(MYTApplication.getContext(), MYTGeofenceIntentService.class);
                // FLAG_UPDATE_CURRENT gives back the same pending intent when adding
                // and removing geofences.
                mGeofencePendingIntent = PendingIntent.getService(MYTApplication.getContext(), 0, intent,
                                                                  PendingIntent.FLAG_UPDATE_CURRENT);
            }
            return mGeofencePendingIntent;
        }
    }

    /**
     * Carries a geofence failure message so it can be sent through MYTRaygunUtil as an exception.
     */
    public static class MYTGeoFenceException extends Exception {
        private static final long serialVersionUID = -2090226019648708817L;

        public MYTGeoFenceException(String message) {
            super(message);
        }

        @SuppressWarnings({"UnusedDeclaration"})
        public MYTGeoFenceException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }
}
