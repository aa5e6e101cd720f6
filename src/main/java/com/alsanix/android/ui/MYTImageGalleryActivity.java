/*
 * Shows either a tour stop's images or a collection item's media in a pager, depending on which
 * extra the intent carries, and can play a video over the pager. The two startActivity overloads
 * put the stop or the item into the intent together with a starting position, and onCreate reads
 * them back, trying the stop first. Playing a video hides the pager and shows the VideoView. When
 * the video completes or back is pressed, the pager is shown again. Analytics events are sent only
 * for stop videos, because only those set a label. The action bar takes the tour palette only when
 * a stop is shown.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.widgets.MYTImagePager;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import java.util.ArrayList;

/**
 * Full screen gallery of a stop's or a collection item's images; videos play in place over it.
 */
public class MYTImageGalleryActivity extends MYTAbstractActivity
{
	/**
	 * The stop and the collection item go under separate keys, so onCreate can tell from a null
	 * stop that an item was sent.
	 */
	private static final String TOURSTOP_EXTRA = "tourstop_extra";
	private static final String COLLECTION_ITEM_EXTRA = "collection_item_extra";
	private static final String POSITION_EXTRA = "position_extra";

	private MYTTourStop mTourStop;
	private MYTImagePager mImagePager;
	private VideoView mVideoView;
	/**
	 * The analytics label of the playing video. It is null for collection item videos, which turns
	 * their events off in sendVideoEvent.
	 */
	private String mVideoLabel;

	public static Intent startActivity(Activity activity, MYTTourStop tourStop, int position)
	{
		Intent intent = new Intent(activity, MYTImageGalleryActivity.class);
		// The cast selects the Parcelable putExtra overload, which getParcelableExtra reads back
		// in onCreate.
		intent.putExtra(TOURSTOP_EXTRA, (Parcelable) tourStop);
		intent.putExtra(POSITION_EXTRA, position);
		activity.startActivity(intent);
		return intent;
	}

	public static Intent startActivity(Activity activity, MYTDbCollectionItem item, int position)
	{
		Intent intent = new Intent(activity, MYTImageGalleryActivity.class);
		intent.putExtra(COLLECTION_ITEM_EXTRA, item);
		intent.putExtra(POSITION_EXTRA, position);
		activity.startActivity(intent);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.image_gallery_activity);
		mImagePager = (MYTImagePager) findViewById(R.id.image_pager);
		mVideoView = (VideoView) findViewById(R.id.videoview);
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				sendVideoEvent(MYTGoogleAnalyticsUtil.DLVIDEO_ACTION_COMPLETED, mp.getDuration());
				hideVideo();
			}
		});

		// With no position given, the pager opens at the first entry, index 0.
		int position = getIntent().getIntExtra(POSITION_EXTRA, 0);
		mTourStop = getIntent().getParcelableExtra(TOURSTOP_EXTRA);
		// A stop takes precedence. Without one, the intent must carry a collection item, because
		// the item is used below with no null check.
		if (mTourStop != null)
		{
			setTitle(mTourStop.getName());
			mImagePager.setPhotos(new ArrayList<>(mTourStop.getTourStopImages()), position, mTourStop);
			if (savedInstanceState == null)
			{
				MYTTour tour = MYTApplication.getApplicationModel().getCurrentTour();
				// The tour name falls back to an empty string when the model has no current tour.
				MYTGoogleAnalyticsUtil.sendScreen(String.format(MYTGoogleAnalyticsUtil.TOUR_IMAGES, getString(R.string.app_id),
						mTourStop.getTourVersionGroupId(), tour != null ? tour.mName : "", mTourStop.getName()));
			}
		}
		else
		{
			MYTDbCollectionItem item = getIntent().getParcelableExtra(COLLECTION_ITEM_EXTRA);
			setTitle(item.getName());
			mImagePager.setPhotos(new ArrayList<>(item.getMediaObjects()), position, null);
		}
	}

	/**
	 * Plays a stop's downloaded video.
	 */
	public void startVideo(MYTTourStopAttachment attachment, int tourVersionGroupId, int tourStopVersionGroupId)
	{
		mVideoLabel = String.format(MYTGoogleAnalyticsUtil.MEDIA_LABEL, getString(R.string.app_id), tourVersionGroupId, tourStopVersionGroupId);
		// Only valid for a gallery opened with a stop, because the file path is built from
		// mTourStop.
		playVideo(Uri.parse(mTourStop.getAbsoluteFilePath(attachment)));
	}

	/**
	 * Plays a collection item's video from its address.
	 */
	public void startVideo(MYTDbMediaObject mediaObject)
	{
		mVideoLabel = null;
		playVideo(Uri.parse(mediaObject.getUrl()));
	}

	private void playVideo(Uri uri)
	{
		// INVISIBLE, unlike GONE, keeps the pager laid out while the video is showing.
		mImagePager.setVisibility(View.INVISIBLE);
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.setVideoURI(uri);
		mVideoView.start();
		// The start of a video is always reported at position 0.
		sendVideoEvent(MYTGoogleAnalyticsUtil.DLVIDEO_ACTION_START, 0);
	}

	private void hideVideo()
	{
		// stopPlayback releases the player, so a later playVideo begins from a fresh state.
		mVideoView.stopPlayback();
		mVideoView.setVisibility(View.GONE);
		mImagePager.setVisibility(View.VISIBLE);
	}

	private void sendVideoEvent(String action, int positionMillis)
	{
		if (mVideoLabel != null)
		{
			// The position is sent in whole seconds, truncated; for example, 90500 ms is sent as
			// 90.
			MYTGoogleAnalyticsUtil.sendEvent(MYTGoogleAnalyticsUtil.MEDIA_CATEGORY, action, mVideoLabel, positionMillis / 1000);
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back first closes a visible video, reporting a pause at its current position. Only when
		// no video is showing does it leave the screen.
		if (mVideoView.getVisibility() == View.VISIBLE)
		{
			sendVideoEvent(MYTGoogleAnalyticsUtil.DLVIDEO_ACTION_PAUSE, mVideoView.getCurrentPosition());
			hideVideo();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void recolorActionBar()
	{
		// Stop galleries use the tour palette, while collection galleries keep the base class
		// colors.
		if (mTourStop != null)
		{
			recolorActionBar(MYTApplication.getApplicationModel().getTourColorPalette(false));
		}
		else
		{
			super.recolorActionBar();
		}
	}

	@Override
	protected void recolorActionBarText()
	{
		if (mTourStop != null)
		{
			recolorActionBarText(MYTApplication.getApplicationModel().getTourColorPalette(false));
		}
		else
		{
			super.recolorActionBarText();
		}
	}
}
