/*
 * Empties the geofence table through its ORMLite DAO and reports success as a Boolean, either as a
 * job or through the static execute called directly.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Deletes all rows of the database table with geofences.<br/>
 * Does not touch with GoogleAPIClient
 */
public class MYTDeleteGeofencesDbJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{

// <editor-fold desc="Entry Point">
@Override public Boolean execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppable) throws Exception {
  return execute();
}

public static Boolean execute()
  {
     Boolean result = false;
     try {
       Dao<MYTDbGeoFence, Integer> geoFenceTable = MYTApplication.getDbHelper().getTable(MYTDbGeoFence.class);
       // A delete builder with no where clause removes every row in the table.
       geoFenceTable.deleteBuilder().delete();
       result = true;
     } catch (Exception e) {
       e.printStackTrace();
       MYTRaygunUtil.sendException(e);
     }
     // False means the delete threw. That exception has already been printed and reported here.
     return result;
  }

@Override public Boolean handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppable) {
  MYTRaygunUtil.sendException(e);
  return false;
}


// </editor-fold>


}
