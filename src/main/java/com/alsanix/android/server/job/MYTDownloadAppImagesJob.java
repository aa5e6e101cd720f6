/*
 * Fetches the app's loading and header images ahead of time through the shared Universal Image
 * Loader. The images data arrives serialized in the bundle made by buildBundle. execute fetches
 * the images for the current form factor one after another on the calling thread and returns true,
 * or false when there is no network or no images data.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

public class MYTDownloadAppImagesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    public static final String IMAGES_EXTRA = "IMAGES_EXTRA";

    public static Bundle buildBundle(MYTAppData.ImagesData imagesData) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(IMAGES_EXTRA, imagesData);
        return bundle;
    }

    @Override
    public Boolean execute(Context context, Bundle params, Handler resultHandler, JSAStoppableProcess stoppableProcess) throws Exception {

        if (MYTApplication.isDebugging())
            JSALogUtil.e("MYTDownloadAppImagesJob : JOB STARTED");

        if (!JSANetworkUtil.isNetworkConnected(context)) {
            if (MYTApplication.isDebugging())
                JSALogUtil.e("MYTDownloadAppImagesJob : no network");
            return false;
        }

        ImageLoader imageLoader = MYTApplication.getImageLoader();

        // The bundle itself must be non-null here; only a missing images entry is handled, by
        // returning false.
        MYTAppData.ImagesData imagesData = (MYTAppData.ImagesData) params.getSerializable(IMAGES_EXTRA);

        if (imagesData == null)
            return false;

        // Tablets fetch both tablet loading images and the landscape header, while phones fetch
        // only the portrait loading image. Every device then fetches the portrait header, so a
        // tablet makes four calls and a phone two.
        if (MYTUtil.isTablet()) {
            // loadImageSync blocks until each image is loaded, and the returned bitmaps are
            // discarded.
            imageLoader.loadImageSync(imagesData.mLoadingTabletLandscape);
            imageLoader.loadImageSync(imagesData.mLoadingTabletPortrait);
            imageLoader.loadImageSync(imagesData.mHeaderLandscape);
        } else {
            imageLoader.loadImageSync(imagesData.mLoadingPhonePortrait);
        }

        imageLoader.loadImageSync(imagesData.mHeaderPortrait);

        if (MYTApplication.isDebugging())
            JSALogUtil.e("MYTDownloadAppImagesJob : JOB FINISHED");

        return true;
    }

    @Override
    public Boolean handleException(Context context, Bundle bundle, Exception e, Handler handler, JSAStoppableProcess stoppableProcess) {
        // Failures while loading are printed and reported, and the job returns false.
        e.printStackTrace();
        MYTRaygunUtil.sendException(e);
        return false;
    }

}
