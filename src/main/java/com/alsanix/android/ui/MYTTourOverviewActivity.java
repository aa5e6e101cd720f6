/*
 * Shows one tour and the actions its state allows; the tour is looked up in the application model
 * by the version group id that the intent carries. onCreate makes that tour the current one,
 * builds its palette, and fills in the fixed details once. updateView sets the price, progress,
 * status and button visibility, and runs on each start, on the model events that concern the tour,
 * and on download or delete broadcasts. Button taps go through onActionClicked, which starts the
 * download service, the billing flow, the coupon dialog, a background delete or the tour stop
 * screen. Each method reads the tour again from the model instead of keeping it.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.service.MYTDownloadToursService;
import com.alsanix.android.ui.dialog.MYTEnterCouponDialogFragment;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;
import com.alsanix.android.ui.widgets.MYTImageViewWithAspectRatio;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTUtil;
import com.alsanix.android.util.billing.IabHelper;
import com.alsanix.android.util.billing.IabResult;
import com.alsanix.android.util.billing.Purchase;

import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Overview of one tour: header image, description, duration, distance, stops and price, with the
 * actions its current state allows (buy, coupon, download, cancel, resume, delete, start), and sharing.
 */
public class MYTTourOverviewActivity extends MYTAbstractActivity implements MYTEnterCouponDialogFragment.FragmentListener, JSABroadcastReceiver,
		MYTShareSelectionDialogFragment.FragmentListener
{
	/**
	 * The intent key for the tour's version group id; a missing id reads as -1.
	 */
	private static final String TOUR_VERSION_GROUP_ID_EXTRA = "tour_version_group_id_extra";
	/**
	 * This request code is passed to the billing helper, which uses it to recognise its own result
	 * in onActivityResult.
	 */
	private static final int PURCHASE_REQUEST_CODE = 1001;

	/**
	 * Only the id is kept; the tour object itself is fetched through getTour on every use.
	 */
	private int mTourVersionGroupId;
	private JSABroadcastHandler mBroadcastHandler;

	private MYTImageViewWithAspectRatio mHeaderImageView;
	private TextView mDurationTextView, mDistanceTextView, mStopsTextView, mPriceTextView, mDescriptionTextView, mStatusTextView;
	private ProgressBar mProgressBar;
	/**
	 * All six action buttons share one click listener, which dispatches on the view id.
	 */
	private TextView mBuyButton, mCouponButton, mDownloadButton, mCancelButton, mDeleteButton, mStartButton;

	public static void startActivity(Activity activity, MYTTour tour)
	{
		Intent intent = new Intent(activity, MYTTourOverviewActivity.class);
		intent.putExtra(TOUR_VERSION_GROUP_ID_EXTRA, tour.mVersionGroupID);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mTourVersionGroupId = getIntent().getIntExtra(TOUR_VERSION_GROUP_ID_EXTRA, -1);
		MYTTour tour = getTour();
		// With no matching tour, the activity finishes before setting any content view, and the
		// return stops the rest of onCreate from running.
		if (tour == null)
		{
			JSALogUtil.e("MYTTourOverviewActivity - no tour for " + mTourVersionGroupId);
			finish();
			return;
		}
		MYTApplicationModel model = MYTApplication.getApplicationModel();
		// The current tour and its palette must be set first, because showTourDetails, setDetail
		// and the recolor methods read the palette back from the model.
		model.setCurrentTour(tour);
		model.setTourColorPalette(new MYTColorPalette(tour, model.getAppData()));

		setContentView(R.layout.tour_overview_activity);
		setTitle(tour.mName);
		mHeaderImageView = (MYTImageViewWithAspectRatio) findViewById(R.id.header_imageview);
		mDurationTextView = (TextView) findViewById(R.id.duration_textview);
		mDistanceTextView = (TextView) findViewById(R.id.distance_textview);
		mStopsTextView = (TextView) findViewById(R.id.stops_textview);
		mPriceTextView = (TextView) findViewById(R.id.price_textview);
		mDescriptionTextView = (TextView) findViewById(R.id.description_textview);
		mStatusTextView = (TextView) findViewById(R.id.status_textview);
		mProgressBar = (ProgressBar) findViewById(R.id.download_progressbar);
		mBuyButton = (TextView) findViewById(R.id.buy_button);
		mCouponButton = (TextView) findViewById(R.id.coupon_button);
		mDownloadButton = (TextView) findViewById(R.id.download_button);
		mCancelButton = (TextView) findViewById(R.id.cancel_download_button);
		mDeleteButton = (TextView) findViewById(R.id.delete_button);
		mStartButton = (TextView) findViewById(R.id.start_button);

		View.OnClickListener clickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onActionClicked(v.getId());
			}
		};
		for (View button : new View[]{mBuyButton, mCouponButton, mDownloadButton, mCancelButton, mDeleteButton, mStartButton})
		{
			button.setOnClickListener(clickListener);
		}

		// The fixed details are drawn once here; the parts that depend on the tour's state wait
		// for updateView in onStart.
		showTourDetails(tour);
		// The handler is created here but started in onStart and stopped in onStop, so broadcasts
		// refresh the view only while the screen is visible.
		mBroadcastHandler = new JSABroadcastHandler(this, this, MYTApplicationModel.EVENT_DOWNLOADED_TOUR, MYTApplicationModel.EVENT_DELETED_TOUR);

		if (savedInstanceState == null)
		{
			// Reported only on a fresh start, so rotations are not counted again.
			MYTGoogleAnalyticsUtil.sendScreen(String.format(MYTGoogleAnalyticsUtil.TOUR_OVERVIEW, getString(R.string.app_id), mTourVersionGroupId, tour.mName));
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		mBroadcastHandler.startHandling();
		updateView();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		mBroadcastHandler.stopHandling();
	}

	/**
	 * The model replaces its tours when they are reloaded, so the tour is always read from it.
	 */
	private MYTTour getTour()
	{
		return MYTApplication.getApplicationModel().getTour(mTourVersionGroupId);
	}

	private void showTourDetails(MYTTour tour)
	{
		MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
		String headerImage;
		// Phones use the phone header image and ratio. Tablets choose the landscape or portrait
		// image and ratio from the current orientation.
		if (!MYTApplication.getIsTablet(this))
		{
			mHeaderImageView.setTourHeaderPhoneRatio();
			headerImage = tour.mHeaderImagePhone;
		}
		else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			mHeaderImageView.setTourHeaderTabLandRatio();
			headerImage = tour.mHeaderImageLandscape;
		}
		else
		{
			mHeaderImageView.setTourHeaderTabPortRatio();
			headerImage = tour.mHeaderImagePortrait;
		}
		// A null or empty header image falls back to the tour's large thumbnail.
		MYTApplication.getImageLoader().displayImage(TextUtils.isEmpty(headerImage) ? tour.mThumbImageLarge : headerImage,
				mHeaderImageView, MYTApplication.getFadeInImageLoaderOptions());

		setDetail(mDurationTextView, tour.getFormattedTourDurationRange(), colorPalette.getDurationIcon());
		// Distances are metric only when the default units are METRIC; in every other case
		// getFormattedDistance receives false.
		boolean metric = MYTUtil.getDefaultDistanceUnits().equals(MYTUtil.DistanceUnits.METRIC);
		setDetail(mDistanceTextView, tour.getFormattedDistance(metric),
				tour.isDistanceIsReturn() ? colorPalette.getDistanceReturnIcon() : colorPalette.getDistanceOneWayIcon());
		// The point count serves twice: it selects the plural form and fills in the number, so 1
		// and 12 can get different wording.
		setDetail(mStopsTextView, getResources().getQuantityString(R.plurals.d_stops, tour.mPointCount, tour.mPointCount),
				colorPalette.getPointCountIcon());
		// A null description shows as empty text; otherwise the HTML is rendered as styled text.
		mDescriptionTextView.setText(tour.mDescription == null ? "" : Html.fromHtml(tour.mDescription));
		mDescriptionTextView.setTextColor(colorPalette.getTextColor());
		findViewById(R.id.parent_container).setBackgroundColor(colorPalette.getBackgroundColor());

		styleButton(mBuyButton, colorPalette.getDownloadButtonColor(), colorPalette);
		styleButton(mCouponButton, colorPalette.getCouponButtonColor(), colorPalette);
		styleButton(mDownloadButton, colorPalette.getDownloadButtonColor(), colorPalette);
		styleButton(mCancelButton, colorPalette.getDeleteButtonColor(), colorPalette);
		styleButton(mDeleteButton, colorPalette.getDeleteButtonColor(), colorPalette);
		styleButton(mStartButton, colorPalette.getStartButtonColor(), colorPalette);
	}

	private void setDetail(TextView textView, String text, Drawable icon)
	{
		textView.setText(text);
		// Null or empty text hides the row, so a missing value does not leave an icon with no text
		// beside it.
		textView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		textView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
		textView.setTextColor(MYTApplication.getApplicationModel().getTourColorPalette(false).getTextColor());
	}

	private void styleButton(TextView button, int color, MYTColorPalette colorPalette)
	{
		// Each button gets its own fill color, but all share the same stroke and text color.
		button.setBackgroundDrawable(colorPalette.createButtonDrawable(color, MYTColorPalette.BUTTON_STROKE));
		button.setTextColor(colorPalette.getTourDetailsActionButtonTextColor());
	}

	/**
	 * Shows the price, progress and the buttons that the tour's current state allows.
	 */
	private void updateView()
	{
		MYTTour tour = getTour();
		if (tour == null)
		{
			return;
		}
		MYTTour.TourState state = tour.getCurrentState();
		// The two states in which buying is offered; the price and the buy button are shown only
		// in these states.
		boolean locked = state == MYTTour.TourState.PURCHASABLE_ONLY || state == MYTTour.TourState.COUPON_AND_PURCHASABLE;
		mPriceTextView.setText(tour.getFormattedPrice());
		mPriceTextView.setVisibility(locked ? View.VISIBLE : View.GONE);

		mBuyButton.setVisibility(locked ? View.VISIBLE : View.GONE);
		mCouponButton.setVisibility(state == MYTTour.TourState.COUPON_ONLY || state == MYTTour.TourState.COUPON_AND_PURCHASABLE ? View.VISIBLE : View.GONE);
		// The download button covers a new download, a resumed one, or an update of an installed
		// tour. Its label follows the state: RESUME_DOWNLOAD gives resume, STARTABLE gives update,
		// and any other state gives download.
		boolean canDownload = state == MYTTour.TourState.DOWNLOADABLE || state == MYTTour.TourState.RESUME_DOWNLOAD
				|| (state == MYTTour.TourState.STARTABLE && tour.isUpdateAvailable());
		mDownloadButton.setVisibility(canDownload ? View.VISIBLE : View.GONE);
		mDownloadButton.setText(state == MYTTour.TourState.RESUME_DOWNLOAD ? R.string.resume_download
				: state == MYTTour.TourState.STARTABLE ? R.string.update_tour : R.string.download_tour);
		// Cancel is offered only while a download is initialising or running.
		boolean downloading = state == MYTTour.TourState.INITIALISING_DOWNLOAD || state == MYTTour.TourState.DOWNLOADING;
		mCancelButton.setVisibility(downloading ? View.VISIBLE : View.GONE);
		mDeleteButton.setVisibility(state == MYTTour.TourState.STARTABLE ? View.VISIBLE : View.GONE);
		mStartButton.setVisibility(state == MYTTour.TourState.STARTABLE ? View.VISIBLE : View.GONE);

		Integer percentage = MYTApplication.getApplicationModel().getDownloadPercentage(tour);
		boolean busy = downloading || state == MYTTour.TourState.INSTALLING || state == MYTTour.TourState.DELETING;
		mProgressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
		// The bar is determinate only in DOWNLOADING with a known percentage. Installing or
		// deleting shows it spinning, and a null percentage sets the progress to 0.
		mProgressBar.setIndeterminate(percentage == null || state != MYTTour.TourState.DOWNLOADING);
		mProgressBar.setProgress(percentage == null ? 0 : percentage);

		// The status is the percentage while downloading, the install message, the remaining size,
		// or the full download size. Any other state leaves it null, which hides the status view.
		String status = null;
		if (state == MYTTour.TourState.DOWNLOADING && percentage != null)
		{
			status = getString(R.string.downloading_d_percent, percentage);
		}
		else if (state == MYTTour.TourState.INSTALLING)
		{
			status = getString(R.string.installing_tour);
		}
		else if (state == MYTTour.TourState.RESUME_DOWNLOAD)
		{
			status = tour.getFormattedResumeDownloadSize();
		}
		else if (state == MYTTour.TourState.DOWNLOADABLE)
		{
			status = tour.getFormattedDownloadSize();
		}
		mStatusTextView.setText(status);
		mStatusTextView.setVisibility(TextUtils.isEmpty(status) ? View.GONE : View.VISIBLE);
	}

	private void onActionClicked(int id)
	{
		MYTTour tour = getTour();
		if (tour == null)
		{
			return;
		}
		if (id == R.id.buy_button)
		{
			buyTour(tour);
		}
		else if (id == R.id.coupon_button)
		{
			// The coupon dialog receives the tour id as a string and reports back to this activity
			// as its listener.
			MYTEnterCouponDialogFragment dialog = MYTEnterCouponDialogFragment.newInstance(String.valueOf(tour.mVersionGroupID));
			dialog.setFragmentListener(this);
			MYTUtil.showDialogFragment(this, dialog, MYTEnterCouponDialogFragment.TAG);
		}
		else if (id == R.id.download_button)
		{
			startDownloadService(tour, MYTDownloadToursService.Action.DOWNLOAD);
		}
		else if (id == R.id.cancel_download_button)
		{
			startDownloadService(tour, MYTDownloadToursService.Action.CANCEL);
		}
		else if (id == R.id.delete_button)
		{
			// The tour is marked as deleting and the model is told before the file delete runs in
			// the background.
			tour.setDeleting(true);
			MYTApplication.getApplicationModel().tourUpdated(tour);
			new MYTDatabaseUtil.DeleteTourFileAsyncTask(this, tour, false).execute();
		}
		else if (id == R.id.start_button)
		{
			MYTTourStopActivity.startActivity(this, tour);
		}
	}

	private void startDownloadService(MYTTour tour, MYTDownloadToursService.Action action)
	{
		Intent intent = new Intent(this, MYTDownloadToursService.class);
		// Downloading and cancelling share this single entry point to the service, which tells
		// them apart by the action extra.
		intent.putExtra(MYTDownloadToursService.TOUR_VERSION_GROUP_ID_EXTRA, tour.mVersionGroupID);
		intent.putExtra(MYTDownloadToursService.ACTION_EXTRA, action);
		startService(intent);
	}

	/**
	 * The purchase goes through the billing helper; only a successful purchase refreshes the
	 * inventory, which is what unlocks the tour.
	 */
	private void buyTour(MYTTour tour)
	{
		MYTApplication.getIabHelper().launchPurchaseFlow(this, tour.getSku(), PURCHASE_REQUEST_CODE, new IabHelper.OnIabPurchaseFinishedListener()
		{
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase)
			{
				if (result.isFailure())
				{
					// A failed purchase only shows a toast; the tour and the view stay as they
					// were.
					Toast.makeText(MYTTourOverviewActivity.this, R.string.purchase_failed, Toast.LENGTH_LONG).show();
				}
				else
				{
					MYTApplication.refreshPurchases();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.tour_overview_menu, menu);
		// The share icon comes from the tour palette, like the action bar colors.
		menu.findItem(R.id.menu_share).setIcon(MYTApplication.getApplicationModel().getTourColorPalette(false).getShareMenuIcon());
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.menu_share)
		{
			MYTShareSelectionDialogFragment dialog = MYTShareSelectionDialogFragment.newInstance();
			dialog.setFragmentListener(this);
			MYTUtil.showDialogFragment(this, dialog, MYTShareSelectionDialogFragment.TAG);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void shareItemSelected(MYTShareSelectionDialogFragment.ShareItem shareItem)
	{
		MYTShareActivity.startActivity(this, getTour(), shareItem);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The billing helper takes the results that belong to its purchase request; any other
		// result goes to the base class.
		if (!MYTApplication.getIabHelper().handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onEvent(JSAPropertyChangeEvent event)
	{
		super.onEvent(event);
		String name = event.getPropertyName();
		// Each of these model events can change the tour's state, price or progress, so each one
		// redraws the view.
		if (name.equals(MYTApplicationModel.EVENT_TOUR_UPDATED) || name.equals(MYTApplicationModel.EVENT_DOWNLOAD_PERCENTAGE)
				|| name.equals(MYTApplicationModel.EVENT_TOURS_LOADED) || name.equals(MYTApplicationModel.EVENT_INVENTORY_UPDATED))
		{
			updateView();
		}
	}

	@Override
	public void onReceiveBroadcast(String action, Intent intent)
	{
		// The handler listens only for the downloaded-tour and deleted-tour broadcasts, so each
		// one received redraws the view.
		updateView();
	}

	@Override
	protected void recolorActionBar()
	{
		// On this screen the action bar always uses the tour palette set in onCreate.
		recolorActionBar(MYTApplication.getApplicationModel().getTourColorPalette(false));
	}

	@Override
	protected void recolorActionBarText()
	{
		recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPalette(false));
	}
}
