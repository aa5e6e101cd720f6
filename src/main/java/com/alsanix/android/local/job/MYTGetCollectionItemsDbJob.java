/*
 * Loads the items of one collection from the ORMLite database, optionally narrowed to one category
 * and to a case-insensitive text search. buildBundle packs the arguments into a Bundle, the
 * framework-facing execute unpacks and checks them, and the static execute runs the query and
 * filters the result. The query fetches only ids sorted by name. Each item is refreshed before its
 * categories, name or description are tested, and items that fail a test are removed from the list
 * in place.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.eo.database.model.MYTDbCollectionItemCategoryJoin;
import com.alsanix.android.util.MYTRaygunUtil;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;

public class MYTGetCollectionItemsDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCollectionItem>> {

    //constants
    public static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";
    public static final String EXTRA_FILTERED_CATEGORY_ID = "EXTRA_FILTERED_CATEGORY_ID";
    public static final String EXTRA_SEARCH_QUERY = "EXTRA_SEARCH_QUERY";


    /**
     * Both ints are always written, so a bundle built here never trips the -2 missing-extra check
     * in execute; a null category is stored as -1, which means no category filter.
     */
    public static Bundle buildBundle(int collectionId, @Nullable MYTDbCategory filteredCategory, String searchQuery){
        Bundle extras = new Bundle();
        extras.putInt(EXTRA_COLLECTION_ID, collectionId);
        extras.putInt(EXTRA_FILTERED_CATEGORY_ID, filteredCategory == null ? -1 : filteredCategory.getId());
        extras.putString(EXTRA_SEARCH_QUERY, searchQuery);
        return extras;
    }


    /** Return a list of collectionItems from the db based on the given id. */
    @Override public List<MYTDbCollectionItem> execute(Context context, Bundle extras, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        if(extras == null){
            throw new IllegalArgumentException("No bundle");
        }

        // -2 marks an absent extra and differs from the -1 no-filter value; for example
        // buildBundle(7, null, "vase") gives collectionId 7 and filteredCategoryId -1, which the
        // call below turns into a null Integer.
        final int collectionId = extras.getInt(EXTRA_COLLECTION_ID, -2);
        final int filteredCategoryId = extras.getInt(EXTRA_FILTERED_CATEGORY_ID, -2);
        final String searchQuery = extras.getString(EXTRA_SEARCH_QUERY);

        if(collectionId == -2 || filteredCategoryId == -2){
            throw new IllegalArgumentException("Missing bundle extra");
        }

        return execute(context, collectionId, filteredCategoryId == -1 ? null : filteredCategoryId, searchQuery);
    }

    /** Return a list of collectionItems from the db based on the given id. */
    //note: unused 'context' param
    public static List<MYTDbCollectionItem> execute(Context context, int collectionId, Integer filteredCategoryId, String searchQuery) throws Exception {
        List<MYTDbCollectionItem> matchingItems = null;
        Dao<MYTDbCollectionItem, Integer> collectionItemsTable = MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class);
        try {
            // Only _id is selected, sorted by name ascending, so each returned object holds just
            // its id until refreshed; removals below keep the name order of the items that remain.
            matchingItems = collectionItemsTable.queryBuilder()
                    .selectColumns("_id")
                    .orderBy("name", true)
                    .where()
                    .eq("collection", collectionId)
                    .query();
            if (JSAArrayUtil.isEmpty(matchingItems)) {
                Log.e("tag", "no collectionItems found for that id");

            } else {
                Log.d("tag", matchingItems.size() + " collectionItems found!");
                for(Iterator<MYTDbCollectionItem> iterator = matchingItems.listIterator(); iterator.hasNext(); ){ //using a ListIterator so that we can remove from the list safely
                    MYTDbCollectionItem item = iterator.next();
                    // The refresh loads the full row, because the category and search checks below
                    // read fields that the id-only query did not load.
                    collectionItemsTable.refresh(item);

                    //check if this item is in the filtered category, if applicable
                    if(filteredCategoryId != null){
                        boolean inFilteredCategory = false;
                        // Scans the item's category joins and keeps the item only if one join
                        // points at the filtered category, comparing the boxed ids with equals.
                        for(MYTDbCollectionItemCategoryJoin categoryJoin : item.getCategories()){
                            if(categoryJoin.getCategory().getId().equals(filteredCategoryId)){
                                inFilteredCategory = true;
                                break;
                            }
                        }
                        if(!inFilteredCategory){
                            iterator.remove();
                            // A removed item is already gone, so the search check is not run for
                            // it.
                            continue; //skip the search handling
                        }
                    }

                    //perform search, if applicable
                    if(!TextUtils.isEmpty(searchQuery)){
                        // The match is case-insensitive on name OR description. A null
                        // description counts as no match; a null name would throw a NullPointerException here.
                        if(!item.getName().toLowerCase().contains(searchQuery.toLowerCase()) && (item.getDescription() == null || !item.getDescription().toLowerCase().contains(searchQuery.toLowerCase()))){
                            iterator.remove();
                        }
                    }
                }
                Log.d("tag", "collectionItems refreshed");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return matchingItems;
    }

    /**
     * Reports the exception and yields null as the job's result.
     */
    @Override public List<MYTDbCollectionItem> handleException(Context context, Bundle data, Exception exception, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(exception);
        return null;
    }
}
