package com.alsanix.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.alsanix.android.ServiceRunner;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.ui.MYTGeoFenceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's geofences are monitored once loaded, and a position inside one posts its alert; a
 * tour's location service shows its own notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTGeofenceIntentServiceTest {

    private final Context mContext = MYTApplication.getContext();

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        new MYTLoadConfigJob().execute(mContext, MYTLoadConfigJob.buildBundle(false), null, null);
    }

    @Test
    public void aPositionInsideAnAppGeofencePostsItsAlert() throws Exception {
        assertEquals(1, ServiceRunner.runStarted(MYTLocalJobUtil.StartMonitoringGeofencesIntentService.class));

        Location townSquare = new Location(LocationManager.GPS_PROVIDER);
        townSquare.setLatitude(-41.2890);
        townSquare.setLongitude(174.7760);
        townSquare.setAccuracy(5);
        townSquare.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(townSquare);
        assertEquals(1, ServiceRunner.runStarted(MYTGeofenceIntentService.class));
        NotificationManager notifications = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int i = 0; i < 500 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Welcome to the town square.", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MYTGeoFenceActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theLocationServicePostsItsNotification() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        MYTLocationService.start(mContext, MYTApplication.getApplicationModel().getTour(201));
        Intent start;
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(MYTLocationService.class.getName()));

        MYTLocationService service = Robolectric.buildService(MYTLocationService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Old Town Walk is running", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
