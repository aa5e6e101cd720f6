/*
 * Runs three ordered stages that share the application model. Deleted collections from the app
 * data are written straight away, the packaged pages are copied and parsed when needed, and
 * changed collections are then downloaded and parsed, so server data lands after the packaged
 * copy. getChangedCollections picks the work, downloadCollections fetches pages and drops failures
 * from the list, and parseCollections stores what remains. Both helpers publish their in-progress
 * ids on the model and clear its busy flags when done, which handleException also does.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.server.job.MYTDownloadCollectionItemsJob;
import com.alsanix.android.server.model.MYTJsonCollectionMeta;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

/**
 * Loads the collections of the app data into the database. On a first launch or after an app
 * update the packaged collection pages are copied and parsed; when asked to check for updates,
 * the collections the server changed are downloaded and parsed. Returns false if any step failed.
 */
public class MYTLoadCollectionsJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean> {

    public static final String EXTRA_CHECK_FOR_UPDATES = "EXTRA_CHECK_FOR_UPDATES";
    public static final String EXTRA_HAS_APP_UPDATED = "EXTRA_HAS_APP_UPDATED";

    public static Bundle buildBundle(boolean checkForUpdates, boolean hasAppUpdated) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(EXTRA_CHECK_FOR_UPDATES, checkForUpdates);
        bundle.putBoolean(EXTRA_HAS_APP_UPDATED, hasAppUpdated);
        return bundle;
    }

    @Override
    public Boolean execute(Context context, Bundle params, Handler handler, JSAStoppableProcess stoppable) throws Exception {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        // With a null bundle both flags are false, so only a first launch copies the packaged
        // pages and no update check runs.
        boolean checkForUpdates = params != null && params.getBoolean(EXTRA_CHECK_FOR_UPDATES);
        boolean hasAppUpdated = params != null && params.getBoolean(EXTRA_HAS_APP_UPDATED);
        boolean success = true;

        // Collections marked deleted are removed at once; the others are loaded below.
        List<MYTDbCollection> collections = new ArrayList<>();
        for (MYTDbCollection collection : MYTParseCollectionsJob.execute(model.getAppData())) {
            if (!TextUtils.isEmpty(collection.getDeletedAt())) {
                // A deleted collection is written as it is, without parsing pages, and is left out
                // of both later stages.
                success &= MYTInsertOrUpdateCollectionDbJob.execute(collection);
            } else {
                collections.add(collection);
            }
        }

        boolean copyPackaged = model.isFirstCollectionsLaunch() || hasAppUpdated;
        if (copyPackaged) {
            boolean copied = MYTCopyPackagedCollectionsJob.execute(context);
            // The && skips parsing when the copy failed; parsing covers every non-deleted
            // collection, not only the changed ones.
            success &= copied && parseCollections(context, collections);
            // The first-launch flag is cleared only after a successful copy, so a failed copy is
            // tried again on the next launch.
            if (copied) {
                model.clearFirstCollectionsLaunch();
            }
        }

        if (checkForUpdates && JSANetworkUtil.isNetworkConnected(context)) {
            List<Integer> newIds = new ArrayList<>();
            // changed gets both new and newer collections; newIds gets only the new ones, so their
            // download asks for every item.
            List<MYTDbCollection> changed = getChangedCollections(context, collections, newIds);
            boolean downloaded = downloadCollections(context, changed, newIds);
            // Parsing is evaluated first and always runs, over what downloadCollections left after
            // removing failures. The update time moves only when every download succeeded, so a
            // failed one is asked for again from the same time. With nothing changed, downloaded
            // is true and the time still advances.
            success &= parseCollections(context, changed) && downloaded;
            if (downloaded) {
                model.setLastCollectionsUpdateTime(System.currentTimeMillis());
            }
        }

        // Recomputed from the database after both stages, whatever their outcome.
        model.setHasCollections(MYTGetHasCollectionsDbJob.execute());
        if (MYTApplication.isDebugging()) {
            JSALogUtil.currentMethod("collections loaded: " + success);
        }
        return success;
    }

    @Override
    public Boolean handleException(Context context, Bundle params, Exception e, Handler handler, JSAStoppableProcess stoppable) {
        MYTRaygunUtil.sendException(e);
        // Clears the busy flags that the helpers may have left set when the exception cut them
        // short.
        MYTApplication.getApplicationModel().setIsDownloadingCollections(false);
        MYTApplication.getApplicationModel().setIsParsingCollectionItems(false);
        return false;
    }

    /**
     * The collections the database lacks (their ids also go in newIds) or holds with an older
     * updated-at time.
     */
    private static List<MYTDbCollection> getChangedCollections(Context context, List<MYTDbCollection> collections, List<Integer> newIds) throws Exception {
        List<MYTDbCollection> stored = MYTGetCollectionsForUpdatesDbJob.execute(context);
        List<MYTDbCollection> changed = new ArrayList<>();
        for (MYTDbCollection collection : collections) {
            MYTDbCollection storedCollection = null;
            for (MYTDbCollection candidate : stored) {
                if (candidate.getId().equals(collection.getId())) {
                    storedCollection = candidate;
                }
            }
            // Example: a stored updatedAt older than the app data's value gives a larger formatted
            // time on the left, so the collection is downloaded again. Equal times leave it out,
            // and a stored row with no updatedAt is always taken.
            if (storedCollection == null) {
                newIds.add(collection.getId());
                changed.add(collection);
            } else if (storedCollection.getUpdatedAt() == null
                    || MYTUtil.formatCollectionTime(collection.getUpdatedAt()) > MYTUtil.formatCollectionTime(storedCollection.getUpdatedAt())) {
                changed.add(collection);
            }
        }
        return changed;
    }

    /**
     * Downloads every page of the given collections. A stored collection asks only for the items
     * changed since the last update, a new one for all. A collection whose download fails loses
     * its files and is dropped from the list, so its stored items stay as they are.
     */
    private static boolean downloadCollections(Context context, List<MYTDbCollection> collections, List<Integer> newIds) {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        boolean success = true;
        List<Integer> ids = new ArrayList<>();
        for (MYTDbCollection collection : collections) {
            ids.add(collection.getId());
        }
        // since stays null until a first successful update has set the time, so the first online
        // run fetches everything; new collections get null below either way.
        String since = model.getLastCollectionsUpdateTime() == MYTApplicationModel.DEFAULT_LAST_UPDATE_TIME
                ? null : MYTUtil.formatCollectionTime(model.getLastCollectionsUpdateTime());

        model.setDownloadingCollections(ids);
        model.setIsDownloadingCollections(!ids.isEmpty());
        // Iterates a copy because failed collections are removed from the list the caller parses
        // next.
        for (MYTDbCollection collection : new ArrayList<>(collections)) {
            Integer id = collection.getId();
            String collectionSince = newIds.contains(id) ? null : since;
            // Old page files are deleted first so that the pages read later come only from this
            // download.
            MYTDownloadCollectionItemsJob.deleteFiles(context, id);
            boolean downloaded = new MYTDownloadCollectionItemsJob().execute(context, String.valueOf(id), collectionSince, "1", null);
            if (downloaded) {
                MYTJsonCollectionMeta meta = MYTParseCollectionItemsJob.parseCollectionMeta(context,
                        MYTParseCollectionItemsJob.constructFileName(id, 1));
                // Page 1 gives the total; with no meta or no total a single page is assumed.
                // Example: totalPages 3 fetches pages 2 and 3, stopping at the first failure.
                int totalPages = meta == null || meta.getTotalPages() == null ? 1 : meta.getTotalPages();
                for (int page = 2; page <= totalPages && downloaded; page++) {
                    downloaded = new MYTDownloadCollectionItemsJob().execute(context, String.valueOf(id), collectionSince, String.valueOf(page), null);
                }
            }
            // A failure at any page deletes every page of the collection, so partial pages are
            // never parsed.
            if (!downloaded) {
                MYTDownloadCollectionItemsJob.deleteFiles(context, id);
                collections.remove(collection);
                success = false;
            }
            model.removeDownloadedCollection(id);
        }
        model.setIsDownloadingCollections(false);
        return success;
    }

    /**
     * Parses the page files of the given collections and saves each with its display order.
     */
    private static boolean parseCollections(Context context, List<MYTDbCollection> collections) {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        boolean success = true;
        List<Integer> ids = new ArrayList<>();
        for (MYTDbCollection collection : collections) {
            ids.add(collection.getId());
        }

        model.setParsingCollections(ids);
        model.setIsParsingCollectionItems(!ids.isEmpty());
        for (MYTDbCollection collection : collections) {
            MYTDbCollection parsed = MYTParseCollectionItemsJob.execute(context, collection.getId());
            if (parsed != null) {
                // The parsed collection takes its display order from the app-data entry it came
                // from.
                parsed.setDisplayOrder(collection.getDisplayOrder());
                success &= MYTInsertOrUpdateCollectionDbJob.execute(parsed);
            } else {
                // A collection whose pages could not be parsed is skipped and marks the run as
                // failed, but the rest are still parsed.
                success = false;
            }
            model.removeParsedCollection(collection.getId());
        }
        model.setIsParsingCollectionItems(false);
        return success;
    }
}
