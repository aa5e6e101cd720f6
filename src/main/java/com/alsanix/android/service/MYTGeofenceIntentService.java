package com.alsanix.android.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.MYTGeoFenceActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTGeoFenceUtil;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs once per geofence event delivered by Play services location, on the IntentService worker
 * thread.
 */
public class MYTGeofenceIntentService extends IntentService {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    protected static final String TAG = MYTGeofenceIntentService.class.getSimpleName();

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    public MYTGeofenceIntentService() {

        // The worker thread's name.
        super(TAG);
    }

    // -------------------------------------------------------------------------
    // Overrides
    // -------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(final Intent intent) {
        // get geofencing event from intent
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        if (MYTApplication.isDebugging()) {
            // Logged at error level so it shows with the default logcat filter when debugging.
            Log.e(TAG, "MYTGeofenceIntentService.onHandleIntent");
        }

        // if error
        if (geofencingEvent.hasError()) {
            // Error events carry no triggering geofences, so this branch only reports the error.
            final int errorCode = geofencingEvent.getErrorCode();
            final String errorMessage = MYTGeoFenceUtil.getErrorString(errorCode);
            Log.e(TAG, errorMessage);

            // log error in crash report
            final Exception exception = new MYTGeoFenceUtil.MYTGeoFenceException(errorMessage);
            MYTRaygunUtil.sendException(exception);
        }

        else {
            // get geofence transition type
            final int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // if geofence entered (for this app)
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                // get list of geofences that were triggered
                final List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                // store which triggered geofences are for tours
                final List<String> triggeredTourGeofenceRequestIds = new ArrayList<String>();

                // for each triggered geofence
                for (final Geofence geofence : triggeringGeofences) {

                    if (MYTApplication.isDebugging()) {
                        Log.i(TAG, "GeoFence Triggered: " + geofenceTransition + " " + geofence);
                    }

                    // send notification
                    try {
                        // request id is prefixed with "true" for tour geofences and "false" for app geofences, followed by the id
                        final String requestId = geofence.getRequestId();

                        // tour geofence 
                        if (requestId.startsWith("true")) {
                        	
                            // store triggered geofence request id
                            triggeredTourGeofenceRequestIds.add(requestId);

                            // remove "true" from requestId and convert to Integer
                            final Integer tourStopId = Integer.valueOf(requestId.replace("true",
                                    ""));
                            // The lookup and notification finish asynchronously in
                            // GetTourStopTask.onPostExecute.
                            getTourStop(tourStopId);
                        }
                        
                        // app geofence
                        else if (requestId.startsWith("false")) {
                        	
                            // remove "false" from requestId and convert to Integer
                            final Integer geofenceId = Integer.valueOf(requestId.replace("false",
                                    ""));
                            // The lookup and notification finish asynchronously in
                            // GetGeofenceDetailsTask.onPostExecute.
                            getAppGeofence(geofenceId);
                        }
                        
                        // error
                        else {
                            // The id is appended without a separator.
                            final String errorMessage = "Geofence error: invalid request id"
                                    + requestId;
                            Log.e(TAG, errorMessage);

                            // log error in crash report
                            final Exception exception = new MYTGeoFenceUtil.MYTGeoFenceException(errorMessage);
                            MYTRaygunUtil.sendException(exception);
                        }
                    }
                    catch (NumberFormatException e) {
                        e.printStackTrace();
                        // A bad id skips only this geofence; the rest of the loop carries on.
                        MYTRaygunUtil.sendException(e);
                    }
                }

                // if there are any tour geofence request ids to remove
                if (!triggeredTourGeofenceRequestIds.isEmpty()) {
                    // get API client from application class
                    final MYTApplication app = MYTApplication.getApplication();
                    // The shared client is connected and disconnected here, so another user of it
                    // may find it disconnected.
                    final GoogleApiClient apiClient = app.getGoogleApiClient();

                    // connect synchronously, waiting up to 2 seconds
                    final ConnectionResult connectionResult = apiClient.blockingConnect(2L, TimeUnit.SECONDS);

                    // if connected
                    if (connectionResult.isSuccess()) {
                        // remove geofence from geofence monitor
                        MYTGeoFenceUtil.removeGeoFences(triggeredTourGeofenceRequestIds);
                    }

                    // disconnect from API client
                    apiClient.disconnect();
                }
            }

            // error with transition type
            else {
                // Only ENTER is expected, so any other transition is reported as an error.
                final String errorMessage = "Geofence transition error: invalid transition type "
                        + geofenceTransition;
                Log.e(TAG, errorMessage);

                // log error in crash report
                final Exception exception = new MYTGeoFenceUtil.MYTGeoFenceException(errorMessage);
                MYTRaygunUtil.sendException(exception);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------

    // send notification to user from intent of geofence
    private void sendNotification(@NonNull final MYTGeoFence geofence, @NonNull final Intent intent) {
        // The geofence's unique id is the request code, so each geofence keeps its own
        // PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras.
        final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), geofence.getUniqueId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the Notification that is presented to the user.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // set title for notification
        final String title = geofence.isTourGeofence() ? String.format(getString(R.string.you_have_reached_s), "") : geofence.getTitle();
        builder.setSmallIcon(R.drawable.ic_notification_geofence)
                .setContentTitle(title)
                .setContentText(geofence.getNotificationText())
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(geofence.getNotificationText()));

        // If Lollipop and in the foreground and displayed in Heads-up, so add vibration to kick it off
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && MYTApplication.isAppInForeground()) {
            // High priority plus a vibrate pattern makes heads-up display possible; an empty
            // pattern means no actual vibration.
            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setVibrate(new long[0]);
        }

        // automatically cancel the notification when user clicks on it
        builder.setAutoCancel(true);

        // get an instance of the Notification manager
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // build notification and issue it
        final int id = geofence.getUniqueId();
        // Reusing the geofence's unique id replaces an earlier notification for the same geofence
        // instead of stacking.
        mNotificationManager.notify(id, builder.build()); 
    }

    private void getAppGeofence(@NonNull final Integer geofenceId) {

        final GetGeofenceDetailsTask task = new GetGeofenceDetailsTask(geofenceId);

        task.execute();
    }

    private void getTourStop(@NonNull final Integer tourStopId) {

        final GetTourStopTask task = new GetTourStopTask(tourStopId);

        task.execute();
    }

    // -------------------------------------------------------------------------
    // Classes
    // -------------------------------------------------------------------------

    // get tour stop async task
    private class GetTourStopTask extends MYTLocalJobUtil.GetTourStopDBAsyncTask {

        // -------------------------------------------------------------------------
        // Members
        // -------------------------------------------------------------------------

        final private Integer mTourStopId;

        // -------------------------------------------------------------------------
        // Constructors
        // -------------------------------------------------------------------------

        public GetTourStopTask(@NonNull final Integer tourStopId) {

            // Uses the application context, not the service, since the IntentService may be
            // destroyed before the task finishes.
            super(MYTApplication.getContext(), tourStopId);

            mTourStopId = tourStopId;
        }

        // -------------------------------------------------------------------------
        // Overrides
        // -------------------------------------------------------------------------

        @Override
        protected void onPostExecute(final MYTTourStop tourStop) {

            // Runs on the main thread after the IntentService may have stopped; getString and
            // getApplicationContext still go through the service instance.
            super.onPostExecute(tourStop);

            // entry isn't in database
            if (tourStop == null) {
                final String errorMessage = "Tour Stop not found in database for id: " + mTourStopId;

                Log.e(TAG, errorMessage);

                // log error in crash report
                final Exception exception = new MYTGeoFenceUtil.MYTGeoFenceException(errorMessage);
                MYTRaygunUtil.sendException(exception);
            }
            // entry retrieved
            else {
                // send GA tracked event
                final String label = String.format("/app/%s/tour/%s/stop/%s/geofence",
                        getString(R.string.app_id), tourStop.getTourVersionGroupId(), tourStop.getVersionGroupId());
                MYTGoogleAnalyticsUtil.sendEvent("tour_geofence",
                        "geofence_entered",
                        label, 0L);

                // get intent for allowing user to view tour stop
                final Intent intent = MYTTourStopActivity.buildIntentForTourStopNotification(getApplicationContext(), tourStop.getTourVersionGroupId(), mTourStopId);

                // send to user
                sendNotification(tourStop, intent);

                // flag in the model the tour stop was triggered
                MYTApplication.getApplicationModel().addTriggeredTourStopGeofence(tourStop);

                // notify geofence listeners
                for (final MYTTourGeofenceListener listener : MYTApplication.getApplicationModel().getGeofenceListeners()) {
                    // Receives the tour version group id and the stop id that came from the
                    // request id.
                    listener.onGeofenceTriggered(tourStop.getTourVersionGroupId(), mTourStopId);
                }
            }
        }
    }

    // create intent and send notification to user
    private class GetGeofenceDetailsTask extends MYTDatabaseUtil.GetGeofenceAsyncTask {

        // -------------------------------------------------------------------------
        // Members
        // -------------------------------------------------------------------------

        private final Integer mGeofenceId;

        /**
         * The id is kept because onPostExecute gets null when the row is not found.
         */
        public GetGeofenceDetailsTask(@NonNull final Integer geofenceId) {

            super(geofenceId);

            mGeofenceId = geofenceId;
        }

        /**
         * Receives null when no row matches the id.
         */
        @Override
        protected void onPostExecute(@Nullable final MYTDbGeoFence dbGeofence) {

            super.onPostExecute(dbGeofence);

            // entry isn't in database
            if (dbGeofence == null) {
                final String errorMessage = "Geofence not found in database for id: " + mGeofenceId;

                Log.e(TAG, errorMessage);

                // log error in crash report
                final Exception exception = new MYTGeoFenceUtil.MYTGeoFenceException(errorMessage);
                MYTRaygunUtil.sendException(exception);
            }

            else {
                // flag entry as triggered
                dbGeofence.setTriggered(true);

                // build activity intent
                final Intent intent = new Intent(getApplicationContext(), MYTGeoFenceActivity.class);
                // Sets the intent's extras from the row.
                MYTGeoFenceActivity.buildIntent(intent, dbGeofence);

                // send notification
                sendNotification(dbGeofence, intent);

                // update/insert entry
                MYTDatabaseUtil.InsertOrUpdateGeofenceIntentService.startService(dbGeofence);
            }
        }
    }
}
