package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Fetch all of the collection ids from the database.
 */
public class MYTGetCollectionIdsDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCollection>>
{

//--------------------------------------------------
// Job
//--------------------------------------------------


@Override public List<MYTDbCollection> execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppable) throws Exception {
  return execute();
}

/**
 * Returns collections holding only _id, updated_at and display_order, in ascending display order.
 * On a SQLException it returns an empty list.
 */
public static List<MYTDbCollection> execute()
   {
      List<MYTDbCollection> collectionList= new ArrayList<>(); // the list to store all fetched collection ids

      // get collections dao
      Dao<MYTDbCollection, Integer> collectionTable = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);

      // get collection ids from db
      try {
        // Other fields of the returned objects stay unloaded; callers must not rely on them.
        String[] columns = new String[]{ "_id", "updated_at", "display_order"};
        // request to get the collection ids, ordered by display order
        collectionList = collectionTable.queryBuilder().selectColumns(columns).orderBy("display_order", true).query();

    } catch (SQLException e) {
      e.printStackTrace();
      MYTRaygunUtil.sendException(e);
    }
    return collectionList;
  }

/**
 * Reports the exception
 *
 * @return an empty list
 */
@Override public List<MYTDbCollection> handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppable) {
  MYTRaygunUtil.sendException(e);
  return new ArrayList<>();
}

}
