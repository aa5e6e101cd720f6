/*
 * Binds media objects to fixed-height rows of a horizontal TwoWayView, sizing each row to its
 * image's aspect ratio. The row layout and the ImageWrapper class go to JSACustomArrayAdapter, and
 * updateRow fills a row for each item. Images load through the shared ImageLoader from
 * MYTApplication, with a play icon shown over videos.
 */
package com.alsanix.android.ui.collectiondetails;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import org.lucasr.twowayview.TwoWayView;

@SuppressWarnings("unchecked")
public class MYTCollectionDetailsImagePagerAdapter extends JSACustomArrayAdapter<MYTDbMediaObject, MYTCollectionDetailsImagePagerAdapter.ImageWrapper> {

	private final ImageLoader mImageLoader;

	public MYTCollectionDetailsImagePagerAdapter(Context context, List<MYTDbMediaObject> data) {
		super(ImageWrapper.class, context, R.layout.tourstop_image_row, data);

		// Image loader
		mImageLoader = MYTApplication.getImageLoader();
	}

	@Override
	protected void updateRow(ImageWrapper wrapper, MYTDbMediaObject image) {
		if (MYTApplication.isDebugging()) JSALogUtil.i("MYTCollectionDetailsImagePagerAdapter.updateRow");

		// Width follows the fixed height: an 800 by 600 image with a 150 px height dimension gives
		// ratio 1.333 and a width of 200 px.
		float glh = image.getGalleryBrowseHeight();
		float glw = image.getGalleryBrowseWidth();
		float ratio = glw / glh;
		int newHeight = (int) getContext().getResources().getDimension(R.dimen.tour_coverimageview_height);

		// Cleared first so a reused row does not show its previous image while the new one loads.
		wrapper.mImageView.setImageBitmap(null); // Clear the previous image

		int newWidth = (int) (newHeight * ratio);

		TwoWayView.LayoutParams twp = new TwoWayView.LayoutParams(newWidth, newHeight);
		wrapper.mParentView.setLayoutParams(twp);
		wrapper.mParentView.requestLayout();

		String cachedImagePath = image.getGalleryBrowseUrl();

		mImageLoader.displayImage(cachedImagePath, wrapper.mImageView);

		// Set on every bind so a reused row never keeps the icon from an earlier video.
		wrapper.mPlayVideoImageView.setVisibility(image.isVideo() ? View.VISIBLE : View.GONE);
	}

	public static class ImageWrapper extends JSACustomRowWrapper {

		private final FrameLayout mParentView;
		private final ImageView mImageView;
		private final ImageView mPlayVideoImageView;

		/**
		 * Looks the views up once per row view; mParentView is the row root itself, cast to
		 * FrameLayout.
		 */
		public ImageWrapper(View base) {
			super(base);

			mParentView = (FrameLayout) base;
			mImageView = (ImageView) base.findViewById(R.id.imageview);
			mPlayVideoImageView = (ImageView) base.findViewById(R.id.play_video_imageview);
		}

	}

}
