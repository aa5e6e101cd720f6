/*
 * Robolectric tests of a downloaded tour's stop screen. setUp clears the static media player mixin
 * and other app statics, loads config, and downloads OLD_TOWN_WALK directly with
 * MYTDownloadTourFileJob. startTour presses the overview's start button and builds
 * MYTTourStopActivity from the intent it starts, then waits for the pager to show a page.
 * shownCard returns the sub-stop fragment when there is one, otherwise the pager's current card.
 * The tests cover stop navigation, audio and transcript, the gallery, links and geofence
 * notifications, and check that the stop's notifications stop once the tour is left.
 */
package com.alsanix.android.ui;

import static com.alsanix.android.ui.MYTHomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alsanix.android.TestSetup;
import com.alsanix.android.R;
import com.alsanix.android.ServiceRunner;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.server.job.MYTDownloadTourFileJob;
import com.alsanix.android.server.standin.MYTStandInServer;
import com.alsanix.android.service.MYTGeofenceIntentService;
import com.alsanix.android.ui.tourstop.MYTTourStopCardFragment;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.util.MYTUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Taking a downloaded tour: its stops and sub stops, the stop audio and transcript, the images,
 * links and the stop geofence notification, which ends with the tour.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourStopActivityTest
{
	private static final int OLD_TOWN_WALK = 201;
	/**
	 * This one server is shared by every test in the class.
	 */
	private static MYTStandInServer sServer;

	@BeforeClass
	public static void startServer() throws Exception
	{
		sServer = TestSetup.startServer(new MYTStandInServer());
	}

	@AfterClass
	public static void stopServer()
	{
		TestSetup.stopServer(sServer);
	}

	@Before
	public void setUp() throws Exception
	{
		TestSetup.prepareDevice();
		// Clearing the mixin gives each test a fresh media player instead of one still playing
		// from an earlier test.
		ReflectionHelpers.setStaticField(MYTApplication.class, "sMediaPlayerMixin", null);
		ServiceRunner.resetAppStatics();
		TestSetup.loadConfig();
		// The download must report success before any test opens the tour.
		assertTrue(MYTDownloadTourFileJob.execute(MYTApplication.getApplicationModel().getTour(OLD_TOWN_WALK), null));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the tour from its overview's start button. */
	private static MYTTourStopActivity startTour() throws InterruptedException
	{
		MYTTourOverviewActivity overview = MYTTourOverviewActivityTest.open(OLD_TOWN_WALK);
		overview.findViewById(R.id.start_button).performClick();
		return open(shadowOf(overview).getNextStartedActivity());
	}

	private static MYTTourStopActivity open(Intent intent) throws InterruptedException
	{
		return openController(intent).get();
	}

	private static ActivityController<MYTTourStopActivity> openController(Intent intent) throws InterruptedException
	{
		final ActivityController<MYTTourStopActivity> controller = Robolectric.buildActivity(MYTTourStopActivity.class, intent).setup();
		final ViewPager pager = (ViewPager) controller.get().findViewById(R.id.viewpager);
		// Polling waits until the pager has at least one page attached, so the card lookups below
		// find a view.
		waitFor(() -> pager.getChildCount() > 0);
		return controller;
	}

	/** The card on screen: the sub stop's when one is shown, else the pager's current one. */
	private static MYTTourStopCardFragment shownCard(MYTTourStopActivity activity)
	{
		shadowOf(Looper.getMainLooper()).idle();
		Fragment subStop = activity.getSupportFragmentManager().findFragmentById(R.id.substop_container);
		if (subStop != null)
		{
			return (MYTTourStopCardFragment) subStop;
		}
		ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
		// instantiateItem at the current position returns the card fragment for that page.
		return (MYTTourStopCardFragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
	}

	private static String shownStopName(MYTTourStopActivity activity)
	{
		return ((TextView) shownCard(activity).getView().findViewById(R.id.name_textview)).getText().toString();
	}

	@Test
	public void aDownloadedTourGoesThroughItsStopsAndSubStops() throws Exception
	{
		MYTTourStopActivity activity = startTour();
		assertEquals("Harbour Steps", shownStopName(activity));

		activity.findViewById(R.id.next_button).performClick();
		assertEquals("Old Museum", shownStopName(activity));
		activity.findViewById(R.id.previous_button).performClick();
		assertEquals("Harbour Steps", shownStopName(activity));

		ListView sections = (ListView) shownCard(activity).getView().findViewById(R.id.sections_listview);
		// The first section opens a sub stop on top of the pager.
		sections.performItemClick(null, 0, 0);
		assertEquals("The Old Wharf", shownStopName(activity));
		assertTrue(activity.isShowingSubStops());
	}

	@Test
	public void theStopAudioPlaysSeeksAndShowsItsTranscript() throws Exception
	{
		MYTTourStopActivity activity = startTour();
		MYTTourStopCardFragment card = shownCard(activity);
		MYTTourStop stop = card.getTourStop();
		// The shadow player needs media info registered for the stop's audio file: a 400 ms track
		// with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stop.getFilePath(stop.getTourStopAudio())), new ShadowMediaPlayer.MediaInfo(400, 0));

		card.getView().findViewById(R.id.play_button).performClick();
		MYTMediaMixin mixin = MYTApplication.getMediaPlayerMixin();
		assertTrue(mixin.isPlaying());
		SeekBar seekBar = (SeekBar) card.getView().findViewById(R.id.seekBar);
		// Paused while the bar is dragged, playback goes on after the seek.
		mixin.setPauseOnSeek(true);
		// The seek bar's listener is called directly to act out a drag: start tracking, move, stop
		// tracking.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStartTrackingTouch(seekBar);
		assertTrue(!mixin.isPlaying());
		seekBar.setProgress(seekBar.getMax() / 2);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		shadowOf(Looper.getMainLooper()).idle();
		// Half of the bar's maximum maps to half of the 400 ms track, which is 200 ms.
		assertEquals(200, mixin.getMediaPlayer().getCurrentPosition());
		assertTrue(mixin.isPlaying());
		// Stopped, as when its tour is deleted, the track plays again (a device refuses to start a
		// stopped player).
		shadowOf(mixin.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		mixin.stop();
		card.getView().findViewById(R.id.play_button).performClick();
		assertTrue(mixin.isPlaying());

		card.getView().findViewById(R.id.transcripts_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The transcript opens as a fragment under the default tag.
		Fragment transcript = activity.getSupportFragmentManager().findFragmentByTag(MYTUtil.DEFAULT_FRAGMENT_TAG);
		assertEquals("Welcome to the harbour steps.",
				((TextView) transcript.getView().findViewById(R.id.transcript_body_textview)).getText().toString());
	}

	@Test
	public void aStopImageOpensTheGallery() throws Exception
	{
		MYTTourStopActivity activity = startTour();
		TwoWayView images = (TwoWayView) shownCard(activity).getView().findViewById(R.id.image_scroller);
		images.performItemClick(null, 0, 0);

		// The gallery is built from the intent the image click started, and it shows the one stop
		// image and its caption.
		MYTImageGalleryActivity gallery = Robolectric.buildActivity(MYTImageGalleryActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals(1, ((ViewPager) gallery.findViewById(R.id.photo_viewpager)).getAdapter().getCount());
		assertEquals("The harbour from the steps", ((TextView) gallery.findViewById(R.id.info_textview)).getText().toString());
	}

	@Test
	public void aLinkInAStopOpensInTheViewLinkScreen() throws Exception
	{
		MYTTourStopActivity activity = startTour();
		TextView description = (TextView) shownCard(activity).getView().findViewById(R.id.description_textview);
		// The description's links are ClickableSpans, and the first is clicked directly.
		ClickableSpan[] links = ((Spanned) description.getText()).getSpans(0, description.length(), ClickableSpan.class);
		links[0].onClick(description);

		MYTViewLinkActivity viewLink = Robolectric.buildActivity(MYTViewLinkActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("https://harbour.example/steps", shadowOf((WebView) viewLink.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void aStopGeofenceNotificationOpensThatStop() throws Exception
	{
		Context context = MYTApplication.getContext();
		// Location permissions are granted so the geofence menu item can start monitoring.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		MYTTourStopActivity activity = startTour();
		shadowOf(activity).clickMenuItem(R.id.menu_tour_geofences);
		// The menu item only starts a service; running it registers the geofences.
		ServiceRunner.runStarted(MYTLocalJobUtil.StartMonitoringGeofencesIntentService.class);

		// The simulated position must fall inside a stop's geofence, and the geofence service is
		// then run to raise the notification.
		TestSetup.simulateLocation(-41.2842, 174.7788);
		ServiceRunner.runStarted(MYTGeofenceIntentService.class);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> stopNotification(notifications) != null);

		// The open tour moves to the triggered stop as well as posting a notification.
		assertEquals("Old Museum", shownStopName(activity));
		Notification notification = stopNotification(notifications);
		assertEquals("Old Museum", notification.extras.getString(Notification.EXTRA_TEXT));
		// Opening the notification's saved intent lands on that same stop.
		assertEquals("Old Museum", shownStopName(open(shadowOf(notification.contentIntent).getSavedIntent())));
	}

	@Test
	public void leavingTheTourDropsItsStopAlertsAndKeepsTheAppPlaces() throws Exception
	{
		Context context = MYTApplication.getContext();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		MYTTourOverviewActivity overview = MYTTourOverviewActivityTest.open(OLD_TOWN_WALK);
		overview.findViewById(R.id.start_button).performClick();
		ActivityController<MYTTourStopActivity> tour = openController(shadowOf(overview).getNextStartedActivity());
		shadowOf(tour.get()).clickMenuItem(R.id.menu_tour_geofences);
		ServiceRunner.runStarted(MYTLocalJobUtil.StartMonitoringGeofencesIntentService.class);
		// Back and destroy end the tour, and the monitoring service runs again afterward, so it
		// re-registers the geofences without the tour's stops.
		tour.get().onBackPressed();
		tour.pause().stop().destroy();
		ServiceRunner.runStarted(MYTLocalJobUtil.StartMonitoringGeofencesIntentService.class);

		TestSetup.simulateLocation(-41.2842, 174.7788);
		ServiceRunner.runStarted(MYTGeofenceIntentService.class);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polling waits for any notification at all, proving geofences still fire, before checking
		// that none is for a stop.
		waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		assertNull(stopNotification(notifications));
	}

	@Test
	public void enteringAStopGeofenceShowsTheStopAndPlaysItsAudioWhenAutoPlayIsOn() throws Exception
	{
		MYTApplication.getApplicationModel().setGlobalAutoPlayStopAudioForGeofence(true);
		MYTTourStopActivity activity = startTour();
		MYTTourStop steps = shownCard(activity).getTourStop();
		// Audio is registered for Harbour Steps before the test moves away, so the trigger has to
		// bring the screen back to it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(steps.getFilePath(steps.getTourStopAudio())), new ShadowMediaPlayer.MediaInfo(400, 0));
		activity.findViewById(R.id.next_button).performClick();

		// Every registered listener is triggered directly with the tour id and the stop's version
		// group id, bypassing location.
		for (MYTTourGeofenceListener listener : MYTApplication.getApplicationModel().getGeofenceListeners())
		{
			listener.onGeofenceTriggered(OLD_TOWN_WALK, steps.getVersionGroupId());
		}
		assertEquals("Harbour Steps", shownStopName(activity));
		assertTrue(MYTApplication.getMediaPlayerMixin().isPlaying());
	}

	/** The notification of a tour stop's geofence; the app's own geofences nearby post theirs too. */
	private static Notification stopNotification(NotificationManager notifications)
	{
		for (Notification notification : shadowOf(notifications).getAllNotifications())
		{
			// A stop's notification is told apart by its content intent targeting
			// MYTTourStopActivity.
			if (shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName().equals(MYTTourStopActivity.class.getName()))
			{
				return notification;
			}
		}
		return null;
	}
}
