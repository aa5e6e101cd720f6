/*
 * Parses the bundled app.xml asset with the shared XML mapper and stores the resulting app data,
 * along with its update timestamp string, in the global application model. The job returns true
 * only if the read and both model updates complete. Any exception in those steps is logged,
 * reported and turned into false rather than thrown.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.InputStream;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import org.simpleframework.xml.core.Persister;

/**
 * An {@link nz.co.meldavia.android.background.JSABackgroundJob.SimpleBackgroundJob} to asynchronously parse the app.xml asset
 * and store the result in the global application model.
 */
public class MYTParseAppDataJobOld
        extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    @Override
    public Boolean execute(Context c, Bundle params, Handler resultHandler, JSAStoppableProcess stoppableProcess) throws Exception {

        // Stays false unless every step in the try block completes.
        boolean success = false;

        // Parse the app.xml file
        InputStream appInputStream = null;
        try {
            appInputStream = c.getAssets().open("app.xml");
            Persister mapper = MYTApplication.getXmlMapper();
            // Passing false makes the Simple XML read non-strict, so elements with no matching
            // field are skipped instead of failing the parse.
            MYTAppData appData = mapper.read(MYTAppData.class, appInputStream, false);
            MYTApplication.getApplicationModel().setAppData(appData);
            String packagedDataUpdatedAt = appData.mUpdatedAt;
            MYTApplication.getApplicationModel().setPackagedDataUpdatedAtDate(packagedDataUpdatedAt);
            // Set last, so a failure in either model update still returns false.
            success = true;
        } catch (Exception e) {
            Log.e("MYT", "Error parsing [app.xml] file from local storage.", e);
            MYTRaygunUtil.sendException(e);
        } finally {
            if (appInputStream != null) {
                // This close is not caught, so an IOException here escapes execute even after a
                // successful parse.
                appInputStream.close();
            }
        }

        return success;

    }

    /**
     * Handle the event where an exception is thrown from {@link #execute(Context, Bundle, Handler, JSAStoppableProcess)}.
     */
    @Override
    public Boolean handleException(Context context, Bundle params, Exception e, Handler resultHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(e);
        return false;
    }

}
