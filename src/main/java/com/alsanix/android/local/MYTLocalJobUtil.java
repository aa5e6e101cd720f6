/*
 * Wraps the local jobs for the two ways they are run. Each async task builds its job with a
 * parameter bundle and returns the job's result. Each intent service creates its job in a
 * no-argument constructor, as Android needs to start a service, and offers a startService helper
 * that names its own class. All four services go through one shared base constructor, so they run
 * with the same settings.
 */
package com.alsanix.android.local;

import android.content.Context;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.job.MYTGetCategoriesDbJob;
import com.alsanix.android.local.job.MYTGetTourStopDBJob;
import com.alsanix.android.local.job.MYTLoadCollectionsJob;
import com.alsanix.android.local.job.MYTMonitorGeofencesJob;
import com.alsanix.android.local.job.MYTUpdateToursWithInventoryPricesJob;
import com.alsanix.android.local.job.MYTUpgradeFromOldAppJob;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

/**
 * Background tasks and services for the local jobs.
 */
final public class MYTLocalJobUtil {

    /**
     * Gets the {@link MYTTourStop} of a version group id.
     */
    public static class GetTourStopDBAsyncTask extends JSABackgroundJobAsyncTask<MYTTourStop> {

        /**
         * The bundle carries the version group id to the job; the caller's context is passed
         * through.
         */
        public GetTourStopDBAsyncTask(Context context, int tourStopVersionGroupId) {
            super(new MYTGetTourStopDBJob(), context, MYTGetTourStopDBJob.buildBundle(tourStopVersionGroupId));
        }
    }

    /**
     * Gets the {@link MYTDbCategory} objects of a collection's items.
     */
    public static class GetCategoriesAsyncTask extends JSABackgroundJobAsyncTask<List<MYTDbCategory>> {

        /**
         * Uses the application context instead of one from the caller, so it needs only the
         * collection id.
         */
        public GetCategoriesAsyncTask(int collectionId) {
            super(new MYTGetCategoriesDbJob(), MYTApplication.getContext(), MYTGetCategoriesDbJob.buildBundle(collectionId));
        }
    }

    /**
     * Writes the store prices of the current inventory onto the tours.
     */
    public static class UpdateToursWithInventoryPrices extends LoggedBackgroundJobIntentService {

        public UpdateToursWithInventoryPrices() {
            super(new MYTUpdateToursWithInventoryPricesJob());
        }

        /**
         * Each startService helper passes its own class to the inherited startService, so callers
         * need only a context.
         */
        public static void startService(Context context) {
            startService(context, UpdateToursWithInventoryPrices.class);
        }
    }

    /**
     * Removes the files and database left by the old app.
     */
    public static class UpgradeFromOldAppIntentService extends LoggedBackgroundJobIntentService {

        public UpgradeFromOldAppIntentService() {
            super(new MYTUpgradeFromOldAppJob());
        }

        public static void startService(Context context) {
            startService(context, UpgradeFromOldAppIntentService.class);
        }
    }

    /**
     * Replaces the monitored geofences with the current ones.
     */
    public static class StartMonitoringGeofencesIntentService extends LoggedBackgroundJobIntentService {

        public StartMonitoringGeofencesIntentService() {
            super(new MYTMonitorGeofencesJob());
        }

        public static void startService(Context context) {
            startService(context, StartMonitoringGeofencesIntentService.class);
        }
    }

    /**
     * Loads the collections into the database: packaged pages first, then updates.
     */
    public static class LoadCollectionsIntentService extends LoggedBackgroundJobIntentService {

        public LoadCollectionsIntentService() {
            super(new MYTLoadCollectionsJob());
        }

        /**
         * The two flags are packed with MYTLoadCollectionsJob.buildBundle and read back by its
         * execute; the other services start without a bundle.
         */
        public static void startService(Context context, boolean checkForUpdates, boolean hasAppUpdated) {
            startService(context, LoadCollectionsIntentService.class, MYTLoadCollectionsJob.buildBundle(checkForUpdates, hasAppUpdated));
        }
    }

    //
    // Helpers
    //

    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {

        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job) {
            // The third argument depends on the build: 30000 when MYTApplication.isDebugging() is
            // true, otherwise 0. The second argument is 1 for every service.
            super(job, 1, MYTApplication.isDebugging() ? 30000L : 0L);
        }
    }
}
