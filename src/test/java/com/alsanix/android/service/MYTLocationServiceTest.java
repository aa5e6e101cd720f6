/*
 * Loads the configuration, asks MYTLocationService.start to start the service for tour 201, then
 * builds and starts the service from the recorded intent with Robolectric, because the recorded
 * start alone does not run it, and reads the notification it posted in the foreground.
 */
package com.alsanix.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A tour's location service runs in the foreground with its own notification.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTLocationServiceTest {

    @Test
    public void theLocationServicePostsItsNotification() throws Exception {
        Context context = MYTApplication.getContext();
        TestSetup.loadConfig();
        shadowOf(Looper.getMainLooper()).idle();
        MYTLocationService.start(context, MYTApplication.getApplicationModel().getTour(201));
        Intent start;
        // Starts recorded before this one are popped and passed over until the intent for
        // MYTLocationService comes up.
        do {
            start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!start.getComponent().getClassName().equals(MYTLocationService.class.getName()));

        MYTLocationService service = Robolectric.buildService(MYTLocationService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification's title carries the tour's name.
        assertEquals("Old Town Walk is running", notification.extras.getString(Notification.EXTRA_TITLE));
    }
}
