/*
 * Robolectric tests of the tour overview screen, run against one MYTStandInServer started for the
 * whole class. setUp prepares the device, loads config and idles the main looper before each test.
 * openController builds the overview from the intent that MYTTourOverviewActivity.startActivity
 * produces from a plain activity. The tests then check which buttons each tour shows: a
 * coupon-only tour unlocks with a good code, even across rotation and backgrounding; a priced tour
 * stays locked; a restored store purchase unlocks; and a free tour downloads with progress.
 */
package com.alsanix.android.ui;

import static com.alsanix.android.ui.MYTHomeActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alsanix.android.TestSetup;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.server.standin.MYTStandInServer;
import com.alsanix.android.service.MYTDownloadToursService;
import com.alsanix.android.ui.dialog.MYTEnterCouponDialogFragment;
import com.alsanix.android.util.billing.IabHelper;
import com.alsanix.android.util.billing.Inventory;
import com.alsanix.android.util.billing.Purchase;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A tour's overview offers what the tour's access allows: a coupon, a purchase or a download.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTTourOverviewActivityTest
{
	/**
	 * Version group ids passed to getTour, one per tour with a different kind of access.
	 */
	private static final int OLD_TOWN_WALK = 201;
	private static final int HARBOUR_LIGHTS_CRUISE = 202;
	private static final int MUSEUM_HIGHLIGHTS = 203;
	/**
	 * This one server is shared by every test in the class, and the coupon test also uses it as a
	 * lock to hold back its answer.
	 */
	private static MYTStandInServer sServer;

	@BeforeClass
	public static void startServer() throws Exception
	{
		// The server starts once per class, so state it changes, such as a used coupon, persists
		// into later tests.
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
		TestSetup.loadConfig();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the tour's overview as the tour list does. */
	static MYTTourOverviewActivity open(int tourVersionGroupId)
	{
		return openController(tourVersionGroupId).get();
	}

	static ActivityController<MYTTourOverviewActivity> openController(int tourVersionGroupId)
	{
		MYTTour tour = MYTApplication.getApplicationModel().getTour(tourVersionGroupId);
		// A bare Activity acts as the caller, so the shadow can capture the intent that
		// startActivity builds for the tour.
		Activity list = Robolectric.buildActivity(Activity.class).setup().get();
		MYTTourOverviewActivity.startActivity(list, tour);
		// The overview is built from that captured intent and run through setup, so it opens
		// exactly as a tap in the tour list would open it.
		return Robolectric.buildActivity(MYTTourOverviewActivity.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	private static boolean shown(Activity activity, int id)
	{
		shadowOf(Looper.getMainLooper()).idle();
		// Idling first applies pending UI updates before the visibility is read.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void redeem(Fragment dialog, String code)
	{
		((EditText) dialog.getView().findViewById(R.id.coupon_edittext)).setText(code);
		((EditText) dialog.getView().findViewById(R.id.email_edittext)).setText("visitor@example.com");
		// Both fields are filled before the redeem button is clicked.
		dialog.getView().findViewById(R.id.redeem_button).performClick();
	}

	@Test
	public void aCouponOnlyTourOffersTheCouponAndUnlocksWithAGoodCode() throws Exception
	{
		// The controller is kept, so the test can recreate, pause and resume this activity later.
		final ActivityController<MYTTourOverviewActivity> controller = openController(MUSEUM_HIGHLIGHTS);
		MYTTourOverviewActivity overview = controller.get();
		assertTrue(shown(overview, R.id.coupon_button));
		assertTrue(!shown(overview, R.id.download_button) && !shown(overview, R.id.buy_button));

		overview.findViewById(R.id.coupon_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Fragment dialog = overview.getSupportFragmentManager().findFragmentByTag(MYTEnterCouponDialogFragment.TAG);
		// An unknown code makes the dialog show coupon_not_found_message, which is polled because
		// the answer comes back asynchronously.
		redeem(dialog, "MUSEUM-NONE");
		final TextView error = (TextView) dialog.getView().findViewById(R.id.coupon_error_message_textview);
		waitFor(() -> error.getVisibility() == View.VISIBLE);
		assertEquals(overview.getString(R.string.coupon_not_found_message), error.getText().toString());

		// Turned while redeeming (the stand-in answers once its lock is free), the progress shows on
		// the new screen; sent to the background, the redeem still ends there.
		synchronized (sServer)
		{
			redeem(dialog, "MUSEUM-OPEN");
			// Holding the server's monitor keeps the redeem unanswered while the activity is
			// recreated, so the progress dialog must be showing on the new activity.
			overview = controller.recreate().get();
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertEquals(overview, ((ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
			// The activity is paused and stopped before the lock is released, so the server
			// answers while the screen is in the background.
			controller.pause().stop();
		}
		// The dialog's view goes null once it is dismissed, which marks the redeem as complete.
		waitFor(() -> dialog.getView() == null);
		assertTrue(!ShadowDialog.getLatestDialog().isShowing());
		// After resuming, the overview is expected to offer a download in place of the coupon.
		controller.start().resume();
		assertTrue(shown(overview, R.id.download_button));
		assertTrue(!shown(overview, R.id.coupon_button));
		// Both the server's coupon state and the local database row confirm the redeem, not just
		// the screen.
		assertEquals(MYTStandInServer.COUPON_USED, sServer.getCouponState(MUSEUM_HIGHLIGHTS, "MUSEUM-OPEN"));
		assertTrue(MYTApplication.getDbHelper().getTable(MYTTour.class).queryForEq(MYTTour.VERSION_GROUP_ID_COLUMN, MUSEUM_HIGHLIGHTS).get(0).mUsedCoupons);
	}

	@Test
	public void aPricedTourStaysLocked() throws Exception
	{
		MYTTourOverviewActivity overview = open(HARBOUR_LIGHTS_CRUISE);
		assertTrue(shown(overview, R.id.buy_button) && shown(overview, R.id.price_textview));

		overview.findViewById(R.id.buy_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// With no test store set, the purchase fails with a purchase_failed toast.
		assertEquals(overview.getString(R.string.purchase_failed), ShadowToast.getTextOfLatestToast());
		assertTrue(shown(overview, R.id.buy_button));
		// A failed purchase leaves the tour locked: no download or start is offered.
		assertTrue(!shown(overview, R.id.download_button) && !shown(overview, R.id.start_button));
	}

	@Test
	public void aTourBoughtOnTheStoreUnlocksWhenPurchasesAreRestored() throws Exception
	{
		Inventory store = new Inventory();
		store.addPurchase(new Purchase(MYTApplication.getApplicationModel().getTour(HARBOUR_LIGHTS_CRUISE).getSku()));
		// The test store holds a purchase of this tour's SKU, so a refresh finds it owned.
		IabHelper.setTestStore(store);
		try
		{
			// Purchases are refreshed before the overview opens, so the screen reads the restored
			// ownership when it is built.
			MYTApplication.refreshPurchases();
			MYTTourOverviewActivity overview = open(HARBOUR_LIGHTS_CRUISE);
			assertTrue(shown(overview, R.id.download_button) && !shown(overview, R.id.buy_button));
		}
		finally
		{
			// The test store is static, so it is cleared in finally to keep it from leaking into
			// later tests.
			IabHelper.setTestStore(null);
		}
	}

	@Test
	public void aDownloadShowsProgressAndEndsDownloaded() throws Exception
	{
		final MYTTourOverviewActivity overview = open(OLD_TOWN_WALK);
		// Slowing each package chunk keeps the download running long enough to watch its progress.
		sServer.setPackageChunkDelay(20);
		overview.findViewById(R.id.download_button).performClick();
		// The service queues the download and never stops itself, so it is started here, as Android would.
		Intent download;
		// Started services are drained until the download service's intent turns up, skipping any
		// others the click started.
		do
		{
			download = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		}
		while (!download.getComponent().getClassName().equals(MYTDownloadToursService.class.getName()));
		// Flags 0 and start id 1 deliver the intent as a first, plain start command.
		Robolectric.buildService(MYTDownloadToursService.class, download).create().startCommand(0, 1);

		final TextView status = (TextView) overview.findViewById(R.id.status_textview);
		// The regex requires a non-zero percent, so the test only goes on once at least one chunk
		// has arrived.
		waitFor(() -> shown(overview, R.id.download_progressbar) && status.getText().toString().matches("Downloading… [1-9]\\d*%"));
		assertTrue(shown(overview, R.id.cancel_download_button));
		// Removing the delay lets the remaining chunks finish quickly.
		sServer.setPackageChunkDelay(0);
		waitFor(() -> shown(overview, R.id.start_button));
		assertTrue(MYTApplication.getApplicationModel().getTour(OLD_TOWN_WALK).isDownloaded());
		// Once the tour is downloaded, the progress bar is hidden and deleting is offered.
		assertTrue(!shown(overview, R.id.download_progressbar) && shown(overview, R.id.delete_button));
	}
}
