/*
 * Runs four cleanup steps in a fixed order: the app assets folder, the legacy tour storage folder,
 * the direct contents of the cache directory, and two named database files. Each step has its own
 * try block. A failure in one step is therefore printed and recorded but does not stop the later
 * steps. The Boolean result is true only when none of the caught exceptions occurred.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.IOException;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAFileUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Removes folders, cached files and database files left behind by older versions of the app.
 */
public class MYTUpgradeFromOldAppJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    @Override
    public Boolean execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception
    {
        // Starts true and can only be cleared. "&= false" in each catch makes it false for the
        // rest of the run.
        boolean successful = true;

        if (MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }

        //delete app assets folder

        try
        {
            File appAssetsFolder = MYTFileUtil.getAppAssetsStorageFolder();

            // Deletion happens only when the folder exists, so a missing folder counts as success.
            if (appAssetsFolder.exists())
            {
                JSAFileUtil.deleteFileOrDirectory(appAssetsFolder);
            }

            if (MYTApplication.isDebugging())
            {
                JSALogUtil.currentMethod("deleted app assets folder");
            }
        }
        catch (IOException error)
        {
            error.printStackTrace();
            // The first two steps catch only IOException. Any other exception from them leaves
            // execute and reaches handleException.
            successful &= false;
        }

        //delete tour files folder
        try
        {
            File tourStorageFolder = MYTFileUtil.getTourStorageFolderLegacy();

            if (tourStorageFolder.exists())
            {
                JSAFileUtil.deleteFileOrDirectory(tourStorageFolder);
            }

            if (MYTApplication.isDebugging())
            {
                JSALogUtil.currentMethod("deleted tour files folder");
            }
        }
        catch (IOException error)
        {
            error.printStackTrace();
            successful &= false;
        }

        //delete old cached images

        try
        {
            File cacheDir = MYTApplication.getContext().getCacheDir();

            if (cacheDir != null)
            {
                // Only direct children are deleted. File.delete fails on a non-empty directory, so
                // such subfolders stay and are not counted in numDeleted.
                File[] files = cacheDir.listFiles();

                int numDeleted = 0;

                for (int i = 0; i < files.length; i++)
                {
                    boolean deleted = files[i].delete();
                    if (deleted)
                    {
                        numDeleted++;
                    }
                }

                if (MYTApplication.isDebugging())
                {
                    JSALogUtil.currentMethod("deleted " + numDeleted + " cached images");
                }
            }
        }
        catch (Exception error)
        {
            error.printStackTrace();
            successful &= false;
        }

        //delete some old database files

        try
        {
            String[] dbNames = {"null.db", "null.db-journal"};

            File dbFile;
            boolean deletedSuccessful;
            for (String dbName : dbNames)
            {
                // getDatabasePath resolves each name inside the app's database directory.
                dbFile = MYTApplication.getContext().getDatabasePath(dbName);

                if (dbFile != null && dbFile.exists())
                {
                    // A false from delete only shows in the debug log. Unlike an exception, it
                    // leaves successful unchanged.
                    deletedSuccessful = dbFile.delete();
                    if (MYTApplication.isDebugging())
                    {
                        JSALogUtil.currentMethod("deleted old database file: " + dbName + " ? " + deletedSuccessful);
                    }
                }
            }
        }
        catch (Exception error)
        {
            error.printStackTrace();
            successful &= false;
        }

        return successful;
    }

    @Override
    public Boolean handleException(Context context, Bundle bundle, Exception error, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess)
    {
        // Reached when an exception escapes the per-step catches. The error is printed, reported
        // through MYTRaygunUtil, and the job reports false.
        error.printStackTrace();
        MYTRaygunUtil.sendException(error);
        return false;
    }
}
