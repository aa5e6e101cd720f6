/*
 * Robolectric tests that drive the app's geofence features offline, over its packaged content.
 * setUp clears all networks, grants location permissions, loads the config and calls
 * ServiceRunner.resetAppStatics, so both tests start alike. The first test starts fence
 * monitoring, places the device in a fence and runs the geofence service, then follows the posted
 * notification's pending intent into the fence screen. The second opens the fence list from the
 * home menu and opens every row in turn. Results that appear later are polled for with waitFor
 * rather than read at once.
 */
package com.alsanix.android.ui;

import static com.alsanix.android.TestSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.ServiceRunner;
import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.service.MYTGeofenceIntentService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * App geofences: entering one posts a notification that opens its screen, and the list from the
 * home screen opens each.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTGeoFenceActivityTest
{
    private final Context mContext = MYTApplication.getContext();

    @Before
    public void setUp() throws Exception
    {
        // Offline: the packaged content, with its two app geofences.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        TestSetup.loadConfig();
        ServiceRunner.resetAppStatics();
    }

    @Test
    public void enteringAnAppGeofenceNotifiesAndTheNotificationOpensItsScreen() throws Exception
    {
        // Monitoring starts first, then the position is set, then the geofence service runs, so
        // the position is checked against fences already being monitored.
        ServiceRunner.runStarted(MYTLocalJobUtil.StartMonitoringGeofencesIntentService.class);
        // This point lies in the "Town Square" fence, as the assertions below expect.
        TestSetup.simulateLocation(-41.2890, 174.7760);
        ServiceRunner.runStarted(MYTGeofenceIntentService.class);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls until at least one notification has been posted.
        waitFor(() -> !shadowOf(notificationManager).getAllNotifications().isEmpty());

        Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
        assertEquals("Town Square", notification.extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent unwraps the notification's pending intent; building the screen from it
        // shows that the notification opens the fence it names.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        MYTGeoFenceActivity screen = Robolectric.buildActivity(MYTGeoFenceActivity.class, intent).setup().get();
        assertEquals("Town Square", ((TextView) screen.findViewById(R.id.title_textview)).getText().toString());
        // trim() makes the comparison ignore leading and trailing whitespace in the body text.
        assertEquals("The town square, home of the Saturday market.",
                ((TextView) screen.findViewById(R.id.body_textview)).getText().toString().trim());
    }

    @Test
    public void theListFromTheHomeScreenOpensEachGeofence() throws Exception
    {
        MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class).setup().get();
        // The click only records the intent it starts, so the list activity is built by hand from
        // that intent.
        shadowOf(home).clickMenuItem(R.id.menu_geofences);
        MYTGeoFenceListActivity list = Robolectric.buildActivity(MYTGeoFenceListActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.listview);
        // The rows fill in after setup, so the test polls until both packaged fences are listed.
        waitFor(() -> listView.getCount() >= 2);

        List<String> titles = new ArrayList<>();
        for (int i = 0; i < listView.getCount(); i++)
        {
            // Each click records one started intent, and getNextStartedActivity takes them off one
            // at a time, so each pass reads the intent from its own click.
            listView.performItemClick(null, i, i);
            MYTGeoFenceActivity screen = Robolectric.buildActivity(MYTGeoFenceActivity.class,
                    shadowOf(list).getNextStartedActivity()).setup().get();
            titles.add(((TextView) screen.findViewById(R.id.title_textview)).getText().toString());
        }
        // The titles come back in list order, with Harbour Entrance above Town Square.
        assertEquals(Arrays.asList("Harbour Entrance", "Town Square"), titles);
    }
}
