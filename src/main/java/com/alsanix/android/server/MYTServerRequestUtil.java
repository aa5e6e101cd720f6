/*
 * Gathers the request pieces shared by the server jobs and wraps each job in a background runner.
 * The static helpers build device query pairs, a User-Agent string and a Basic authorization
 * header from the application model's app data, so that data must be loaded before they are
 * called. Each nested class binds one job either to a JSABackgroundJobAsyncTask, given a bundle
 * built by the job's own buildBundle, or to an intent service whose static startService packs that
 * bundle and starts the service class. All the intent services go through
 * LoggedBackgroundJobIntentService, which fixes their thread count and a setting that depends on
 * debugging.
 */
package com.alsanix.android.server;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.server.job.MYTDownloadAppImagesJob;
import com.alsanix.android.server.job.MYTDownloadTourFileJob;
import com.alsanix.android.server.job.MYTFetchCoverImagesJob;
import com.alsanix.android.server.job.MYTGetUserLocationJob;
import com.alsanix.android.server.job.MYTSubmitCouponJob;

import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.playservices.android.background.job.JSAGetUserFuseLocationJob;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicNameValuePair;

public class MYTServerRequestUtil {

    public static final String CONTENT_ENCODING_HEADER = "Content-Encoding";
    public static final String ACCEPT_ENCODING_HEADER = "Accept-Encoding";
    public static final String GZIP = "gzip";
    public static final String USER_AGENT_HEADER = "User-Agent";

    /**
     * Returns the device platform and the Settings.Secure ANDROID_ID as name/value pairs. These
     * are the same two names MYTBaseServerJob.getParameters adds, but here both entries are always
     * present, even when the ID lookup returns null.
     */
    public static NameValuePair[] getAppValuePairs() {

        NameValuePair[] deviceParams = new NameValuePair[]{
                new BasicNameValuePair("device_platform", "android"),
                new BasicNameValuePair("device_udid", Settings.Secure.getString(
                        MYTApplication.getContext().getContentResolver(), Settings.Secure.ANDROID_ID))
        };

        return deviceParams;

    }

    /**
     * Joins app id, tour id, app version name, SDK level and default locale. For app id 7, tour id
     * 42, SDK 23 and locale en_US the string reads app_7_tour_42 <versionName> (Android; 23;
     * en_US).
     */
    public static String buildUserAgentString(MYTTour mTour) {
        return "app_" + MYTApplication.getApplicationModel().getAppData().mAppId + "_tour_" + mTour.mID + " " + JSAApplicationUtil.getAppVersionName(MYTApplication.getContext()) + " (Android; " + Build.VERSION.SDK_INT + "; " + Locale.getDefault().toString() + ")";
    }


    /**
     * Builds an Authorization header; the false argument selects the non-proxy header. The user
     * name is the app id as text and the password is the app token, both encoded as UTF-8.
     */
    public static Header constructBasicAuthHeader() {
        return BasicScheme.authenticate(new UsernamePasswordCredentials(String.valueOf(MYTApplication.getApplicationModel().getAppData().mAppId), MYTApplication.getApplicationModel().getAppData().mToken), "UTF-8", false);
    }

    public static class SubmitCouponAsyncTask extends JSABackgroundJobAsyncTask<MYTSubmitCouponJob.SubmitCouponResponse> {

        public SubmitCouponAsyncTask(Context context, @NonNull String tourVersionGroupId, @NonNull String couponCode, @NonNull String email) {
            super(new MYTSubmitCouponJob(), context, MYTSubmitCouponJob.buildBundle(tourVersionGroupId, couponCode, email));

        }

    }

    public static class FetchUserLocationIntentService extends LoggedBackgroundJobIntentService {

        public FetchUserLocationIntentService() {
            super(new MYTGetUserLocationJob());
        }

        /**
         * The bundle is built by JSAGetUserFuseLocationJob in LAST_LOCATION_OR_NULL mode, so a
         * null location is an accepted outcome for the job.
         */
        public static void startService(Context context) {
            startService(context, FetchUserLocationIntentService.class, JSAGetUserFuseLocationJob.buildBundle(JSAGetUserFuseLocationJob.LastLocationMode.LAST_LOCATION_OR_NULL));
        }

    }

    public static class FetchAppImagesIntentService extends LoggedBackgroundJobIntentService {

        public FetchAppImagesIntentService() {
            super(new MYTDownloadAppImagesJob());
        }

        public static void startService(Context context, MYTAppData.ImagesData imagesData) {
            startService(context, FetchAppImagesIntentService.class, MYTDownloadAppImagesJob.buildBundle(imagesData));
        }

    }

    public static class FetchCoverImagesIntentService extends LoggedBackgroundJobIntentService {

        public FetchCoverImagesIntentService() {
            super(new MYTFetchCoverImagesJob());
        }

        public static void startService(Context context, List<MYTTour> tours) {
            startService(context, FetchCoverImagesIntentService.class, MYTFetchCoverImagesJob.buildBundle(tours));
        }

    }

    /**
     * Runs the same download job as DownloadTourFileIntentService but on an AsyncTask, keyed by
     * the tour's version group id rather than its id.
     */
    public static class DownloadTourFileAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {

        public DownloadTourFileAsyncTask(Context context, MYTTour tour) {
            super(new MYTDownloadTourFileJob(), context, MYTDownloadTourFileJob.buildBundle(tour.mVersionGroupID));
        }

    }

    public static class DownloadTourFileIntentService extends LoggedBackgroundJobIntentService {

        public DownloadTourFileIntentService() {
            super(new MYTDownloadTourFileJob());
        }

        /**
         * Queues the service first, then flags the tour as initialising its download and passes it
         * to the application model's tourUpdated. The service does its work later, so the flag is
         * already set before any download work starts.
         */
        public static void startService(Context context, MYTTour tour) {
            startService(context, DownloadTourFileIntentService.class, MYTDownloadTourFileJob.buildBundle(tour.mVersionGroupID));
            tour.setInitialisingDownload(true);
            MYTApplication.getApplicationModel().tourUpdated(tour);
        }

    }

    /**
     * Base for every intent service in this class. The one-argument constructor uses a single
     * worker thread, and the third super argument is 30000 in debug runs and 0 otherwise.
     */
    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {
        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job) {
            super(job, 1, MYTApplication.isDebugging() ? 30000L : 0L);
        }

        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job, int threadCount) {
            super(job, threadCount, MYTApplication.isDebugging() ? 30000L : 0L);
        }
    }

}
