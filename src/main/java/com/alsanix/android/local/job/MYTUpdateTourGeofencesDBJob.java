/*
 * Applies a partial update to the tours table for the rows that share one version group ID. It can
 * change the geofences flag, the auto play/stop audio flag, or both. buildBundle writes only the
 * flags it is given. execute reads them back by the same keys and treats an absent key as "leave
 * that column unchanged".
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTUpdateTourGeofencesDBJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    /**
     * These Bundle keys are shared by buildBundle and execute. Renaming one side alone would make
     * execute see every flag as absent and skip the update.
     */
    private static final String TOUR_VERSION_GROUP_ID_EXTRA = "TOUR_VERSION_GROUP_ID_EXTRA";
    private static final String GEOFENCES_ENABLED_EXTRA = "GEOFENCES_ENABLED_EXTRA";
    private static final String PLAY_STOP_AUDIO_EXTRA = "PLAY_STOP_AUDIO_EXTRA";

    @Override
    public Boolean execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception
    {
        String versionGroupID = bundle.getString(TOUR_VERSION_GROUP_ID_EXTRA);
        // A boxed Boolean lets null mean "not supplied", which is different from an explicit
        // false.
        Boolean geofencesEnabled = null;
        if (bundle.containsKey(GEOFENCES_ENABLED_EXTRA))
        {
            geofencesEnabled = bundle.getBoolean(GEOFENCES_ENABLED_EXTRA);
        }
        Boolean autoPlayStopEnabled = null;
        if (bundle.containsKey(PLAY_STOP_AUDIO_EXTRA))
        {
            autoPlayStopEnabled = bundle.getBoolean(PLAY_STOP_AUDIO_EXTRA);
        }

        // With neither flag present there is nothing to write, so the job reports success without
        // opening the table.
        if (geofencesEnabled == null && autoPlayStopEnabled == null)
        {
            return true;
        }

        Dao<MYTTour, Integer> toursTable = MYTApplication.getDbHelper().getTable(MYTTour.class);

        if (MYTApplication.isDebugging())
        {
            JSALogUtil.d("Updating tour in db...");
        }

        UpdateBuilder<MYTTour, Integer> updateBuilder = toursTable.updateBuilder();
        // Every row whose version_group_id matches is targeted. Only the columns whose flags were
        // supplied go into the update.
        updateBuilder.where().eq("version_group_id", versionGroupID);
        if (geofencesEnabled != null)
        {
            updateBuilder.updateColumnValue("geofences_enabled_column", geofencesEnabled);
        }
        if (autoPlayStopEnabled != null)
        {
            updateBuilder.updateColumnValue("auto_play_stop_audio_column", autoPlayStopEnabled);
        }
        int updateCount = updateBuilder.update();

        if (MYTApplication.isDebugging())
        {
            JSALogUtil.d("Finished updating tour in db: " + updateCount);
        }

        // The result is true only when exactly one row changed; zero matches or several matches
        // both give false. For example, buildBundle("g", true, null) on a table with one "g" row
        // updates only geofences_enabled_column and returns true.
        return (updateCount == 1);
    }

    @Override
    public Boolean handleException(Context context, Bundle bundle, Exception error, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess)
    {
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.e("Error updating tour in db", error);
        }
        MYTRaygunUtil.sendException(error);
        // Any exception thrown by execute, including database errors, is reported through
        // MYTRaygunUtil and becomes a false result.
        return false;
    }

    public static Bundle buildBundle(@NonNull String versionGroupID, @Nullable Boolean geofencesEnabled, @Nullable Boolean playStopAudioEnabled)
    {
        Bundle bundle = new Bundle();
        bundle.putString(TOUR_VERSION_GROUP_ID_EXTRA, versionGroupID);
        if (geofencesEnabled != null)
        {
            bundle.putBoolean(GEOFENCES_ENABLED_EXTRA, geofencesEnabled);
        }
        if (playStopAudioEnabled != null)
        {
            bundle.putBoolean(PLAY_STOP_AUDIO_EXTRA, playStopAudioEnabled);
        }
        return bundle;
    }
}
