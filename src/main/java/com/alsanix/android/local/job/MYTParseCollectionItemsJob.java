package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.server.model.MYTJsonCollection;
import com.alsanix.android.server.model.MYTJsonCollectionMeta;
import com.alsanix.android.util.MYTJsonUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

public class MYTParseCollectionItemsJob
        extends JSABackgroundJob.SimpleBackgroundJob<MYTDbCollection> {

    public static final String EXTRA_COLLECTION_ID = "EXTRA_COLLECTION_ID";

    /**
     * Builds the {@link Bundle} that will be added to the service intent when this job is executed.
     *
     * @param id The app's ID of the collection to parse.
     * @return A {@link Bundle} containing the data required to run this job.
     */
    public static Bundle buildBundle(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_COLLECTION_ID, id);
        return bundle;
    }

    @Override
    public MYTDbCollection execute(Context c, Bundle params, Handler resultHandler, JSAStoppableProcess stoppableProcess) throws Exception {

        // Get the collection ID
        if (params == null || !params.containsKey(EXTRA_COLLECTION_ID)) {
            throw new IllegalArgumentException("No bundle");
        }
        // The key is known to exist here, so the -1 default is never used.
        int id = params.getInt(EXTRA_COLLECTION_ID, -1);

        // Parse
        return execute(c, id);
    }

    /**
     * Parse the first page and any further pages as required and append items together to
     * return the entire result as one combined collection. Note: Does not handle {@link MYTJsonCollectionMeta} parsing.
     *
     * @param c            The {@link Context} to use.
     * @param collectionId The app's ID of the collection that items will be parsed for.
     * @return The parsed collection.
     */
    public static MYTDbCollection execute(Context c, int collectionId) {

        // Declare variables
        List<MYTDbCollectionItem> totalCollectionItems = new ArrayList<>();
        String filename;
        MYTDbCollection collection;

        // Parse the first page
        int pageNumber = 1;
        filename = constructFileName(collectionId, pageNumber);
        collection = parseCollectionPage(c, filename);

        // A missing or unreadable first page makes the whole result null.
        if (collection != null) {

            // Add the items to the aggregated list
            totalCollectionItems.addAll(collection.getItems());

            // Parse subsequent pages if there are any
            Integer totalPages = collection.getTotalPages();
            // Pages are numbered from 1; with totalPages of 3, pages 2 and 3 are read after the
            // first. A null totalPages throws on unboxing.
            for (int i = 2; i <= totalPages; i++) {
                filename = constructFileName(collectionId, i);
                MYTDbCollection newCollection = parseCollectionPage(c, filename);
                // A later page that fails to parse returns null and is skipped.
                if (newCollection != null) {
                    totalCollectionItems.addAll(newCollection.getItems());
                }
            }

            // Set the items back onto the collection
            collection.setItems(totalCollectionItems);

        }

        // Return the collection object
        if (MYTApplication.isDebugging()) {
            Log.d("MYT", MYTParseCollectionItemsJob.class.getSimpleName() + " parsed collection items: " + totalCollectionItems.size());
        }
        return collection;
    }

    /**
     * Parse the items of a single collection file.
     *
     * @param c        The {@link Context} to use.
     * @param filename The filename of the collection to parse.
     * @return The parsed collection.
     */
    public static MYTDbCollection parseCollectionPage(Context c, String filename) {
        FileInputStream fis = null;
        MYTDbCollection collection = null;
        try {
            File destFile = new File(c.getFilesDir(), filename);
            fis = new FileInputStream(destFile);
            // Parsing and wrapping errors are swallowed after reporting; callers get null instead
            // of an exception.
            collection = new MYTDbCollection(MYTJsonUtil.mapJsonResult(MYTJsonCollection.class, fis));
        } catch (Exception e) {
            Log.e("MYT", "Error reading collection file " + filename, e);
            ArrayList<String> tags = new ArrayList<>();
            // The collection is always null when this runs after the constructor, so the tag
            // reports a null ID.
            tags.add("CollectionID: " + (collection != null ? collection.getId() : null));
            MYTRaygunUtil.sendException(e, tags);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return collection;
    }

    /**
     * Parse the meta fields of a single collection file.
     *
     * @param c        The {@link Context} to use.
     * @param filename The filename of the collection to parse.
     * @return The collection with parsed meta fields (no items).
     */
    public static MYTJsonCollectionMeta parseCollectionMeta(Context c, String filename) {
        FileInputStream fis = null;
        MYTJsonCollectionMeta collection = null;
        try {
            File destFile = new File(c.getFilesDir(), filename);
            fis = new FileInputStream(destFile);
            // Reads only the meta fields, so item data in the file is not mapped.
            collection = MYTJsonUtil.mapJsonResult(MYTJsonCollectionMeta.class, fis);
        } catch (Exception e) {
            Log.e("MYT", "Error reading collection file " + filename, e);
            ArrayList<String> tags = new ArrayList<>();
            // The collection is still null here whenever parsing failed, so the tag records a null
            // ID.
            tags.add("CollectionID: " + (collection != null ? collection.getId() : null));
            MYTRaygunUtil.sendException(e, tags);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return collection;
    }

    @Override
    public MYTDbCollection handleException(Context context, Bundle params, Exception e, Handler resultHandler, JSAStoppableProcess stoppableProcess) {
        e.printStackTrace();
        MYTRaygunUtil.sendException(e);
        return null;
    }

    /**
     * Collection 7 page 2 maps to "collection_7_page_2.json".
     */
    public static String constructFileName(int collectionId, int pageNumber) {
        return "collection_" + collectionId + "_page_" + pageNumber + ".json";
    }

    /**
     * Returns the prefix shared by every page file of a collection, for example
     * "collection_7_page_".
     */
    public static String constructFileNameMatcher(Integer collectionId) {
        return "collection_" + collectionId + "_page_";
    }

}
