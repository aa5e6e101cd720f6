package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * An {@link nz.co.meldavia.android.background.JSABackgroundJob.SimpleBackgroundJob} to load all the top-level Tours from the app's database,
 * and update the application model with the results.
 */

public class MYTLoadToursFromDBJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTTour>> {

    /**
     * The query runs before the model is updated, so a database failure leaves the existing model
     * tours untouched.
     */
    @Override
    public List<MYTTour> execute(Context c, Bundle params, Handler resultHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        // First load all the Tours from the DB
        Dao<MYTTour, Integer> toursTable = MYTApplication.getDbHelper().getTable(MYTTour.class);
        // Only tours with no parent_tour are loaded, ordered by ascending position; child tours
        // are left out of the model.
        List<MYTTour> tours = toursTable.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();

        // Update the ApplicationModel with these Tours
        MYTApplication.getApplicationModel().setTours(tours, true);

        return tours;

    }

    /**
     * A null result signals the load failed and the application model was not changed.
     */
    @Override
    public List<MYTTour> handleException(Context context, Bundle params, Exception e, Handler resultHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(e);
        return null;
    }

}
