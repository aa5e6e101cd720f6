/*
 * Answers whether the collections table has at least one row by fetching just the first row's id;
 * any exception gives false.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Return true if one or more collections exist in the db.
 */
public class MYTGetHasCollectionsDbJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    @Override public Boolean execute(Context context, Bundle extras, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        return execute();
    }

    public static Boolean execute() {
        // Starts false, so a failed query reports that there are no collections.
        Boolean hasCollections = false;
        Dao<MYTDbCollection, Integer> collectionsTable = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
        try {
            MYTDbCollection collection = collectionsTable.queryBuilder()
                    .selectColumns("_id") //only the id column is needed
                    .queryForFirst(); //this db object won't be refreshed. it should only be checked for non-null
            // A null first row means the table is empty.
            hasCollections = collection != null;
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception is caught, so the static execute never throws and the result stays
            // false.
            MYTRaygunUtil.sendException(e);
        }
        return hasCollections;
    }

    @Override public Boolean handleException(Context context, Bundle data, Exception exception, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
        // Returns false on failure, the same answer as an empty table.
        MYTRaygunUtil.sendException(exception);
        return false;
    }
}
