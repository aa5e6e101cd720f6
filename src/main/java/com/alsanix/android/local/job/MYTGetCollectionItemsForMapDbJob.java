/*
 * Builds the map markers for one collection: items that have both latitude and longitude,
 * optionally limited to one category and to a case-insensitive name or description search.
 * buildBundle and the framework-facing execute pack and unpack the arguments, with -2 for a
 * missing extra and -1 for no category. The static execute runs the raw SQL text from createQuery
 * against the readable database. convertCursorToItems then walks the cursor, applies the text
 * search in Java and maps each row through convertCursorToItem into a plain MYTMapCollectionItem.
 * The cursor is closed in a finally block once conversion ends.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.ui.collectionmap.MYTMapCollectionItem;
import com.alsanix.android.util.MYTRaygunUtil;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

public class MYTGetCollectionItemsForMapDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTMapCollectionItem>> {

    //constants
    public static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";
    public static final String EXTRA_FILTERED_CATEGORY_ID = "EXTRA_FILTERED_CATEGORY_ID";
    public static final String EXTRA_SEARCH_QUERY = "EXTRA_SEARCH_QUERY";


    public static Bundle buildBundle(int collectionId, @Nullable MYTDbCategory filteredCategory, String searchQuery){
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_COLLECTION_ID, collectionId);
        extras.putInt(EXTRA_FILTERED_CATEGORY_ID, filteredCategory == null ? -1 : filteredCategory.getId());
        extras.putString(EXTRA_SEARCH_QUERY, searchQuery);
        return extras;
    }




    /** Return a list of collectionItems from the db based on the given id. */
    @Override public List<MYTMapCollectionItem> execute(Context context, Bundle extras, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        if(extras == null){
            throw new IllegalArgumentException("No bundle");
        }

        // -2 marks an absent extra; the -1 that buildBundle writes for no category becomes a null
        // Integer in the call below.
        final int collectionId = extras.getInt(EXTRA_COLLECTION_ID, -2);
        final int filteredCategoryId = extras.getInt(EXTRA_FILTERED_CATEGORY_ID, -2);
        final String searchQuery = extras.getString(EXTRA_SEARCH_QUERY);

        if(collectionId == -2 || filteredCategoryId == -2){
            throw new IllegalArgumentException("Missing bundle extra");
        }

        return execute(context, collectionId, filteredCategoryId == -1 ? null : filteredCategoryId, searchQuery);
    }





    /** Return a list of collectionItems from the db based on the given id. */
    public static List<MYTMapCollectionItem> execute(Context context, int collectionId, @Nullable Integer filteredCategoryId, @Nullable String searchQuery) throws Exception {
        //take all items in this collection that have lat/long values (and aren't filtered out), one row per item, ordered by item id.
        //this is a raw query, so the resulting objects are plain values rather than refreshable db objects
        SQLiteDatabase sqlDb = MYTApplication.getDbHelper().getReadableDatabase();
        String query = createQuery(collectionId, filteredCategoryId, searchQuery);
        // When sqlDb is an SQLiteDatabase, the query runs through the New Relic SQLite
        // instrumentation wrapper. No selection arguments are passed because createQuery writes
        // the ids straight into the SQL text.
        Cursor cursor = (sqlDb instanceof SQLiteDatabase)?SQLiteInstrumentation.rawQuery(sqlDb, query, null):sqlDb.rawQuery(query, null);


        // Search filtering happens after the query, on the name or description, as in the list job.
        List<MYTMapCollectionItem> matchingItems;
        try {
            // The cursor is read fully into the list before it is closed, so the returned items do
            // not depend on it.
            matchingItems = convertCursorToItems(cursor, searchQuery);
        } finally {
            cursor.close();
        }
        // An empty result is logged as an error, but the empty list is still returned.
        if (JSAArrayUtil.isEmpty(matchingItems)) {
            Log.e("tag", "no collectionItems found for that id");
        }
        else {
            Log.d("tag", matchingItems.size() + " collectionItems found!");
        }


        return matchingItems;
    }




    @Override public List<MYTMapCollectionItem> handleException(Context context, Bundle data, Exception exception, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(exception);
        return null;
    }

    /**
     * Produces SQL of the form SELECT * FROM (SELECT item columns FROM items LEFT JOIN media [LEFT
     * JOIN category joins] WHERE [category = c AND] collection = n AND latitude and longitude not
     * null ORDER BY media_id DESC) GROUP BY _id ORDER BY _id. The joins can give several rows per
     * item. The outer GROUP BY collapses them to one row per item, and the final ORDER BY sorts by
     * item id ascending. Both ids are ints appended directly to the text.
     */
    private static String createQuery(int collectionId, Integer filteredCategoryId, String searchQuery){
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM ");
        query.append(" ( ");
        query.append(" SELECT ");

        //select the collection item ID and joined media ID, name, lat, lon, list image url
        query.append("COLLECTION_ITEM_TABLE._id");
        query.append(",");
        query.append("COLLECTION_MEDIA_OBJECT_TABLE._id AS media_id");
        query.append(",");
        query.append("name");
        query.append(",");
        query.append("description");
        query.append(",");
        query.append("latitude");
        query.append(",");
        query.append("longitude");
        query.append(",");
        query.append("collection_list_url");

        query.append(" FROM ");
        query.append("COLLECTION_ITEM_TABLE");
        // The LEFT OUTER JOIN keeps items that have no media row; their media_id is null.
        query.append(" LEFT OUTER JOIN ");
        query.append("COLLECTION_MEDIA_OBJECT_TABLE");
        query.append(" ON ");
        query.append("COLLECTION_ITEM_TABLE._id");
        query.append(" = ");
        query.append("COLLECTION_MEDIA_OBJECT_TABLE.collection_item");

        //if we're filtering based on categories, add the joins etc
        if(filteredCategoryId != null){
            // This join adds one row for each category the item belongs to. The WHERE check below
            // keeps only rows for the filtered category, so an item with no such join row drops
            // out; an item in categories 3 and 5, filtered on 3, keeps only its category-3 rows.
            query.append(" LEFT OUTER JOIN ");
            query.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE");
            query.append(" ON ");
            query.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.collection_item");
            query.append(" = ");
            query.append("COLLECTION_ITEM_TABLE._id");
        }

        //where
        query.append(" WHERE ");

        //if we're filtering based on categories, add the check
        if(filteredCategoryId != null){
                query.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.category");
                query.append(" = ");
                query.append(filteredCategoryId);
                // The trailing AND joins onto the collection check that always follows, so the
                // WHERE clause is well formed with or without a category filter.
                query.append(" AND ");
        }

        query.append("collection");
        query.append(" = ");
        query.append(collectionId);
        query.append(" AND ");
        query.append("latitude");
        // Items missing either coordinate are excluded in SQL, so every returned item has both
        // values for its map position.
        query.append(" IS NOT NULL ");
        query.append(" AND ");
        query.append("longitude");
        query.append(" IS NOT NULL ");
        query.append(" ORDER BY media_id DESC ");
        query.append(" ) ");
        // Collapses the several media or category rows of one item into a single row.
        query.append(" GROUP BY _id  ");
        query.append(" ORDER BY _id ");

        return query.toString();
    }




    /**
     * On an empty cursor moveToFirst finds no row and isAfterLast is true at once, so an empty
     * list is returned.
     */
    private static ArrayList<MYTMapCollectionItem> convertCursorToItems(Cursor cursor, String searchQuery){
        ArrayList<MYTMapCollectionItem> items = new ArrayList<MYTMapCollectionItem>();
        cursor.moveToFirst();
        while(!cursor.isAfterLast()){
            MYTMapCollectionItem item = convertCursorToItem(cursor);
            //since we're doing raw SQL, perform the search from here
            if(!TextUtils.isEmpty(searchQuery)){
                // The description is read straight from the row because the item only carries id,
                // name, coordinates and image url.
                String description = cursor.getString(cursor.getColumnIndex("description"));
                // An item is kept when the query appears, ignoring case, in its name or in its
                // description if that is non-null; for example "bowl" matches the name "Carved
                // Bowl".
                if(item.name.toLowerCase().contains(searchQuery.toLowerCase()) || (description != null && description.toLowerCase().contains(searchQuery.toLowerCase()))) {
                    items.add(item);
                }
            } else {
                items.add(item);
            }
            cursor.moveToNext();
        }
        return items;
    }

    /**
     * Columns are looked up by name; the outer SELECT * keeps the inner column names, so "_id" is
     * the item id, and media_id is not read here.
     */
    private static MYTMapCollectionItem convertCursorToItem(Cursor cursor){
        MYTMapCollectionItem collectionItem = new MYTMapCollectionItem();
        collectionItem.id = cursor.getInt(cursor.getColumnIndex("_id"));
        collectionItem.name = cursor.getString(cursor.getColumnIndex("name"));
        collectionItem.latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
        collectionItem.longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
        collectionItem.imageUrl = cursor.getString(cursor.getColumnIndex("collection_list_url"));
        return collectionItem;
    }
}
