/*
 * Robolectric tests that set a preference through MYTSettingsFragment and check the screen that
 * reads it. setUp prepares the device, resets app statics, starts a MYTStandInServer and loads the
 * config; tearDown stops the server. openSettings builds a fresh settings activity on each call
 * and returns its fragment. The language test redraws the home screen's third tab, the text-size
 * test opens a stop's transcript, and the geofence test counts the notifications raised during a
 * simulated walk. openTour and alertsAtHarbourSteps hold the steps the tests share.
 */
package com.alsanix.android.ui.settings;

import static com.alsanix.android.TestSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.ServiceRunner;
import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.server.job.MYTDownloadTourFileJob;
import com.alsanix.android.server.standin.MYTStandInServer;
import com.alsanix.android.service.MYTGeofenceIntentService;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTHomeActivityTest;
import com.alsanix.android.ui.MYTSettingsActivity;
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Each setting changes what its reader does: the language of the information pages, the size of
 * a stop's transcript, and whether the current tour's stops raise alerts.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTSettingsFragmentTest
{
    private final Context mContext = MYTApplication.getContext();
    private MYTStandInServer mServer;

    @Before
    public void setUp() throws Exception
    {
        TestSetup.prepareDevice();
        ServiceRunner.resetAppStatics();
        mServer = TestSetup.startServer(new MYTStandInServer());
        TestSetup.loadConfig();
    }

    @After
    public void tearDown()
    {
        TestSetup.stopServer(mServer);
    }

    private static MYTSettingsFragment openSettings()
    {
        MYTSettingsActivity activity = Robolectric.buildActivity(MYTSettingsActivity.class).setup().get();
        // The settings screen is a platform preference fragment in android.R.id.content, so it is
        // found through getFragmentManager, not the support manager.
        return (MYTSettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void idle() throws InterruptedException
    {
        // The short sleep gives background threads time to post their work before the main looper
        // is drained.
        Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void languageChangesTheInformationPages() throws Exception
    {
        ActivityController<MYTHomeActivity> home = Robolectric.buildActivity(MYTHomeActivity.class).setup();
        // Tabs are added once loading ends; the test then uses tab index 2 for the information
        // pages.
        MYTHomeActivityTest.waitFor(() -> home.get().getSupportActionBar().getTabCount() == 3);
        home.get().getSupportActionBar().getTabAt(2).select();
        ((ListPreference) openSettings().findPreference("language_preference")).setValue("fr");
        idle();

        // Selecting the tab again after the language change makes it show the pages for the new
        // language.
        home.get().getSupportActionBar().getTabAt(2).select();
        idle();
        Fragment shown = home.get().getSupportFragmentManager().findFragmentById(R.id.parent_container);
        ListView pages = (ListView) shown.getView().findViewById(R.id.listview);
        // Row 1 must equal the title of the second French page in the model, and the app's
        // configured locale must now be French too.
        assertEquals(MYTApplication.getApplicationModel().getAppPages("fr").get(1).mTitle, pages.getItemAtPosition(1));
        assertEquals("fr", mContext.getResources().getConfiguration().locale.getLanguage());
    }

    @Test
    @Config(qualifiers = "b+zh+Hant+TW")
    public void aTraditionalChineseDeviceAsksForTraditionalInformationPages()
    {
        // The qualifier b+zh+Hant+TW gives a locale with a script and a region; the expected tag
        // keeps the script and drops the region.
        assertEquals("zh-Hant", MYTUtil.getPreferredInfoPageLanguage());
    }

    @Test
    public void textSizeChangesTheTranscript() throws Exception
    {
        ((ListPreference) openSettings().findPreference("text_size_preference")).setValueIndex(2);
        // The text size is set before the stop opens; index 2 is checked below against
        // application_text_large.
        MYTTourStopActivity stopActivity = openTour();

        stopActivity.showAudioTranscript();
        idle();
        DialogFragment transcript = (DialogFragment) stopActivity.getSupportFragmentManager().findFragmentByTag(MYTUtil.DEFAULT_FRAGMENT_TAG);
        TextView body = (TextView) transcript.getView().findViewById(R.id.transcript_body_textview);
        assertEquals("Welcome to the harbour steps.", body.getText().toString());
        // A delta of 0.5 allows for rounding of the pixel size.
        assertEquals(mContext.getResources().getDimension(R.dimen.application_text_large), body.getTextSize(), 0.5f);
    }

    @Test
    public void tourGeofencesAlertOnlyWhenOn() throws Exception
    {
        // Geofence monitoring needs both location permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        openTour();
        CheckBoxPreference tourGeofences = (CheckBoxPreference) openSettings().findPreference("pref_tour_geofences");

        // Before the box is ticked the walk raises no alert; each walk ends at a slightly
        // different latitude near the first stop.
        assertEquals(0, alertsAtHarbourSteps(-41.2865));
        tourGeofences.setChecked(true);
        assertEquals(1, alertsAtHarbourSteps(-41.2866));
        tourGeofences.setChecked(false);
        assertEquals(0, alertsAtHarbourSteps(-41.2867));
    }

    /** Monitors the geofences the settings ask for, walks away and back to the first stop; counts the alerts. */
    private int alertsAtHarbourSteps(double latitude) throws Exception
    {
        // Monitoring is started again on each call, so the geofences follow the setting's current
        // value.
        ServiceRunner.runStarted(MYTLocalJobUtil.StartMonitoringGeofencesIntentService.class);
        NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications left from an earlier walk are cleared, so the count below covers only this
        // walk.
        notificationManager.cancelAll();
        // The first fix, at -41.0, lies about 30 km north of the stop and the second lies near it,
        // giving a walk away and back.
        for (double at : new double[]{-41.0, latitude})
        {
            TestSetup.simulateLocation(at, 174.7762);
            ServiceRunner.runStarted(MYTGeofenceIntentService.class);
        }
        // One hundred rounds of a 10 ms sleep and an idle, a little over a second, give the
        // geofence service time to post its notification.
        for (int i = 0; i < 100; i++)
        {
            idle();
        }
        return shadowOf(notificationManager).getAllNotifications().size();
    }

    /** Downloads the free walk and opens it at its first stop. */
    private MYTTourStopActivity openTour() throws Exception
    {
        // The download runs on the test thread and must report true before the stop screen opens.
        assertTrue(new MYTDownloadTourFileJob().execute(mContext, MYTDownloadTourFileJob.buildBundle(201), null, null));
        MYTTourStopActivity activity = Robolectric.buildActivity(MYTTourStopActivity.class,
                MYTTourStopActivity.buildIntentForServiceNotification(mContext, 201)).setup().get();
        // The stop loads asynchronously after setup.
        waitFor(() -> activity.getCurrentStop() != null);
        return activity;
    }
}
