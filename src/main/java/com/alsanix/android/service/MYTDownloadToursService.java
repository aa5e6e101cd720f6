package com.alsanix.android.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.job.MYTDeleteToursJob;
import com.alsanix.android.server.job.MYTDownloadTourFileJob;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.os.JSADirectedAsyncTask;
import nz.co.meldavia.android.service.JSASingleThreadedService;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Handles the downloading of tours. Supports multiple tour downloads queued.
 * 1 single threaded service waiting for download tasks, not holding up MainThread.
 * 1 AsyncTask handling downloads sequentially in the background. 
 * This AsyncTask uses the downloadTourFile job to do so.
 */
public class MYTDownloadToursService extends JSASingleThreadedService {

    // -------------------------------------------------------------------------
    // Constants
    // -------------------------------------------------------------------------

    // extras
    public static final String TOUR_VERSION_GROUP_ID_EXTRA = "tourid_extra";
    /**
     * Read back with getSerializableExtra and compared against CANCEL only, so a missing or null
     * action is handled as a download.
     */
    public static final String ACTION_EXTRA                = "action_extra";
    
    // -------------------------------------------------------------------------
    // Types
    // -------------------------------------------------------------------------

    public enum Action {
       /**
        * CANCEL removes a queued tour or stops the running download; any other value, including
        * none, queues the tour.
        */
       DOWNLOAD, CANCEL
    }

    // -------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------

    private LinkedList<MYTTour>    mQueue;
    private DownloadAsyncTask      mDownloadAsyncTask;

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    public MYTDownloadToursService() {
        // The single-threaded base runs intents one at a time on its own thread, while the task
        // runs on a worker and its callbacks on the main thread, so mQueue and mDownloadAsyncTask
        // are only touched under this service's lock.
        super("DownloadTourService");

        // The head of the queue is always the tour being downloaded while mDownloadAsyncTask is
        // non-null; later entries wait their turn.
        this.mQueue = new LinkedList<MYTTour>();
    }

    // -------------------------------------------------------------------------
    // Overrides
    // -------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {

        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // get tour version group id
        final int tourVersionGroupId = intent.getIntExtra(TOUR_VERSION_GROUP_ID_EXTRA, -1);

        // get action
        final Action action = (Action) intent.getSerializableExtra(ACTION_EXTRA);

        // get tour from app model
        final MYTTour tour = MYTApplication.getApplicationModel().getTour(tourVersionGroupId);
        
        // A missing extra gives -1, which normally finds no tour; the intent is then reported with
        // its id and the model's tour count, and dropped.
        if (tour == null) {
        	
        	// log exception
        	final Exception exception = new NullPointerException();
        	
        	// add extra info
        	final ArrayList<String> tags = new ArrayList<String>();
        	tags.add("Tour version_group_id : " + tourVersionGroupId);
        	final List<MYTTour> toursOnModel = MYTApplication.getApplicationModel().getTours();
        	tags.add("Tours on model : " + (toursOnModel != null ? toursOnModel.size() : null));

        	// send crash report
        	MYTRaygunUtil.sendException(exception, tags);
        	
        	// exit
        	return;
        }

        // handle action
        if (action == Action.CANCEL) {
            // Any action other than CANCEL, including a missing one, falls through to queueing a
            // download.
            cancel(tour);
        }
        else {
            addToQueue(tour);
        }
    }

    // -------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------

    // adds a tour to the download queue
    // note that this task could already be in the queue
    private synchronized void addToQueue(final MYTTour tour) {
        
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod(tour);
        }

        // Duplicates are not checked, so queueing a tour twice downloads it twice in sequence.
        mQueue.add(tour);
        
        // update tour in app model
        tour.setInitialisingDownload(true);
        // The model is told at once so the UI can show the tour as pending before its download
        // starts.
        MYTApplication.getApplicationModel().tourUpdated(tour);

        // start downloading immediately
        downloadIfRequired();
    }

    // downloads the tour task if there is no download task in progress
    private synchronized void downloadIfRequired() {
        
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod();
        }

        // download if required
        if (mDownloadAsyncTask == null && mQueue.peek() != null) {
            
            if (MYTApplication.isDebugging()) {
                JSALogUtil.i("download asynctask started..");
            }

            // start the download
            mDownloadAsyncTask = new DownloadAsyncTask(mQueue.peek());
            // The tour stays at the head of the queue until onPostExecute or a cancel polls it
            // off.
            mDownloadAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    // cancels a download task
    private synchronized void cancel(final MYTTour tour) {
        
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod(tour);
        }
        
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod("mQueue.isEmpty(): " + mQueue.isEmpty());
        }

        // if queue is empty or tour being cancelled is different to current task
        if (mQueue.isEmpty() || mQueue.peek().mVersionGroupID != tour.mVersionGroupID) {
            
            // update tour in app model
            tour.setInitialisingDownload(false);
            tour.setDownloading(false);
            MYTApplication.getApplicationModel().tourUpdated(tour);
            
            // LinkedList.remove drops only the first equal entry, so a tour queued twice keeps its
            // later entry.
            mQueue.remove(tour);
        }
        else if (mDownloadAsyncTask != null) {

            // cancel(true) interrupts the worker; the download job also polls isStopped, so it can
            // end early.
            mDownloadAsyncTask.cancel(true);
            // Cleared here rather than in onPostExecute, which does not run for a cancelled
            // AsyncTask; otherwise the queue would stall.
            mDownloadAsyncTask = null;
            
            // update tour in app model
            tour.setInitialisingDownload(false);
            tour.setDownloading(false);
            MYTApplication.getApplicationModel().tourUpdated(tour);

            // Removes the head, which the check above showed is the cancelled tour.
            mQueue.poll();
        }

        // Called even after a cancel so the next queued tour starts at once.
        downloadIfRequired();
    }

    // -------------------------------------------------------------------------
    // Classes
    // -------------------------------------------------------------------------

    // deletes any previous download of the tour, then downloads its file(s)
    private class DownloadAsyncTask extends JSADirectedAsyncTask<Void, Void, Boolean> implements
            JSAStoppableProcess {

        // -------------------------------------------------------------------
        // Members
        // -------------------------------------------------------------------

        private final MYTTour mTour;

        // -------------------------------------------------------------------
        // Constructors
        // -------------------------------------------------------------------

        private DownloadAsyncTask(final MYTTour tour) {

            // The tour is fixed at construction and is always the queue head when the task starts.
            this.mTour = tour;
        }

        // -------------------------------------------------------------------
        // Overrides
        // -------------------------------------------------------------------

        @Override
        protected Boolean doInBackground(Void... params) {

            // Runs on a worker thread; only the download jobs run here, and the queue is left to
            // onPostExecute.
            if (MYTApplication.isDebugging()) {
                JSALogUtil.currentMethod();
            }

            // if tour previously downloaded then delete
            if (mTour.isDownloaded()) {

                // store tour in array
                final ArrayList<MYTTour> tours = new ArrayList<MYTTour>(1);
                // The delete job takes a list, so the single tour is wrapped in one.
                tours.add(mTour);

                // delete
                final Boolean success = MYTDeleteToursJob.execute(tours, true);
                if (MYTApplication.isDebugging()) {
                    JSALogUtil.currentMethod("delete job : " + success);
                }

                // update ui
                updateModelState();
            }

            // download
            final Boolean success = MYTDownloadTourFileJob.execute(mTour, this);
            if (MYTApplication.isDebugging()) {
                JSALogUtil.currentMethod("download job : " + success);
            }

            // A null result would fail to unbox in onPostExecute's if-test.
            return success;
        }

        @Override
        protected void onPostExecute(Boolean downloadSuccessful) {

            // Runs on the main thread, and only when the task was not cancelled.
            super.onPostExecute(downloadSuccessful);

            if (MYTApplication.isDebugging()) {
                JSALogUtil.currentMethod();
            }

            synchronized (MYTDownloadToursService.this) {
                // remove completed task
                mQueue.poll();

                // reset
                mDownloadAsyncTask = null;
            }

            // update ui
            updateModelState();
            
            // tour just downloaded
            if (downloadSuccessful) {
            	// Sent only on success, so listeners can reload the downloaded tour.
            	JSABroadcastSender.sendBroadcast(getApplicationContext(), "event_downloaded_tour");
            }

            // start another download if required
            downloadIfRequired();
        }

        @Override
        public boolean isStopped() {

            // Lets the download job stop early once cancel has been called.
            return isCancelled();
        }

        // -------------------------------------------------------------------
        // Methods
        // -------------------------------------------------------------------

        // update states of tours in model
        private void updateModelState() {
            
            if (MYTApplication.isDebugging()) {
                JSALogUtil.currentMethod();
            }

            // Every queued tour, the one downloading included, is looked up in the model and
            // marked as initialising.
            // Iterates over a copy, since the service thread may queue or cancel tours meanwhile.
            final ArrayList<MYTTour> queue;
            synchronized (MYTDownloadToursService.this) {
                queue = new ArrayList<MYTTour>(mQueue);
            }
            for (final MYTTour tour : queue) {

                // get actual tour on model
                final MYTTour tourOnModel = MYTApplication.getApplicationModel().getTour(
                        tour.mVersionGroupID);
                
                if (MYTApplication.isDebugging()) {
                    // Assumes every queued tour is still in the model; a missing one throws here.
                    JSALogUtil.currentMethod("tour: " + tourOnModel.mName + " state? "
                            + tourOnModel.getCurrentState() + " downloaded? "
                            + tourOnModel.isDownloaded());
                }

                // update model
                tourOnModel.setInitialisingDownload(true);
                // Tells listeners on the model that the tour's state changed.
                MYTApplication.getApplicationModel().tourUpdated(tourOnModel);
            }
        }

    }
}
