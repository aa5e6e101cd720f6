package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

import org.simpleframework.xml.core.Persister;

/**
 * An {@link nz.co.meldavia.android.background.JSABackgroundJob.SimpleBackgroundJob} to asynchronously parse the app_page_*
 * asset files and generate a list of {@link MYTAppPage} objects for this version of the App.
 */
@Deprecated
public class MYTParseAppPagesJob
        extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    @Override
    public Boolean execute(Context c, Bundle params, Handler resultHandler, JSAStoppableProcess stoppableProcess) throws Exception {

        boolean success = false;

        // Parse the app_page_* files
        InputStream appInputStream = null;

        Persister mapper = MYTApplication.getXmlMapper();
        MYTAppData appData = MYTApplication.getApplicationModel().getAppData();

        try {
            ArrayList<MYTAppPage> pages = new ArrayList<>();
            // Lists the root of the assets folder; only names starting with "app_page_" are
            // parsed.
            String[] assetFilenames = c.getAssets().list("");
            for (String filename : assetFilenames) {
                if (filename.startsWith("app_page_")) {
                    // Each iteration replaces the stream without closing the previous one; only
                    // the last opened stream is closed in the finally block.
                    appInputStream = c.getAssets().open(filename);
                    MYTAppPage page = mapper.read(MYTAppPage.class, appInputStream, false);
                    // Pages whose app ID differs from the loaded app data are skipped; a null app
                    // data makes this throw and the job returns false.
                    if (page.mAppId.equals(appData.mAppId)) {
                        // If the two values match, the page belongs to this app
                        pages.add(page);
                    }
                }
            }

            // Sort the page list
            Collections.sort(pages);
            // The sorted pages are not stored anywhere; the result only reports whether every
            // matching file parsed.
            success = true;
        } catch (Exception e) {
            Log.e("MYT", "Error parsing app page file from assets.", e);
            MYTRaygunUtil.sendException(e);
        } finally {
            if (appInputStream != null) {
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
