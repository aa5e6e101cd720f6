/*
 * Marks the stored tours with a given version group id as having used a coupon, in a single UPDATE
 * statement. buildBundle packs the id under TOUR_VERSION_GROUP_ID_EXTRA, and execute reads it
 * back, runs the update and reports success only when exactly one row changed. Database errors are
 * reported and turned into false.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTUpdateTourCouponDBJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    public static final String TOUR_VERSION_GROUP_ID_EXTRA = "TOUR_VERSION_GROUP_ID_EXTRA";

    public MYTUpdateTourCouponDBJob()
    {
        super();
    }

    @Override
    public Boolean execute(Context context, Bundle extras, Handler notifier, JSAStoppableProcess master)
            throws Exception
    {
        boolean success = true;

        // The id travels as a string and is compared against the version_group_id column.
        String tourVersionGroupId = extras.getString(TOUR_VERSION_GROUP_ID_EXTRA);

        Dao<MYTTour, Integer> toursTableDao = MYTApplication.getDbHelper().getTable(MYTTour.class);
        if(MYTApplication.isDebugging())
        {
            JSALogUtil.d("Updating tour in db...");
        }
        UpdateBuilder<MYTTour, Integer> tourUpdateBuilder = toursTableDao.updateBuilder();
        tourUpdateBuilder.where().eq("version_group_id", tourVersionGroupId);
        tourUpdateBuilder.updateColumnValue("used_coupon", true);
        int result = tourUpdateBuilder.update();
        if(MYTApplication.isDebugging())
        {
            JSALogUtil.d("Finished updating tour in db: "+result);
        }

        // Zero matching rows, or several, both give false. In the several-rows case the rows have
        // still been updated.
        if(result != 1)
        {
            success = false;
        }

        return success;
    }

    @Override
    public Boolean handleException(Context context, Bundle extras, Exception e, Handler notifier,
                                      JSAStoppableProcess master) {
        if(MYTApplication.isDebugging())
        {
            JSALogUtil.e("Error updating tour in db", e);
        }
        MYTRaygunUtil.sendException(e);
        // Failures return false, not null, so callers always get a definite Boolean.
        return false;
    }

    public static Bundle buildBundle(@NonNull String tourVersionGroupId)
    {
        Bundle extras = new Bundle();
        extras.putString(TOUR_VERSION_GROUP_ID_EXTRA, tourVersionGroupId);
        return extras;
    }
}
