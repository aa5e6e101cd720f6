/*
 * Keeps location listening running as a foreground service while a tour is active. Callers use the
 * static start with a tour and the static stop. onStartCommand reads the tour back, posts an
 * ongoing notification that opens that tour's stop screen, and starts the listener in
 * MYTGeoFenceUtil. onDestroy stops the listener and takes the service out of the foreground.
 */
package com.alsanix.android.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.alsanix.android.R;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTGeoFenceUtil;

public class MYTLocationService extends Service {
    private static final String EXTRA_TOUR = "EXTRA_TOUR";

    public static void start(@NonNull final Context context, @NonNull final MYTTour tour){
        final Intent i = new Intent(context, MYTLocationService.class);
        // The cast picks the Parcelable overload of putExtra, matching the getParcelableExtra in
        // onStartCommand; a tour that isn't Parcelable throws ClassCastException here.
        i.putExtra(EXTRA_TOUR, (Parcelable) tour);
        context.startService(i);
    }

    /**
     * stopService leads to onDestroy, which is where the listener is actually stopped.
     */
    public static void stop(@NonNull final Context context){
        final Intent i = new Intent(context, MYTLocationService.class);
        context.stopService(i);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId){
        final MYTTour tour = intent.getParcelableExtra(EXTRA_TOUR);
        startLocationListener(tour);
        // Not sticky, so a killed service isn't recreated with a null intent, which the extra
        // lookup above would dereference.
        return Service.START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(final Intent intent){
        return null;
    }

    @Override
    public void onDestroy(){
        stopLocationListener();
    }

    private void startLocationListener(@NonNull final MYTTour tour){

        // link to content activity
        final Intent intent = MYTTourStopActivity.buildIntentForServiceNotification(getApplicationContext(), tour.mVersionGroupID);
        // The tour's version group id is the request code, so each tour gets its own
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of an existing one for that
        // tour.
        final PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), tour.mVersionGroupID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Create the Notification that is presented to the user.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);

        // set text
        final String title = String.format(getString(R.string.location_service_title_s), tour.mName);
        final String content = getString(R.string.location_service_subtitle);
        builder.setSmallIcon(R.drawable.ic_action_geofence_white)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content));

        // Move service to anticipate long running task
        startForeground(-3, builder.build());

        // start Location Services listener
        MYTGeoFenceUtil.startLocationListener();
    }

    /**
     * stopForeground(true) also removes the ongoing notification posted at start.
     */
    private void stopLocationListener(){

        // stop Location Services listener
        MYTGeoFenceUtil.stopLocationListener();

        // remove service from foreground (so it can be killed)
        stopForeground(true);
    }
}
