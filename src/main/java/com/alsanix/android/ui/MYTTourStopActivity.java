/*
 * Loads a tour by the version group id in the intent, off the main thread, then drives a pager of
 * top-level stop cards, a drawer list of stops, and a sub-stop card laid over the pager. Every
 * route to a stop ends in goToStop or showSubStop: previous/next, the drawer, a notification
 * intent, a map result or a geofence. Both funnel into onStopShown, which syncs the drawer
 * selection, button states, the shared audio view and analytics. Together, mSubStop and the
 * pager's current item define the stop on screen. Tour-wide state goes into the application model,
 * and the location service follows the geofence setting.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.local.job.MYTGetTourFromDBJob;
import com.alsanix.android.service.MYTLocationService;
import com.alsanix.android.ui.dialog.MYTAudioTranscriptDialogFragment;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;
import com.alsanix.android.ui.tourstop.MYTTourStopAudioTrack;
import com.alsanix.android.ui.tourstop.MYTTourStopCardFragment;
import com.alsanix.android.ui.tourstop.MYTTourStopNavigationAdapter;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Takes a tour stop by stop: a pager of stop cards, a navigation list of the stops with the sub
 * stops of the current one, sub stops shown over the pager, the stop map, sharing, and the tour's
 * geofence switch with audio auto-play when a stop's geofence is entered.
 */
public class MYTTourStopActivity extends MYTAbstractActivity implements MYTTourStopCardFragment.FragmentListener, MYTTourGeofenceListener,
		MYTShareSelectionDialogFragment.FragmentListener
{
	private static final String TOUR_VERSION_GROUP_ID_EXTRA = "tour_version_group_id_extra";
	private static final String TOUR_STOP_ID_EXTRA = "tour_stop_id_extra";
	/**
	 * Fragment manager tag of the sub-stop card, used to find it again for removal, for the
	 * restore clean-up in onCreate and for audio binding.
	 */
	private static final String SUB_STOP_TAG = "sub_stop";

	/**
	 * Read from the intent in loadTour, and -1 when the extra is missing. Geofence events and new
	 * intents are checked against it to tell whether they belong to this tour.
	 */
	private int mTourVersionGroupId;
	/**
	 * Null until onTourLoaded; onNewIntent and onCreateOptionsMenu treat null as a tour still
	 * loading.
	 */
	private MYTTour mTour;
	/**
	 * Top-level stops only, in pager order: pager position i shows mStops.get(i). Sub stops are
	 * reached through each stop's getSubStops.
	 */
	private List<MYTTourStop> mStops;
	/**
	 * Non-null exactly while a sub-stop card is shown over the pager.
	 */
	private MYTTourStop mSubStop;
	/**
	 * The stop (version group id) to show once the tour has loaded, from a notification.
	 */
	private Integer mPendingStopId;

	private DrawerLayout mDrawerLayout;
	private ViewPager mViewPager;
	private View mSubStopContainer;
	private ListView mNavigationListView;
	private MYTTourStopNavigationAdapter mNavigationAdapter;
	/**
	 * Cards the pager holds right now, keyed by position, kept by CardPagerAdapter so
	 * bindAudioView can find the card on screen.
	 */
	private final SparseArray<MYTTourStopCardFragment> mCards = new SparseArray<>();

	/**
	 * Only the tour's version group id is passed; the activity reads the whole tour from the
	 * database itself. Returns the intent it started.
	 */
	public static Intent startActivity(Activity activity, MYTTour tour)
	{
		Intent intent = new Intent(activity, MYTTourStopActivity.class);
		intent.putExtra(TOUR_VERSION_GROUP_ID_EXTRA, tour.mVersionGroupID);
		activity.startActivity(intent);
		return intent;
	}

	/**
	 * SINGLE_TOP lets an instance already on top take the intent through onNewIntent instead of
	 * stacking another; NEW_TASK allows starting from a non-activity context such as a service.
	 */
	public static Intent buildIntentForServiceNotification(Context context, int tourVersionGroupId)
	{
		Intent intent = new Intent(context, MYTTourStopActivity.class);
		intent.putExtra(TOUR_VERSION_GROUP_ID_EXTRA, tourVersionGroupId);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	public static Intent buildIntentForTourStopNotification(Context context, int tourVersionGroupId, Integer tourStopId)
	{
		Intent intent = buildIntentForServiceNotification(context, tourVersionGroupId);
		intent.putExtra(TOUR_STOP_ID_EXTRA, tourStopId);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tourstop_activity);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mSubStopContainer = findViewById(R.id.substop_container);
		mNavigationListView = (ListView) findViewById(R.id.navigation_listview);
		findViewById(R.id.previous_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An index of -1 on the first stop, or past the last stop, is ignored by goToStop.
				goToStop(mViewPager.getCurrentItem() - 1);
			}
		});
		findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				goToStop(mViewPager.getCurrentItem() + 1);
			}
		});
		mNavigationListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter turns the row position into either a sub stop of the current stop or
				// a pager index for a top-level stop.
				MYTTourStop subStop = mNavigationAdapter.checkIfSubStopClicked(position);
				if (subStop != null)
				{
					showSubStop(subStop);
				}
				else
				{
					goToStop(mNavigationAdapter.calculateSelectedIndex(position));
				}
				// The drawer is closed whichever kind of row was tapped.
				mDrawerLayout.closeDrawer(GravityCompat.START);
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// Any page change, by swipe or by setCurrentItem, drops a shown sub stop before
				// the views are refreshed.
				hideSubStop();
				onStopShown();
			}
		});

		// A restored pager brings back its own cards, and a restored sub stop card is dropped.
		Fragment restoredSubStop = getSupportFragmentManager().findFragmentByTag(SUB_STOP_TAG);
		// mSubStop starts null after recreation, so hideSubStop would return early and never
		// remove this card; it is removed here instead.
		if (restoredSubStop != null)
		{
			getSupportFragmentManager().beginTransaction().remove(restoredSubStop).commit();
		}
		loadTour(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		// With the same tour already loaded, only the requested stop is shown and the pager keeps
		// its state. For a different tour, or while the first load is still running, the tour is
		// loaded from scratch.
		if (mTour != null && intent.getIntExtra(TOUR_VERSION_GROUP_ID_EXTRA, -1) == mTourVersionGroupId)
		{
			if (intent.hasExtra(TOUR_STOP_ID_EXTRA))
			{
				// findStop returns null for an unknown id, and showStop ignores null.
				showStop(findStop(intent.getIntExtra(TOUR_STOP_ID_EXTRA, 0)));
			}
		}
		else
		{
			loadTour(intent);
		}
	}

	private void loadTour(Intent intent)
	{
		mTourVersionGroupId = intent.getIntExtra(TOUR_VERSION_GROUP_ID_EXTRA, -1);
		// The requested stop is only kept as an id here, because findStop needs mStops, which is
		// set when the load finishes.
		mPendingStopId = intent.hasExtra(TOUR_STOP_ID_EXTRA) ? intent.getIntExtra(TOUR_STOP_ID_EXTRA, 0) : null;
		new JSABackgroundJobAsyncTask<MYTTour>(new LoadTourJob(), this, MYTGetTourFromDBJob.buildBundle(mTourVersionGroupId))
		{
			@Override
			protected void onPostExecute(MYTTour tour)
			{
				super.onPostExecute(tour);
				// The result arrives on the main thread; an activity already finishing is not
				// touched.
				if (!isFinishing())
				{
					onTourLoaded(tour);
				}
			}
		}.execute();
	}

	private void onTourLoaded(MYTTour tour)
	{
		// A missing tour or a tour without stops cannot fill the pager, so the user is told and
		// the activity closes.
		if (tour == null || tour.getTourStops().isEmpty())
		{
			Toast.makeText(this, R.string.tour_not_downloaded, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		mTour = tour;
		mStops = tour.getTourStops();
		MYTApplicationModel model = MYTApplication.getApplicationModel();
		model.setCurrentTour(tour);
		model.setTourColorPalette(new MYTColorPalette(tour, model.getAppData()));
		setTitle(tour.mName);

		// The model gets the stops flattened, each top-level stop followed by its sub stops: stops
		// A(a1, a2) and B give A, a1, a2, B.
		List<MYTTourStop> allStops = new ArrayList<>();
		for (MYTTourStop stop : mStops)
		{
			allStops.add(stop);
			allStops.addAll(stop.getSubStops());
		}
		model.setCurrentTourStops(allStops);
		model.setCurrentTourGeofencesEnabled(tour.isGeofencesEnabled());
		// Removed again in onDestroy.
		model.addGeofenceListener(this);
		updateLocationService();

		mNavigationAdapter = new MYTTourStopNavigationAdapter(this, mStops);
		mNavigationListView.setAdapter(mNavigationAdapter);
		// Set only after mStops is assigned, because the adapter reads mStops for its count and
		// items.
		mViewPager.setAdapter(new CardPagerAdapter());
		resetActionbarColored();
		recolorActionBar();
		// Rebuilds the menu, which onCreateOptionsMenu leaves without tour items while mTour is
		// null.
		invalidateOptionsMenu();

		MYTTourStop pendingStop = mPendingStopId != null ? findStop(mPendingStopId) : null;
		// The id is used once; a later load sets it afresh from its own intent.
		mPendingStopId = null;
		if (pendingStop != null)
		{
			showStop(pendingStop);
		}
		else
		{
			// Setting the adapter fires no page-selected event, so the first stop's views are
			// refreshed directly.
			onStopShown();
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Removed on every destroy, rotation included, since this instance is gone; a new instance
		// registers itself once its own load finishes.
		MYTApplication.getApplicationModel().removeGeofenceListener(this);
		// Only when leaving for good, not on a configuration change, and only after a tour was
		// loaded, are the shared stops cleared and the service stopped.
		if (isFinishing() && mTour != null)
		{
			MYTApplication.getApplicationModel().setCurrentTourStops(null);
			MYTLocationService.stop(this);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Stops and sub stops
	// ---------------------------------------------------------------------------------------

	private void goToStop(int index)
	{
		// Covers previous on the first stop (-1), next on the last, a map result without the extra
		// (-1), and any call before the tour loads.
		if (mStops == null || index < 0 || index >= mStops.size())
		{
			return;
		}
		hideSubStop();
		// Selecting the page already shown fires no page change, so the views are refreshed
		// directly after the sub stop is hidden.
		if (mViewPager.getCurrentItem() == index)
		{
			onStopShown();
		}
		else
		{
			mViewPager.setCurrentItem(index);
		}
	}

	/**
	 * Shows a top-level stop, or a sub stop over its parent.
	 */
	private void showStop(MYTTourStop stop)
	{
		if (stop == null)
		{
			return;
		}
		// Matching is by version group id, not by object, so a stop found elsewhere still finds
		// its page. A sub stop needs its parent's page first, since goToStop hides any sub stop,
		// and only then is laid over it.
		for (int i = 0; i < mStops.size(); i++)
		{
			MYTTourStop topLevelStop = mStops.get(i);
			if (topLevelStop.getVersionGroupId() == stop.getVersionGroupId())
			{
				goToStop(i);
				return;
			}
			for (MYTTourStop subStop : topLevelStop.getSubStops())
			{
				if (subStop.getVersionGroupId() == stop.getVersionGroupId())
				{
					goToStop(i);
					showSubStop(subStop);
					return;
				}
			}
		}
	}

	/**
	 * Each top-level stop is checked before its sub stops, and the first match wins; returns null
	 * before load or when nothing matches.
	 */
	private MYTTourStop findStop(int versionGroupId)
	{
		if (mStops != null)
		{
			for (MYTTourStop stop : mStops)
			{
				if (stop.getVersionGroupId() == versionGroupId)
				{
					return stop;
				}
				for (MYTTourStop subStop : stop.getSubStops())
				{
					if (subStop.getVersionGroupId() == versionGroupId)
					{
						return subStop;
					}
				}
			}
		}
		return null;
	}

	@Override
	public void showSubStop(MYTTourStop subStop)
	{
		mSubStop = subStop;
		// commitAllowingStateLoss lets this run from a geofence callback or a new intent after
		// state was saved; a lost commit only drops a card that onCreate would remove on restore
		// anyway.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.substop_container, MYTTourStopCardFragment.newInstance(subStop), SUB_STOP_TAG)
				.commitAllowingStateLoss();
		mSubStopContainer.setVisibility(View.VISIBLE);
		// INVISIBLE rather than GONE keeps the pager laid out underneath, so it reappears as it
		// was.
		mViewPager.setVisibility(View.INVISIBLE);
		onStopShown();
	}

	private void hideSubStop()
	{
		// Nothing is shown when mSubStop is null, so callers may call this without checking.
		if (mSubStop == null)
		{
			return;
		}
		mSubStop = null;
		Fragment subStopCard = getSupportFragmentManager().findFragmentByTag(SUB_STOP_TAG);
		if (subStopCard != null)
		{
			getSupportFragmentManager().beginTransaction().remove(subStopCard).commitAllowingStateLoss();
		}
		mSubStopContainer.setVisibility(View.GONE);
		mViewPager.setVisibility(View.VISIBLE);
	}

	public boolean isShowingSubStops()
	{
		return mSubStop != null;
	}

	/**
	 * The stop on screen: the sub stop when one is shown, else the pager's stop; null until the
	 * tour has loaded.
	 */
	public MYTTourStop getCurrentStop()
	{
		if (mStops == null)
		{
			return null;
		}
		return mSubStop != null ? mSubStop : mStops.get(mViewPager.getCurrentItem());
	}

	private void onStopShown()
	{
		// The pager index is used even while a sub stop is shown: the drawer marks the parent plus
		// the sub stop, and previous/next move between top-level stops only.
		int index = mViewPager.getCurrentItem();
		mNavigationAdapter.setSelectedIndex(index);
		mNavigationAdapter.setSelectedSubStop(mSubStop);
		mNavigationAdapter.notifyDataSetChanged();
		findViewById(R.id.previous_button).setEnabled(index > 0);
		// Needs mStops and mNavigationAdapter, so this may run only after onTourLoaded.
		findViewById(R.id.next_button).setEnabled(index < mStops.size() - 1);
		bindAudioView();

		MYTTourStop stop = mStops.get(index);
		String appId = getString(R.string.app_id);
		// Top-level stops and sub stops are reported as different screens; the sub-stop form adds
		// the parent's id.
		if (mSubStop == null)
		{
			MYTGoogleAnalyticsUtil.sendScreen(String.format(MYTGoogleAnalyticsUtil.TOUR_STOP, appId, mTourVersionGroupId,
					stop.getVersionGroupId(), mTour.mName, stop.getName()));
		}
		else
		{
			MYTGoogleAnalyticsUtil.sendScreen(String.format(MYTGoogleAnalyticsUtil.TOUR_SUB_STOP, appId, mTourVersionGroupId,
					stop.getVersionGroupId(), mSubStop.getVersionGroupId(), mTour.mName, mSubStop.getName()));
		}
	}

	/**
	 * Hands the audio view of the card on screen to the shared player.
	 */
	private void bindAudioView()
	{
		// The sub-stop card is looked up in the fragment manager and a pager card in mCards.
		// Either may not have its view yet; onCardViewCreated binds it once it does.
		MYTTourStopCardFragment card = mSubStop != null ? (MYTTourStopCardFragment) getSupportFragmentManager().findFragmentByTag(SUB_STOP_TAG)
				: mCards.get(mViewPager.getCurrentItem());
		if (card != null && card.getAudioView() != null)
		{
			MYTApplication.getMediaPlayerMixin().setAudioView(card.getAudioView());
		}
	}

	@Override
	public void onCardViewCreated(MYTTourStopCardFragment card)
	{
		// Restored cards can report before the tour loads; onStopShown binds the audio view after
		// the load instead.
		if (mStops != null)
		{
			bindAudioView();
		}
	}

	@Override
	public void showImages(MYTTourStop tourStop, int position)
	{
		MYTImageGalleryActivity.startActivity(this, tourStop, position);
	}

	public void showAudioTranscript()
	{
		MYTUtil.showDialogFragment(this, MYTAudioTranscriptDialogFragment.newInstance(getCurrentStop()));
	}

	@Override
	public void onBackPressed()
	{
		// Back closes the drawer first, then a shown sub stop, and only then leaves the activity.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
		{
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}
		else if (isShowingSubStops())
		{
			hideSubStop();
			// hideSubStop refreshes neither the drawer nor the audio view, so onStopShown follows.
			onStopShown();
		}
		else
		{
			super.onBackPressed();
		}
	}

	// ---------------------------------------------------------------------------------------
	// Menu: stops, map, geofences
	// ---------------------------------------------------------------------------------------

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (mTour == null)
		{
			return super.onCreateOptionsMenu(menu);
		}
		getMenuInflater().inflate(R.menu.tourstop_menu, menu);
		// The tour palette is set in onTourLoaded, which is why the menu is only built once mTour
		// is set.
		MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
		menu.findItem(R.id.menu_tour_map).setIcon(colorPalette.getMapMenuIcon());
		menu.findItem(R.id.menu_share).setIcon(colorPalette.getShareMenuIcon());
		MenuItem geofences = menu.findItem(R.id.menu_tour_geofences);
		geofences.setIcon(colorPalette.getGeofenceMenuIcon());
		geofences.setChecked(areGeofencesEnabled());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_stops)
		{
			mDrawerLayout.openDrawer(GravityCompat.START);
			return true;
		}
		else if (item.getItemId() == R.id.menu_tour_map)
		{
			// The map opens on the pager's top-level stop even while a sub stop is shown.
			MYTTourStop stop = mStops.get(mViewPager.getCurrentItem());
			MYTTourStopMapActivity.startActivity(this, mTourVersionGroupId, stop.getStopNumber(), mTour.mName, stop.getName());
			return true;
		}
		else if (item.getItemId() == R.id.menu_share)
		{
			// Sharing uses the stop on screen, sub stop included; a stop that can't be shared does
			// nothing, but the click is still consumed.
			if (getCurrentStop().canShareStop())
			{
				MYTShareSelectionDialogFragment dialog = MYTShareSelectionDialogFragment.newInstance();
				dialog.setFragmentListener(this);
				MYTUtil.showDialogFragment(this, dialog, MYTShareSelectionDialogFragment.TAG);
			}
			return true;
		}
		else if (item.getItemId() == R.id.menu_tour_geofences)
		{
			// Flips the effective value. A tour without its own setting, under a global preference
			// of true, gets false and then keeps it as its own.
			setGeofencesEnabled(!areGeofencesEnabled());
			item.setChecked(areGeofencesEnabled());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void shareItemSelected(MYTShareSelectionDialogFragment.ShareItem shareItem)
	{
		MYTShareActivity.startActivity(this, getCurrentStop(), shareItem);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The map result carries a top-level pager index; a missing extra gives -1, which goToStop
		// ignores.
		if (requestCode == MYTTourStopMapActivity.SHOW_POINT_ON_MAP_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null)
		{
			goToStop(data.getIntExtra(MYTTourStopMapActivity.GO_TO_STOP_EXTRA, -1));
		}
	}

	/**
	 * The tour's own setting wins; a tour without one follows the global preference.
	 */
	private boolean areGeofencesEnabled()
	{
		Boolean enabled = mTour.isGeofencesEnabled();
		// A tour value of false beats a global true; a null tour value with a global true gives
		// true.
		return enabled != null ? enabled : MYTApplication.getApplicationModel().getGlobalTourGeofencesEnabled();
	}

	private void setGeofencesEnabled(boolean enabled)
	{
		// The change goes to memory, the model and the database; the database write runs
		// asynchronously with no callback, and then the service follows.
		mTour.setGeofencesEnabled(enabled);
		MYTApplication.getApplicationModel().setCurrentTourGeofencesEnabled(enabled);
		new MYTDatabaseUtil.UpdateTourGeofencesDBAsyncTask(this, String.valueOf(mTourVersionGroupId), enabled, null).execute();
		updateLocationService();
	}

	/**
	 * The location service runs, with its notification, while the tour's geofences are on.
	 */
	private void updateLocationService()
	{
		if (areGeofencesEnabled())
		{
			MYTLocationService.start(this, mTour);
		}
		else
		{
			MYTLocationService.stop(this);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Geofences
	// ---------------------------------------------------------------------------------------

	@Override
	public void onGeofenceTriggered(int tourVersionGroupId, int tourStopVersionGroupId)
	{
		// findStop returns null while mStops is unset, so an event that arrives before the load is
		// dropped by the check below.
		final MYTTourStop stop = findStop(tourStopVersionGroupId);
		if (mTour == null || tourVersionGroupId != mTourVersionGroupId || stop == null)
		{
			return;
		}
		showStop(stop);
		Boolean autoPlay = mTour.isAutoPlayStopAudio();
		// Same rule as for geofences: the tour's own setting, else the global preference.
		boolean play = autoPlay != null ? autoPlay : MYTApplication.getApplicationModel().getGlobalAutoPlayStopAudioForGeofence();
		final MYTTourStopAttachment audio = stop.getTourStopAudio();
		if (play && audio != null)
		{
			// The track hands the shared player the triggered stop, its audio attachment and the
			// attachment's local file path.
			MYTApplication.getMediaPlayerMixin().playPausePressed(new MYTTourStopAudioTrack()
			{
				@Override
				public MYTTourStopAttachment getAudioAttachment()
				{
					return audio;
				}

				@Override
				public String getAudioFilePath()
				{
					return stop.getFilePath(audio);
				}

				@Override
				public MYTTourStop getTourStop()
				{
					return stop;
				}
			}, false);
			// Reported only when audio was actually started.
			String label = String.format(MYTGoogleAnalyticsUtil.GEOFENCE_LABEL, getString(R.string.app_id), tourVersionGroupId, tourStopVersionGroupId);
			MYTGoogleAnalyticsUtil.sendEvent(MYTGoogleAnalyticsUtil.GEOFENCE_CATEGORY, MYTGoogleAnalyticsUtil.GEOFENCE_AUDIO_PLAYED_ACTION, label, 0L);
		}
	}

	@Override
	protected void recolorActionBar()
	{
		recolorActionBar(MYTApplication.getApplicationModel().getTourColorPalette(false));
	}

	@Override
	protected void recolorActionBarText()
	{
		recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPalette(false));
	}

	// ---------------------------------------------------------------------------------------
	// Classes
	// ---------------------------------------------------------------------------------------

	/**
	 * One card per top-level stop; the cards alive are kept to find the one on screen.
	 */
	private class CardPagerAdapter extends FragmentStatePagerAdapter
	{
		CardPagerAdapter()
		{
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position)
		{
			// Called only when the state adapter has no saved card for the position; restored
			// cards come back through instantiateItem without it.
			return MYTTourStopCardFragment.newInstance(mStops.get(position));
		}

		@Override
		public int getCount()
		{
			return mStops.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position)
		{
			// Either a restored card or a new one, recorded so the card on screen can be found.
			MYTTourStopCardFragment card = (MYTTourStopCardFragment) super.instantiateItem(container, position);
			mCards.put(position, card);
			return card;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object)
		{
			// Dropping the entry keeps mCards to cards the pager still holds.
			mCards.remove(position);
			super.destroyItem(container, position, object);
		}
	}

	/**
	 * Loads the tour with its stops, sub stops and attachments off the main thread.
	 */
	private static class LoadTourJob extends JSABackgroundJob.SimpleBackgroundJob<MYTTour>
	{
		@Override
		public MYTTour execute(Context context, Bundle extras, Handler handler, JSAStoppableProcess stoppableProcess) throws Exception
		{
			// The return values of the two calls below are discarded; the calls are made here, off
			// the main thread, before the tour reaches the activity.
			MYTTour tour = new MYTGetTourFromDBJob().execute(context, extras, handler, stoppableProcess);
			if (tour != null)
			{
				for (MYTTourStop stop : tour.getTourStops())
				{
					stop.getTourStopAttachments();
					stop.getSubStops();
				}
			}
			return tour;
		}

		@Override
		public MYTTour handleException(Context context, Bundle extras, Exception e, Handler handler, JSAStoppableProcess stoppableProcess)
		{
			// Any failure becomes null, which onTourLoaded treats like a missing tour: a toast,
			// then finish.
			JSALogUtil.e("MYTTourStopActivity - loading the tour failed", e);
			return null;
		}
	}
}
