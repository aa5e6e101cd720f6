/*
 * Reads every collection from the database as partial objects holding only id, name and list image
 * url, sorted ascending by display_order; the framework-facing execute ignores its Bundle and
 * delegates to the static execute.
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
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTGetCollectionsDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCollection>> {

    /** Return a list of collections from the db with select id fields */
    @Override
    public List<MYTDbCollection> execute(Context context, Bundle data, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        return execute(context);
    }

    /**
     * The list starts empty, so a caught SQLException returns an empty list rather than null;
     * other exceptions propagate to the caller.
     */
    public static List<MYTDbCollection> execute(Context context) throws Exception {
        List<MYTDbCollection> collections = new ArrayList<MYTDbCollection>();
        Dao<MYTDbCollection, Integer> collectionsTable = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
        try {
            // Only these columns are filled on the returned objects; their other fields keep
            // default values.
            String[] columns = new String[]{"_id", "name", "collection_list_url"};
            //return them, sorted by display_order
            collections = collectionsTable.queryBuilder()
                    .selectColumns(columns)
                    .orderBy("display_order", true)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return collections;
    }

    /**
     * Reports the exception and returns null, not the empty list that a caught SQLException gives.
     */
    @Override
    public List<MYTDbCollection> handleException(Context context, Bundle data, Exception exception, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(exception);
        return null;
    }
}
