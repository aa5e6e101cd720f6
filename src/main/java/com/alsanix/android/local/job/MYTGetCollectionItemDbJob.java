package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Fetch all the data for a given collection item id
 */

public class MYTGetCollectionItemDbJob extends JSABackgroundJob.SimpleBackgroundJob<MYTDbCollectionItem> {

/**
 * The same key name is used by the collection jobs, but each job reads only its own bundle.
 */
public static final String EXTRA_COLLECTION_ITEM_ID = "EXTRA_COLLECTION_ITEM_ID";
/**
 * Build bundle containing the id of the collection item to fetch
 *
 * @return the constructed bundle
 */
public static Bundle buildBundle(int collectionItemId)
  {
     Bundle bundle = new Bundle();
     bundle.putInt(EXTRA_COLLECTION_ITEM_ID, collectionItemId);
     return bundle;
  }

@Override public MYTDbCollectionItem execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppable) throws Exception {
  // ensure bundle has required extras
  if ((bundle == null ) || (!bundle.containsKey(EXTRA_COLLECTION_ITEM_ID))) {
    throw new IllegalArgumentException("No bundle");
  }
  int collectionItemId = bundle.getInt(EXTRA_COLLECTION_ITEM_ID , -1);
  return execute(context, collectionItemId);
}

/**
 * Unlike the collection lookup, a missing id only logs and returns null. SQL errors are printed
 * and also give null, or an item that has not been refreshed.
 */
public static MYTDbCollectionItem execute(Context context, Integer collectionItemId) throws Exception
  {
    // the collection item found, or null
     MYTDbCollectionItem dbCollectionItem=null;

     // get collection items dao
     Dao<MYTDbCollectionItem, Integer> collectionItemTable = MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class);

     // get collection item from db
     try {
        // retrieve collection items for that collectionItemId
        final List<MYTDbCollectionItem> list = collectionItemTable.queryBuilder()
           .selectColumns("_id")
           .where().eq("_id",collectionItemId).query();

       if (JSAArrayUtil.isEmpty(list)){
         Log.e("tag", "no collectionItem found for that id");
       }
       else {
         // get first result from list
         dbCollectionItem=list.get(0);
         Log.d("tag","collectionItem found!");
         // The query loaded only _id; refresh fills in the rest of the item.
         collectionItemTable.refresh(dbCollectionItem); // get latest version of the item from the db
         Log.d("tag","collectionItem refreshed");
       }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return dbCollectionItem;
  }

@Override public MYTDbCollectionItem handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppable) {
  MYTRaygunUtil.sendException(e);
  return null;
}

}
