/*
 * Turns raw collection entries into database collection objects, numbering them with a display
 * order that starts at 1 in list order. The background entry point reads the shared app data from
 * the application model and hands it to the static execute(MYTAppData), which does the conversion
 * and then clears the app data's raw list. testExecute builds the same kind of list from a bundled
 * JSON asset instead. handleException reports the error and yields an empty list instead of null.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.server.model.MYTJsonCollectionInfo;
import com.alsanix.android.server.model.MYTJsonCollections;
import com.alsanix.android.util.MYTJsonUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * Parses the collections data
 */
public class MYTParseCollectionsJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTDbCollection>>
{
    public MYTParseCollectionsJob()
    {
        super();
    }

    @Override
    public List<MYTDbCollection> execute(Context context, Bundle extras, Handler notifier, JSAStoppableProcess master)
            throws Exception
    {
        MYTAppData appData = MYTApplication.getApplicationModel().getAppData();
        return execute(appData);
    }

    /**
     * Parse content from the test_collections.json file.
     */
    public static List<MYTDbCollection> testExecute(Context context) throws Exception
    {
        // The list is returned even when reading or mapping fails, so callers get an empty or
        // partly filled list rather than an exception.
        List<MYTDbCollection> results = new ArrayList<MYTDbCollection>();

        final Class<MYTJsonCollections> mapClass = MYTJsonCollections.class;
        InputStream collectionsAssetInput = null;

        final String collections = "test_collections.json";

        try
        {
            collectionsAssetInput = context.getAssets().open(collections);
            MYTJsonCollections collectionsObject = MYTJsonUtil.mapJsonResult(mapClass, collectionsAssetInput);

            // Starting at 1 with a post-increment gives the first collection order 1, the second
            // 2, and so on.
            int count = 1;
            for(MYTJsonCollectionInfo rawCollection : collectionsObject.collections)
            {
                MYTDbCollection dbCollection = new MYTDbCollection(rawCollection);
                dbCollection.setDisplayOrder(count++);
                results.add(dbCollection);
            }
        }
        catch (Exception e)
        {
            // Read and mapping errors are logged and reported here rather than rethrown.
            Log.e("MYT", "Error reading collections.json file from assets: " + collections, e);
            MYTRaygunUtil.sendException(e);
        }
        finally
        {
            // Closing in finally releases the asset stream on both paths; an IOException from
            // close still escapes through the method's throws clause.
            if(collectionsAssetInput != null)
            {
                collectionsAssetInput.close();
            }
        }

        return results;
    }

    public static List<MYTDbCollection> execute(MYTAppData appData)
    {
        List<MYTDbCollection> results = new ArrayList<>();

        // A null app data or a null raw list skips conversion and yields an empty list.
        if(appData != null && appData.mCollections != null)
        {
            List<MYTJsonCollectionInfo> rawCollections = appData.mCollections;
            int count = 1;
            for(MYTJsonCollectionInfo rawCollection : rawCollections)
            {
                MYTDbCollection dbCollection = new MYTDbCollection(rawCollection);
                dbCollection.setDisplayOrder(count++);
                results.add(dbCollection);
            }

            // Clearing the raw list after conversion means a second call on the same app data
            // returns an empty list and logs nothing.
            appData.mCollections = null;

            if(MYTApplication.isDebugging())
            {
                Log.d("MYT", MYTParseCollectionsJob.class.getSimpleName() + " parsed collections: " + results.size());
            }
        }

        return results;

    }

    @Override
    public List<MYTDbCollection> handleException(Context context, Bundle extras, Exception e, Handler notifier,
                                                    JSAStoppableProcess master) {
        MYTRaygunUtil.sendException(e);
        return new ArrayList<>();
    }
}
