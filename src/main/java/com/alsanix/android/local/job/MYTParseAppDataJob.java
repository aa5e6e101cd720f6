package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.util.MYTJsonUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * An {@link nz.co.meldavia.android.background.JSABackgroundJob.SimpleBackgroundJob} to asynchronously parse the app data
 * JSON file from local storage into a {@link MYTAppData} instance.
 */
public class MYTParseAppDataJob
        extends JSABackgroundJob.SimpleBackgroundJob<MYTAppData> {

    public static final String LANGUAGE_EXTRA = "LANGUAGE_EXTRA";

    /**
     * Build the {@link Bundle} to be added to the {@link android.content.Intent} when this job is fired.
     *
     * @param language The language identifier to use to match the app data file.
     * @return A {@link Bundle} to be added to the {@link android.content.Intent} when this job is fired.
     */
    public static Bundle buildBundle(@Nullable String language) {
        Bundle b = new Bundle();
        b.putString(LANGUAGE_EXTRA, language);
        return b;
    }

    @Override
    public MYTAppData execute(Context c, Bundle params, Handler resultHandler, JSAStoppableProcess stoppableProcess) throws Exception {

        // Parse params
        String language = params == null ? null : params.getString(LANGUAGE_EXTRA);
        // A null language maps to "app.json"; "fr" maps to "app-fr.json".
        String appJsonFilename = getLanguageAppJsonFilename(language);

        // Parse the app data file from local storage
        FileInputStream fis = null;
        MYTAppData appData = null;
        // Missing or unparsable files are logged and reported here rather than thrown, so execute
        // returns null instead of reaching handleException.
        try {
            File destFile = new File(c.getFilesDir(), appJsonFilename);
            fis = new FileInputStream(destFile);
            appData = MYTJsonUtil.mapJsonResult(MYTAppData.class, fis);
        } catch (Exception e) {
            Log.e("MYT", "Error reading app data file from local storage: " + appJsonFilename, e);
            MYTRaygunUtil.sendException(e);
        } finally {
            // Closing can still throw an IOException, which then propagates to handleException.
            if (fis != null) {
                fis.close();
            }
        }

        // Return the result
        return appData;

    }

    /**
     * Handle the event where an exception is thrown from {@link #execute(Context, Bundle, Handler, JSAStoppableProcess)}.
     */
    @Override
    public MYTAppData handleException(Context context, Bundle params, Exception e, Handler resultHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(e);
        return null;
    }

    /**
     * Builds the local file name for a language; the same name must be used wherever the app data
     * file is written.
     */
    public static String getLanguageAppJsonFilename(@Nullable String language) {
        return "app" + (language == null ? "" : "-" + language) + ".json";
    }

}
