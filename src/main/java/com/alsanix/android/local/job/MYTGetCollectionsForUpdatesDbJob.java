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
 * Return a list of collections from the db with select id fields. includes the updated_at field.
 * If an exception occurs, return an empty list.
 */
public class MYTGetCollectionsForUpdatesDbJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCollection>> {

    /** Return a list of collections from the db with select id fields */
    @Override public List<MYTDbCollection> execute(Context context, Bundle extras, Handler progressHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        return execute(context);
    }

    public static List<MYTDbCollection> execute(Context context) throws Exception {
        // If SQLException is thrown, the job returns this empty list, matching handleException.
        List<MYTDbCollection> collections = new ArrayList<MYTDbCollection>();
        Dao<MYTDbCollection, Integer> collectionsTable = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
        try {
            // Fills updated_at and display_order, which the plain collections job leaves out.
            // Other fields stay unset.
            String[] columns = new String[]{"_id", "name", "updated_at", "display_order"};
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
     * Returns an empty list rather than null, so update checks can iterate without a null check.
     */
    @Override public List<MYTDbCollection> handleException(Context context, Bundle data, Exception exception, Handler progressHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(exception);
        return new ArrayList<MYTDbCollection>();
    }
}
