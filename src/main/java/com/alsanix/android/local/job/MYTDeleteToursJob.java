/*
 * Un-downloads tours. For each tour it deletes the tour's attachment, polyline and stop rows and
 * resets its download fields in one SQLite transaction, then removes its storage folder and
 * refreshes the application model. The job entry point reads the tours from a bundle built by
 * buildBundle, runs the static execute, and sends an event_deleted_tour broadcast when that
 * returns true. Before any deletion, playback is stopped if the playing stop belongs to one of the
 * tours.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.widgets.MYTMediaMixin;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.broadcast.JSABroadcastSender;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Job for removing all local data and files for the given tours, effectively undownloading them
 */
public class MYTDeleteToursJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{

//--------------------------------------------------
// Class variables
//--------------------------------------------------

private static final String TOURS_EXTRA          = "tours_extra";
private static final String TOUR_IDS_EXTRA       = "tour_ids_extra";
/**
 * When this extra is absent, the job entry point reads it as false.
 */
private static final String WAS_FOR_UPDATE_EXTRA = "was_for_update_extra";

//--------------------------------------------------
// Job
//--------------------------------------------------


@Override public Boolean execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppable) throws Exception {
  ArrayList<MYTTour> tours = bundle.getParcelableArrayList(TOURS_EXTRA);
  boolean wasForUpdate = bundle.getBoolean(WAS_FOR_UPDATE_EXTRA, false);

  Boolean result = execute(tours, wasForUpdate);

  // The static execute ends by returning true, so the broadcast goes out whenever it completes
  // without throwing.
  if (result)
    JSABroadcastSender.sendBroadcast(context, "event_deleted_tour");

  // return
  return result;
}

public static Boolean execute(ArrayList<MYTTour> tours, boolean wasForUpdate)
   {
      // stop the media player if it is playing a stop from one of these tours
      MYTMediaMixin mediaPlayerMixin = MYTApplication.getMediaPlayerMixin();
      // Tours are matched by version group ID, not by tour ID. stop() runs once for each tour in
      // the list whose group matches.
      if (mediaPlayerMixin.getTourStopPlaying() != null) {
         for (MYTTour tour : tours) {
            if (tour.mVersionGroupID == mediaPlayerMixin.getTourStopPlaying().getVersionGroupId()) {
               mediaPlayerMixin.stop();
            }
         }
      }


      final Dao<MYTTourStop, Integer> tourStopDao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
      final Dao<MYTTourStopAttachment, Integer> tourStopAttachmentDao = MYTApplication.getDbHelper().getTable(MYTTourStopAttachment.class);
    final Dao<MYTTour, Integer> tourDao = MYTApplication.getDbHelper().getTable(MYTTour.class);
    final Dao<MYTPolyline, Integer> polylineDao = MYTApplication.getDbHelper().getTable(MYTPolyline.class);
    // Writes go through the ORMLite DAOs, while this raw database handle only brackets each tour's
    // work in a transaction.
    final SQLiteDatabase db = MYTApplication.getDbHelper().getWritableDatabase();

    // for each tour to be removed
      for (MYTTour tour : tours) {

        // debugging
         if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("~ Deleting tour ~ " + tour.mName); }

         // start timer
        long jobTime = System.currentTimeMillis();

         // start transaction
        db.beginTransaction();
        // Each tour gets its own transaction. An SQLException is caught per tour, so the loop
        // moves on to the next tour instead of aborting the whole list.
        try {
          // Replaces the parcelled tour with its current database row, so the reset and update
          // below work on fresh values.
          tour = tourDao.queryForSameId(tour); // fetch tour from db


          // mark the tour as being deleted
          tour.setDeleting(true);

           // debugging
           if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Deleting attachments"); }

          // delete tour attachments from database
           long startTime = System.currentTimeMillis();
           // Stops are found by version group here, but deleted further down by tour_id.
           // Attachments are therefore removed for every stop in the group.
           List <MYTTourStop> tourStops = tourStopDao.queryBuilder().where().eq("tour_version_group_id", tour.mVersionGroupID).query();

           if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("num stops from db [" + tourStops.size() + "]"); }

           int numDeleted = 0;
           for (MYTTourStop stop : tourStops) {
              if (stop.getTourVersionGroupId() == tour.mVersionGroupID) {
                 // Sends one DELETE per stop, keyed by point_id = stop id. For 20 stops that is 20
                 // statements, and numDeleted adds up all their row counts for the log.
                 DeleteBuilder<MYTTourStopAttachment, Integer> qbAttachment = tourStopAttachmentDao.deleteBuilder();
                 Where<MYTTourStopAttachment, Integer> where = qbAttachment.where();
                 where.eq("point_id", stop.getId());

                 PreparedDelete<MYTTourStopAttachment> preparedDelete = qbAttachment.prepare();
                 numDeleted += tourStopAttachmentDao.delete(preparedDelete);
              }
           }

          if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("done attachments - [deleted " + numDeleted + "] [time: " + (System.currentTimeMillis() - startTime) + "]"); }


          // debugging
           startTime = System.currentTimeMillis();
           if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Deleting polylines"); }

          // delete tour polylines from databse
          DeleteBuilder<MYTPolyline, Integer> qbPolyline = polylineDao.deleteBuilder();
          // The raw Where is reused below for the stop delete, since each builder hands back its
          // own where.
          Where where = qbPolyline.where();
          where.eq("tour_id", tour.mID);

          PreparedDelete<MYTPolyline> preparedDeletePolyline = qbPolyline.prepare();
          // numDeleted is overwritten at each stage, so each log line shows only that stage's
          // count.
          numDeleted = polylineDao.delete(preparedDeletePolyline);

          if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("done polylines - [deleted " + numDeleted + "] [time: " + (System.currentTimeMillis() - startTime) + "]"); }


          // debugging
          startTime = System.currentTimeMillis();
          if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Deleting stops"); }
          // delete tour stops from database
          DeleteBuilder<MYTTourStop, Integer> qbStop = tourStopDao.deleteBuilder();
          where = qbStop.where();
          where.eq("tour_id", tour.mID);

          PreparedDelete<MYTTourStop> preparedDelete = qbStop.prepare();
          numDeleted = tourStopDao.delete(preparedDelete);

          if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("done stops - [deleted " + numDeleted + "] [time: " + (System.currentTimeMillis() - startTime) + "]"); }


          // reset the tour values
          tour.mDownloaded = false;
          // Together with mDownloaded = false, these zeroed fields mark the tour as not
          // downloaded. The update below writes them inside the transaction.
          tour.mCurrentVersion = 0d;
          tour.mCurrentSize = 0L;


          // debugging
           if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Updating tour"); }
           startTime = System.currentTimeMillis();
           // remove the downloaded status - in transaction
          int numUpdated = tourDao.update(tour);
           // The transaction is marked successful before the files are removed, so a failure on
           // disk cannot roll back the database changes. An SQLException in the reload further
           // down also no longer rolls them back.
           if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("done tour - [updated rows " + numUpdated + "] [time: " + (System.currentTimeMillis() - startTime) + "]"); }

          // indicate all database ops successful
          db.setTransactionSuccessful();

          // debugging
           if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Deleting files and folders"); }
           startTime = System.currentTimeMillis();
          // delete the files from disk
          try {
            // The storage folder is keyed by version group ID and deleted recursively. An
            // IOException is only printed and does not change the result.
            File tourFilesDestination = MYTFileUtil.getTourStorageFolder(tour.mVersionGroupID);
            if (tourFilesDestination.exists()) {
              JSAFileUtil.deleteFileOrDirectory(tourFilesDestination);
            }
          } catch (IOException e) {
            e.printStackTrace();
          }

          // debugging
           if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("done deleting files - [time: " + (System.currentTimeMillis() - startTime) + "]"); }

           // debugging
           if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Finalising"); }
           startTime = System.currentTimeMillis();

          tour.setDeleting(false);

          // get the top level tours
          List<MYTTour> toursUpdated = tourDao.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();

          // update the tours in the application model
          MYTApplication.getApplicationModel().setTours(toursUpdated, true);
          // Reloads the tour after the update so that tourUpdated receives the state as stored.
          tour = tourDao.queryForSameId(tour);

          MYTApplication.getApplicationModel().tourUpdated(tour);
           if (MYTApplication.isDebugging()) { JSALogUtil.currentMethod("Job done! [time: " + (System.currentTimeMillis() - startTime) + "]"); }
        } catch (SQLException e) {
          e.printStackTrace();
          MYTRaygunUtil.sendException(e);
        }
        finally {
          // close transaction
          db.endTransaction();
        }

      } // end for


    // Tours whose database work threw an SQLException do not change this value. Exceptions of
    // other types propagate out of execute.
    return true;
   }



/**
 * Prints and reports the exception, then returns false, so no deleted-tour broadcast accompanies
 * this result.
 */
@Override public Boolean handleException(Context context, Bundle bundle, Exception exception, Handler uiThreadHandler, JSAStoppableProcess stoppable) {
  exception.printStackTrace();
  MYTRaygunUtil.sendException(exception);
  return false;
}

/**
 * Build a bundle with the tours which should be deleted
 * @param tours - the list of tours to delete
 * @return the bundle to pass to the job
 */
public static Bundle buildBundle(ArrayList<MYTTour> tours)
   {
      // The update flag is not stored here, so the job reads it as false.
      Bundle bundle = new Bundle();
      bundle.putParcelableArrayList(TOURS_EXTRA, tours);
      return bundle;
   }

/**
 * static method to make it easier to build this bundle safely
 *
 * @param wasForUpdate - boolean, was this deletion for the purposes to just delete before update
 * @return bundle
 */
public static Bundle buildBundle(MYTTour tour, boolean wasForUpdate)
   {
      // Wraps the single tour in a one-element list so the job reads it under the same key as the
      // multi-tour form.
      Bundle bundle = new Bundle();
      ArrayList<MYTTour> tours = new ArrayList<>(1);
      tours.add(tour);
      bundle.putParcelableArrayList(TOURS_EXTRA, tours);
      bundle.putBoolean(WAS_FOR_UPDATE_EXTRA, wasForUpdate);
      return bundle;
   }
}
