/*
 * Wraps each local-database job in a ready-made background runner: async tasks for callers that
 * want a typed result, and intent services for fire-and-forget work. Every wrapper creates a fresh
 * job object and passes it to the shared background base classes, along with a context and an
 * argument bundle built by that job's own static buildBundle. The geofence read and insert
 * wrappers take the application context from MYTApplication, while the tour wrappers expect the
 * caller to supply one. Both intent services go through a private base that fixes the thread count
 * and a debug-dependent timing argument.
 */
package com.alsanix.android.eo.database;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.job.MYTDeleteToursJob;
import com.alsanix.android.local.job.MYTGetGeofenceDbJob;
import com.alsanix.android.local.job.MYTGetGeofencesDbJob;
import com.alsanix.android.local.job.MYTInsertOrUpdateGeofenceDbJob;
import com.alsanix.android.local.job.MYTInsertOrUpdateGeofencesDbJob;
import com.alsanix.android.local.job.MYTUpdateTourCouponDBJob;
import com.alsanix.android.local.job.MYTUpdateTourGeofencesDBJob;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.background.JSABackgroundJobIntentService;

/**
 * Background tasks and services for database jobs.
 */
final public class MYTDatabaseUtil {

    /**
     * Gets {@link MYTDbGeoFence} objects.
     */
    public static class GetGeofencesAsyncTask extends JSABackgroundJobAsyncTask<List<MYTDbGeoFence>> {

        /**
         * Takes no arguments, so the job runs with no bundle and loads every stored geofence; the
         * result type is the list the job produces.
         */
        public GetGeofencesAsyncTask() {
            super(new MYTGetGeofencesDbJob(), MYTApplication.getContext());
        }
    }

    /**
     * Get a {@link MYTDbGeoFence} object for a given geofence id {@link Integer}
     */
    public static class GetGeofenceAsyncTask extends JSABackgroundJobAsyncTask<MYTDbGeoFence> {

        /**
         * The id is packed into the job's bundle by MYTGetGeofenceDbJob.buildBundle, so the job
         * and this wrapper must agree on the bundle keys it defines.
         */
        public GetGeofenceAsyncTask(Integer geofenceId) {
            super(new MYTGetGeofenceDbJob(), MYTApplication.getContext(), MYTGetGeofenceDbJob.buildBundle(geofenceId));
        }
    }

    /**
     * Insert or update {@link MYTDbGeoFence} objects.
     */
    public static class InsertOrUpdateGeofencesAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {

        /**
         * Takes an ArrayList rather than a List because the job's buildBundle needs that concrete
         * type to put the geofences into the bundle.
         */
        public InsertOrUpdateGeofencesAsyncTask(ArrayList<MYTDbGeoFence> geoFences) {
            super(new MYTInsertOrUpdateGeofencesDbJob(), MYTApplication.getContext(), MYTInsertOrUpdateGeofencesDbJob.buildBundle(geoFences));
        }
    }

    /**
     * Insert or update a {@link MYTDbGeoFence} object.
     */
    public static class InsertOrUpdateGeofenceAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {

        public InsertOrUpdateGeofenceAsyncTask(MYTDbGeoFence geoFence) {
            super(new MYTInsertOrUpdateGeofenceDbJob(), MYTApplication.getContext(), MYTInsertOrUpdateGeofenceDbJob.buildBundle(geoFence));
        }
    }

    /**
     * Insert or update a {@link MYTDbGeoFence} object.
     */
    public static class InsertOrUpdateGeofenceIntentService extends LoggedBackgroundJobIntentService {

        /**
         * The intent service instantiates this no-argument constructor itself, so the job must be
         * fixed here rather than passed in.
         */
        public InsertOrUpdateGeofenceIntentService() {
            super(new MYTInsertOrUpdateGeofenceDbJob());
        }

        /**
         * Static entry point that launches the service by class name with the geofence in the
         * bundle; the service instance then runs the job built in the constructor above.
         */
        public static void startService(MYTDbGeoFence geoFence) {
            startService(MYTApplication.getContext(), InsertOrUpdateGeofenceIntentService.class, MYTInsertOrUpdateGeofenceDbJob.buildBundle(geoFence));
        }
    }

    /**
     * Update the geofence settings of a tour version group.
     */
    public static class UpdateTourGeofencesDBAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {

        /**
         * Both flags are nullable and are passed through to the job's bundle unchanged; only the
         * group id is required.
         */
        public UpdateTourGeofencesDBAsyncTask(Context context, @NonNull String tourVersionGroupId, @Nullable Boolean geofenceOn, @Nullable Boolean playStopWithoutGeofences) {
            super(new MYTUpdateTourGeofencesDBJob(), context, MYTUpdateTourGeofencesDBJob.buildBundle(tourVersionGroupId, geofenceOn, playStopWithoutGeofences));
        }
    }

    /**
     * Update the coupon of a tour version group.
     */
    public static class UpdateTourCouponDBAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {

        public UpdateTourCouponDBAsyncTask(Context context, @NonNull String tourVersionGroupId) {
            super(new MYTUpdateTourCouponDBJob(), context, MYTUpdateTourCouponDBJob.buildBundle(tourVersionGroupId));
        }
    }

    /**
     * Delete a list of {@link MYTTour} objects.
     */
    public static class DeleteToursIntentService extends LoggedBackgroundJobIntentService {

        public DeleteToursIntentService() {
            super(new MYTDeleteToursJob());
        }

        /**
         * The list is bundled here and deleted on the service's worker, so the caller gets no
         * result back.
         */
        public static void startService(Context context, ArrayList<MYTTour> toursToDelete) {
            startService(context, DeleteToursIntentService.class, MYTDeleteToursJob.buildBundle(toursToDelete));
        }
    }

    /**
     * Delete a {@link MYTTour} object.
     */
    public static class DeleteTourFileAsyncTask extends JSABackgroundJobAsyncTask<Boolean> {

        /**
         * Reuses the same delete job as the service above, but with the single-tour bundle
         * variant. The flag is unboxed with booleanValue(), so passing null throws before the task
         * is created.
         */
        public DeleteTourFileAsyncTask(Context context, MYTTour tourToDelete, Boolean wasToUpdateTour) {
            super(new MYTDeleteToursJob(), context, MYTDeleteToursJob.buildBundle(tourToDelete, wasToUpdateTour.booleanValue()));
        }
    }

    //
    // Helpers
    //

    private static class LoggedBackgroundJobIntentService extends JSABackgroundJobIntentService {

        /**
         * Fixes one worker thread and passes 30000 as the third argument when MYTApplication
         * reports debugging, otherwise 0.
         */
        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job) {
            super(job, 1, MYTApplication.isDebugging() ? 30000L : 0L);
        }

        LoggedBackgroundJobIntentService(JSABackgroundJob<?> job, int maxThreadCount) {
            super(job, maxThreadCount, MYTApplication.isDebugging() ? 30000L : 0L);
        }
    }
}
