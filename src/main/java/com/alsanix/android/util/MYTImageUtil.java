package com.alsanix.android.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import nz.co.meldavia.android.util.JSADeviceUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

public class MYTImageUtil {

	// ==============================================================================================
	// Inner Classes
	// ==============================================================================================

	/**
	 * Layer drawable that applies a white colour filter when pressed, checked
	 * or given a zero state.
	 */
	public static class StateDrawable extends LayerDrawable {

		/**
		 * Layers are drawn in array order, with the first at the bottom.
		 */
		public StateDrawable(Drawable[] layers) {
			super(layers);
		}

		@Override
		protected boolean onStateChange(int[] states) {

			boolean result = super.onStateChange(states);

			// Only the first matching state applies the white filter, and the loop stops there;
			// the result of the base class is returned unchanged.
			for (int state : states) {

				if (state == android.R.attr.state_pressed) {
					super.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
					break;
				} else if (state == android.R.attr.state_checked) {
					super.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
					break;
				} else if (state == 0) {
					super.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
					break;
				}
			}

			return result;
		}

		/**
		 * This returns true so the drawable is told about state changes and onStateChange runs at
		 * all.
		 */
		@Override
		public boolean isStateful() {
			return true;
		}
	}

	// ==============================================================================================
	// Static Methods
	// ==============================================================================================

	/**
	 * Displays header image for current device type and orientation. If there is
	 * an updated image available, it is used, otherwise the default image is
	 * displayed.
	 * 
	 * @param view
	 *            ImageView to display header image in.
	 */
	public static void displayHeaderImage(ImageView view) {

		// A null view makes the whole method do nothing.
		if (view != null) {

			Context context = MYTApplication.getContext();
			ImageLoader imageLoader = MYTApplication.getImageLoader();

			// Set default header image for current device type and orientation.
			int defaultImageResId = R.drawable.header_portrait;
			// Only tablets get a landscape header; phones keep the portrait image in either
			// orientation.
			if (MYTUtil.isTablet() && JSADeviceUtil.isOrientationLandscape(context)) {
				defaultImageResId = R.drawable.header_landscape;
			}

			// Both the app data and its images data can be null until they have been retrieved, so
			// each level is checked before use.
			if (MYTApplication.getApplicationModel().getAppData() != null
					&& MYTApplication.getApplicationModel().getAppData().mImagesData != null) {

				// App data has been retrieved and images data available, load
				// updated image if one is available.

				MYTAppData.ImagesData imagesData = MYTApplication.getApplicationModel().getAppData().mImagesData;

				// Use custom header image for current device type and
				// orientation.
				String customHeaderImage = imagesData.mHeaderPortrait;
				// This must pick the orientation the same way as the default above, so a custom
				// image and its fallback always match.
				if (MYTUtil.isTablet() && JSADeviceUtil.isOrientationLandscape(context)) {
					customHeaderImage = imagesData.mHeaderLandscape;
				}

				if (shouldLoadUpdatedImage(customHeaderImage)) {
					// Load custom image.
					imageLoader.displayImage(customHeaderImage, view);
				} else {
					// Load default image.
					imageLoader.displayImage("drawable://" + defaultImageResId, view);
				}

			} else {
				// App data has not yet been retrieved or there is no images
				// data available, load default image.
				imageLoader.displayImage("drawable://" + defaultImageResId, view);
			}
		}
	}

	/**
	 * Displays loading image for current device type and orientation. If there
	 * is an updated image available, it is used, otherwise the default image is
	 * displayed.
	 * 
	 * @param view
	 *            ImageView to display loading image in.
	 */
	public static void displayLoadingImage(ImageView view) {

		// A null view makes the whole method do nothing.
		if (view != null) {

			Context context = MYTApplication.getContext();

			// Set default loading image resource for current device type and
			// orientation.
			int defaultImageResId = R.drawable.loading_phone_portrait;
			// Phones have one loading image; tablets choose between portrait and landscape, giving
			// three possible defaults.
			if (MYTUtil.isTablet()) {
				defaultImageResId = R.drawable.loading_tablet_portrait;
				if (JSADeviceUtil.isOrientationLandscape(context)) {
					defaultImageResId = R.drawable.loading_tablet_landscape;
				}
			}

			if (MYTApplication.getApplicationModel().getAppData() != null
					&& MYTApplication.getApplicationModel().getAppData().mImagesData != null) {

				// Load updated image resource if one is available, otherwise
				// load default resource.

				MYTAppData.ImagesData imagesData = MYTApplication.getApplicationModel().getAppData().mImagesData;

				// Use custom loading image for current device type and
				// orientation.
				String customLoadingImage = imagesData.mLoadingPhonePortrait;
				// This mirrors the default choice above so the custom and fallback images cover
				// the same device and orientation.
				if (MYTUtil.isTablet()) {
					customLoadingImage = imagesData.mLoadingTabletPortrait;
					if (JSADeviceUtil.isOrientationLandscape(context)) {
						customLoadingImage = imagesData.mLoadingTabletLandscape;
					}
				}

				if (shouldLoadUpdatedImage(customLoadingImage)) {
					// Load custom image.
					MYTApplication.getImageLoader().displayImage(customLoadingImage, view);
				} else {
					// Load default image.
					MYTApplication.getImageLoader().displayImage("drawable://" + defaultImageResId, view);
				}

			} else {
				// App data has not yet been retrieved or there is no images
				// data available, load default image.
				MYTApplication.getImageLoader().displayImage("drawable://" + defaultImageResId, view);
			}
		}
	}

	// ==============================================================================================
	// Private Methods
	// ==============================================================================================

	/**
	 * Determines whether an updated image should be loaded from the backend or
	 * a default image should be loaded from resources.
	 * 
	 * @param url
	 *            Url of updated image.
	 * @return True if we have network connectivity or image exists in cache and
	 *         this is not a demo environment, false otherwise.
	 */
	private static boolean shouldLoadUpdatedImage(String url) {

		// Both caches are read from the shared loader, so the check looks at the same caches that
		// displayImage will use for the same url.
		ImageLoader imageLoader = MYTApplication.getImageLoader();

		File file = imageLoader.getDiscCache().get(url);

		// A cached copy in either the memory or the disc cache counts, so an image seen before can
		// still be shown while offline.
		boolean imageExists = (imageLoader.getMemoryCache().get(url) != null || file.exists());
		boolean networkConnected = JSANetworkUtil.isNetworkConnected(MYTApplication.getContext());
		boolean demo = "production".equalsIgnoreCase("demo");
		// The updated image is tried when it is cached or the network is up; otherwise the caller
		// falls back to the bundled drawable.
		return (imageExists || networkConnected) && !demo;
	}
}
