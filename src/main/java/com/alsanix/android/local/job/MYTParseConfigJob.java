package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.fasterxml.jackson.core.type.TypeReference;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTJsonUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTParseConfigJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTTour>>
{
    public MYTParseConfigJob()
    {
        super();
    }

    /**
     * Reads an update file from local storage
     *
     * @param context The calling context
     * @param extras Extra bundle parcelable values
     * @param notifier The progress notification system (unused)
     * @param master The master async object (unused)
     *
     * @return Returns a list of MYTTours parsed from local storage
     * @throws Exception If something goes wrong
     */
    @Override
    public List<MYTTour> execute(Context context, Bundle extras, Handler notifier, JSAStoppableProcess master) throws Exception
    {
        // Stays null if the file is missing or cannot be parsed, so callers must handle a null
        // result.
        List<MYTTour> results = null;

        FileInputStream updatesFileInput = null;

        try
        {
            File filesDir = context.getFilesDir();
            // Expects the update file directly under the app's private files directory.
            File updatesFile = new File(filesDir, "updates_v2.json");

            updatesFileInput = new FileInputStream(updatesFile);
            TypeReference<List<MYTTour>> mapClassType = new TypeReference<List<MYTTour>>() {};
            results = MYTJsonUtil.mapJsonListResult(mapClassType, updatesFileInput);
        }
        catch (Exception e)
        {
            // Failures are reported and swallowed here, so handleException is reached only by
            // exceptions outside this block, such as from close.
            Log.e("MYT", "Error reading config file from local storage.", e);
            MYTRaygunUtil.sendException(e);
        }
        finally
        {
            if(updatesFileInput != null)
            {
                updatesFileInput.close();
            }
        }

        return results;
    }

    @Override
    public List<MYTTour> handleException(Context context, Bundle extras, Exception e, Handler notifier,
                                            JSAStoppableProcess master) {
        MYTRaygunUtil.sendException(e);
        return null;
    }
}
