/*
 * Runs as a background job that walks the application model's tour tree and synchronously loads
 * one cover image per tour through the shared image loader. execute checks the network and the
 * tour list first, hands the list to loadTourImage, which descends into entries that are not
 * tours, and then clears the model's pre-cached image set. The result is false when offline or
 * when there are no tours, true once the walk completes, and null when handleException runs after
 * an error. buildBundle separately packs a tour list into a Bundle.
 */
package com.alsanix.android.server.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

/**
 * Prefetches tour cover images
 */
public class MYTFetchCoverImagesJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    /**
     * Bundle key under which buildBundle stores the tours as a Parcelable array.
     */
    private static final String TOURS_EXTRA = "tours_extra";

    /**
     * Set from the application at the start of each networked run of execute and read by
     * loadTourImage, so loadTourImage must not be called before execute has set it.
     */
    private ImageLoader mImageLoader;

    /**
     * Converts the list to a MYTTour array sized to the list, because Bundle stores parcelable
     * arrays rather than lists; an empty list yields an empty array.
     */
    public static Bundle buildBundle(List<MYTTour> tours){
        Bundle b = new Bundle();
        b.putParcelableArray(TOURS_EXTRA, tours.toArray(new MYTTour[tours.size()]));
        return b;
    }

    @Override
    public Boolean execute(Context context, Bundle extras, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception {

        if (MYTApplication.isDebugging()) {
            JSALogUtil.e("MYTFetchCoverImagesJob : JOB STARTED");
        }
        long jobStart = System.currentTimeMillis();

        Boolean result = null;

        // Without a connection no image is requested and the job reports false.
        if (!JSANetworkUtil.isNetworkConnected(context)) {

            if( MYTApplication.isDebugging() ){
                JSALogUtil.e("MYTFetchCoverImagesJob : no network");
            }
            result = false;

        } else {

            mImageLoader = MYTApplication.getImageLoader();
            List<MYTTour> tours = MYTApplication.getApplicationModel().getTours();
            // A missing or empty tour list ends the run with false and nothing loaded.
            if( JSAArrayUtil.isEmpty(tours) ){
                if( MYTApplication.isDebugging() ){
                    JSALogUtil.e("MYTFetchCoverImagesJob - tours == null or size 0");
                }
                result = false;
            } else {


                // Blocks until every reachable image has been loaded, since loadTourImage uses
                // loadImageSync, so the pre-cache clear below runs only after the whole walk.
                loadTourImage(tours, context);

                // Clear out all the Images preCached
                MYTApplication.getApplicationModel().clearImagesPreCached();

                if (MYTApplication.isDebugging()) {
                    JSALogUtil.e("MYTFetchCoverImagesJob : JOB FINISHED : " + (System.currentTimeMillis() - jobStart));
                }
                result = true;

            }


        }

        return result;

    }

    /**
     * Reports the exception and returns null, so a failed run yields neither true nor false.
     */
    @Override
    public Boolean handleException(Context context, Bundle extras, Exception e,
            Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(e);
        return null;
    }

    /**
     * Walks the list depth first: an entry that is a tour and has a small thumbnail gets one image
     * load, and any other entry is descended into through getTours(), with that sub-list becoming
     * the list for the nested call.
     */
    public void loadTourImage(List<MYTTour> tours, Context context){


        for( MYTTour aTour : tours ){

            // A tour - do the download
            if( aTour.isTour() && (aTour.mThumbImageSmall != null) ){

                if( MYTApplication.isDebugging() ){
                    JSALogUtil.i("MYTFetchCoverImagesJob - get image for tour: " + aTour.mID);
                }

                String uri = null;

                // A parent id of 0 marks a top-level tour here; nested tours always use the small
                // image.
                if (aTour.mParentTourId == 0)
                {
                    // Top-level tours use the large image on tablets or when there are few tours
                    if( MYTUtil.isTablet() ){
                        uri = aTour.mThumbImageLarge;
                    } else {
                        // The count is the size of the list passed to this call, not of the whole
                        // tree. Example: on a phone with 12 top-level entries each gets
                        // mThumbImageSmall; with 10 or fewer each gets mThumbImageLarge.
                        if (tours.size() <= 10) {
                            uri = aTour.mThumbImageLarge;
                        } else {
                            uri = aTour.mThumbImageSmall;
                        }
                    }
                }
                else
                {
                    uri = aTour.mThumbImageSmall;
                }

                // uri is null when the chosen field, for example mThumbImageLarge, is null, and
                // that tour is then skipped with no fallback to the other size.
                if( uri != null ){
                    //just check if image is in cache
                    File imgLoc = mImageLoader.getDiscCache().get(uri);
                    if( MYTApplication.isDebugging() ){
                        JSALogUtil.i("get image for tour file exists: " + imgLoc.exists());
                    }

                    // Loads synchronously on this background thread; the cache lookup above only
                    // feeds the debug log.
                    mImageLoader.loadImageSync(uri);
                }

            }else{

                // Not a tour -- look through its sub tours
                loadTourImage(aTour.getTours(), context);

            }

        }

    }

}
