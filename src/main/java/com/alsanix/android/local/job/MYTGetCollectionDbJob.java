/*
 * Loads one collection by id through ORMLite. The job entry point validates the bundle and calls
 * the static execute, which fetches the row by id and then refreshes it to fill every field.
 * Failures are either reported with a null result by handleException or turned into a null return
 * inside execute.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Fetch the collection with a given id from the database.
 */
public class MYTGetCollectionDbJob extends JSABackgroundJob.SimpleBackgroundJob<MYTDbCollection>
{

//--------------------------------------------------
// Class variables
//--------------------------------------------------

public static final String EXTRA_COLLECTION_ID ="EXTRA_COLLECTION_ID";

/**
 * Stores the id under the key that the job entry point requires.
 */
public static Bundle buildBundle(int collectionId)
   {
      Bundle bundle = new Bundle();

      bundle.putInt(EXTRA_COLLECTION_ID, collectionId);
      return bundle;
   }

//--------------------------------------------------
// Job
//--------------------------------------------------


@Override public MYTDbCollection execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppable) throws Exception
   {
      //Get the collection Id from the bundle
      if ((bundle == null ) || (!bundle.containsKey(EXTRA_COLLECTION_ID))) throw new IllegalArgumentException("No bundle");

      // The key was checked above, so -1 appears only when the stored value is not an int.
      int collectionId = bundle.getInt(EXTRA_COLLECTION_ID , -1);

      MYTDbCollection dbCollection=execute(context, collectionId);

      return dbCollection;
   }

/**
 * The query selects only _id. The refresh below then reloads the full row into the same object.
 */
public static MYTDbCollection execute(Context context, Integer collectionId) throws Exception
   {
      MYTDbCollection dbCollection=null;

      // get collections dao
      Dao<MYTDbCollection, Integer> collectionTable = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
      // get collection from db
      try {

         // retrieve collection for that Id
         final List<MYTDbCollection> list = collectionTable.queryBuilder()
               .selectColumns("_id")
               .where().eq("_id",collectionId).query();

         // This plain Exception is not caught by the SQLException handler below, so it propagates
         // out of execute.
         if (JSAArrayUtil.isEmpty(list))
         {
            throw new Exception("No collection found for id "+ collectionId);
         }
         // get first result from list
         dbCollection=list.get(0);

         // get latest version of the item from the db
         collectionTable.refresh(dbCollection);
      } catch (SQLException e) {
         // An SQLException is only printed. If the query threw, null is returned. If only the
         // refresh threw, the object holding just its id is returned.
         e.printStackTrace();
      }

      return dbCollection;
   }

/**
 * Reports the exception and returns null
 */
@Override public MYTDbCollection handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppable) {
  // Reports the exception and returns null, the same result the caller sees when execute catches
  // an SQLException from the query.
  MYTRaygunUtil.sendException(e);
  return null;
}

}
