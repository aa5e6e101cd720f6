/*
 * Returns the distinct categories used by items of one collection, sorted by name, using a
 * hand-written SQL join over the category, join and item tables. The job entry point validates the
 * bundle and calls the static execute. That method runs the query, converts each cursor row into a
 * category, and closes the cursor. A failure is reported and the result becomes null.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.util.MYTRaygunUtil;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Fetch the categories used by the items of a given collection from the database.
 */
public class MYTGetCategoriesDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCategory>>
{

//--------------------------------------------------
// Class variables
//--------------------------------------------------

public static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";


//--------------------------------------------------
// Job
//--------------------------------------------------

 public static Bundle buildBundle(int collectionId)
   {
      // Stores the collection id under the key that execute checks for.
      Bundle bundle = new Bundle();
      bundle.putInt(EXTRA_COLLECTION_ID, collectionId);
      return bundle;
   }


@Override public List<MYTDbCategory> execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppable) throws Exception {
  // A missing key throws here rather than running the query with the -1 default.
  if ((bundle == null ) || (!bundle.containsKey(EXTRA_COLLECTION_ID)) ){
    throw new IllegalArgumentException("No bundle");
  }

  // The -1 default applies only when the stored value is not an int.
  int collectionId = bundle.getInt(EXTRA_COLLECTION_ID , -1);
  return execute(context, collectionId);
}

public static List<MYTDbCategory> execute(Context context, Integer collectionId) throws Exception
   {
      // get SQLite db
      SQLiteDatabase db = MYTApplication.getDbHelper().getReadableDatabase();

      String query = createQuery(collectionId);
      Cursor cursor = !(db instanceof SQLiteDatabase)?
              db.rawQuery(query, null)
              : SQLiteInstrumentation.rawQuery(db, query, null);
      // The cursor is closed in the finally block even if a row conversion throws, and that
      // exception then propagates to the caller.
      List<MYTDbCategory> categories;
      try {
         categories = convertCursorToItems(cursor);
      } finally {
         cursor.close();
      }
      return categories;
   }

/**
 * Reports the exception and returns null
 */
@Override public List<MYTDbCategory> handleException(Context context, Bundle bundle, Exception e, Handler uiThreadHandler, JSAStoppableProcess stoppable) {
  MYTRaygunUtil.sendException(e);
  // Callers receive null on failure, not an empty list. An empty list means the query ran and
  // found no categories.
  return null;
}


//--------------------------------------------------
// Utility methods
//--------------------------------------------------

   private static String createQuery(int collectionId)
   {
      // Links the category, join and item tables, keeps items of the given collection, and groups
      // by category id so each category appears once. If items A and B of collection 7 both use
      // category 5, category 5 is returned a single time.
      return "SELECT COLLECTION_CATEGORY_TABLE._id,COLLECTION_CATEGORY_TABLE.name" +
            " FROM COLLECTION_CATEGORY_TABLE,COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE,COLLECTION_ITEM_TABLE" +
            " WHERE COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.collection_item = COLLECTION_ITEM_TABLE._id" +
            " AND COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.category = COLLECTION_CATEGORY_TABLE._id" +
            " AND collection = " + collectionId + " GROUP BY COLLECTION_CATEGORY_TABLE._id" +
            " ORDER BY COLLECTION_CATEGORY_TABLE.name";
   }

   /**
    * On an empty cursor, moveToFirst fails and isAfterLast is already true, so the loop never runs
    * and an empty list is returned.
    */
   private static ArrayList<MYTDbCategory> convertCursorToItems(Cursor cursor)
   {
      // create list to hold results
      ArrayList<MYTDbCategory> categories = new ArrayList<>();

      // move to first cursor entry
      cursor.moveToFirst();

      // while there are entries left
      while (!cursor.isAfterLast()) {

         // convert to item
         MYTDbCategory category = convertCursorToItem(cursor);

         // add item to list
         categories.add(category);

         // move to next cursor entry
         cursor.moveToNext();
      }

      return categories;
   }

   /**
    * The columns are found by the names _id and name, which match the two columns the query
    * selects.
    */
   private static MYTDbCategory convertCursorToItem(Cursor cursor)
   {
      // create category object to hold result
      int id = cursor.getInt(cursor.getColumnIndex("_id"));
      String name = cursor.getString(cursor.getColumnIndex("name"));
      MYTDbCategory category = new MYTDbCategory(name);
      // The id is set after construction, since the constructor takes only the name.
      category.setId(id);

      return category;
   }

}
