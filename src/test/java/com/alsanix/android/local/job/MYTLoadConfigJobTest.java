/*
 * Calls MYTLoadConfigJob.execute directly, then idles the main looper so work it posted there
 * lands before the tours, application model and database are checked. Collections are filled by a
 * separate service that the job starts, so tests that check them run it with ServiceRunner
 * afterwards. The error cases swap only the AssetManager through a ContextWrapper and expect a
 * null result with the app still at its first launch.
 */
package com.alsanix.android.local.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.ServiceRunner;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.MYTLocalJobUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the first run loads the packaged content, a later start reads it back from the
 * database, and a missing or broken packaged file ends the load in ERROR.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTLoadConfigJobTest {

    private final Context mContext = MYTApplication.getContext();
    private final MYTApplicationModel mModel = MYTApplication.getApplicationModel();

    @Test
    public void firstRunLoadsThePackagedContent() throws Exception {
        List<MYTTour> tours = load(mContext);

        // Four top-level tours in this order; the fourth is a group holding two more, which is why
        // the tour table has six rows.
        assertEquals(Arrays.asList("Old Town Walk", "Harbour Lights Cruise", "Museum Highlights", "Gallery Trails"), names(mModel.getTours()));
        assertTrue(tours.get(3).isGroup());
        assertEquals(Arrays.asList("Sculpture Garden", "Modern Wing"), names(tours.get(3).getTours()));
        assertEquals(6, MYTApplication.getDbHelper().getTable(MYTTour.class).countOf());
        // The first child of the second app page in English and in French shows that each
        // language's pages were loaded.
        assertEquals("Opening Hours", mModel.getAppPages("en").get(1).getChildPages().get(0).mTitle);
        assertEquals("Horaires", mModel.getAppPages("fr").get(1).getChildPages().get(0).mTitle);
        assertEquals(2, MYTGetGeofencesDbJob.execute().size());
        assertEquals("#1B4F72", mModel.getColorPalette().mTitleBar);

        // The config job must have started exactly one collections service; running it fills
        // collections 11 and 12 and their categories.
        assertEquals(1, ServiceRunner.runStarted(MYTLocalJobUtil.LoadCollectionsIntentService.class));
        assertTrue(mModel.hasCollections());
        assertEquals(3, MYTGetCollectionDbJob.execute(mContext, 11).getItems().size());
        assertEquals(2, MYTGetCollectionDbJob.execute(mContext, 12).getItems().size());
        List<String> categories = new ArrayList<>();
        for (MYTDbCategory category : MYTGetCategoriesDbJob.execute(mContext, 11)) {
            categories.add(category.getName());
        }
        assertEquals(Arrays.asList("Bronze", "Navigation", "Ships"), categories);
    }

    @Test
    public void secondStartReadsTheDatabase() throws Exception {
        load(mContext);
        ServiceRunner.runStarted(MYTLocalJobUtil.LoadCollectionsIntentService.class);
        Dao<MYTTour, Integer> tourDao = MYTApplication.getDbHelper().getTable(MYTTour.class);
        // The stored tour 201 and collection 11 are edited directly, so the second load can show
        // these names only if it reads the database instead of the packaged files.
        MYTTour tour = tourDao.queryForEq(MYTTour.VERSION_GROUP_ID_COLUMN, 201).get(0);
        tour.mName = "Old Town Walk (stored)";
        tourDao.update(tour);
        Dao<MYTDbCollection, Integer> collectionDao = MYTApplication.getDbHelper().getTable(MYTDbCollection.class);
        // Raw SQL against COLLECTION_TABLE renames the row whose _id is 11.
        collectionDao.updateRaw("UPDATE COLLECTION_TABLE SET name = ? WHERE _id = 11", "Stored Objects");

        List<MYTTour> tours = load(mContext);
        ServiceRunner.runStarted(MYTLocalJobUtil.LoadCollectionsIntentService.class);

        // The edited name comes back, and the group still holds its two tours, read from the
        // database.
        assertEquals("Old Town Walk (stored)", tours.get(0).mName);
        assertEquals(2, tours.get(3).getTours().size());
        assertEquals("Opening Hours", mModel.getAppPages("en").get(1).getChildPages().get(0).mTitle);
        assertEquals("Stored Objects", MYTGetCollectionDbJob.execute(mContext, 11).getName());
        assertEquals(3, MYTGetCollectionDbJob.execute(mContext, 11).getItems().size());
    }

    @Test
    public void missingPackagedFileEndsInError() throws Exception {
        // AssetManager.getSystem() has only the platform's assets, so the app's packaged files are
        // not found.
        assertNull(load(withAssets(AssetManager.getSystem())));
        assertTrue(mModel.isFirstLaunch());
    }

    @SuppressWarnings("deprecation")
    @Test
    public void brokenPackagedFileEndsInError() throws Exception {
        // Builds a zip laid out like an app package: app.xml is complete, but app.json stops in
        // the middle of its tours array, so it opens but cannot be parsed.
        File apk = new File(mContext.getCacheDir(), "broken.zip");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        zip.putNextEntry(new ZipEntry("assets/app.xml"));
        zip.write("<app><id>1033</id><token>t</token></app>".getBytes("UTF-8"));
        zip.putNextEntry(new ZipEntry("assets/app.json"));
        zip.write("{\"id\": 1033, \"tours\": [".getBytes("UTF-8"));
        zip.close();
        // The deprecated newInstance and addAssetPath, hence the suppression, give a manager that
        // reads the zip's assets folder.
        AssetManager assets = AssetManager.class.newInstance();
        assets.addAssetPath(apk.getPath());

        assertNull(load(withAssets(assets)));
        // The packaged JSON is still copied into the files folder even though parsing it then
        // fails.
        assertTrue(new File(mContext.getFilesDir(), "app.json").exists());
        assertTrue(mModel.isFirstLaunch());
    }

    private List<MYTTour> load(Context context) throws Exception {
        List<MYTTour> tours = new MYTLoadConfigJob().execute(context, MYTLoadConfigJob.buildBundle(false), null, null);
        // Work the job posts to the main looper runs only when the looper is idled, so callers
        // read the model after this.
        shadowOf(Looper.getMainLooper()).idle();
        return tours;
    }

    /**
     * Only getAssets is overridden; every other call goes to the real application context.
     */
    private Context withAssets(final AssetManager assets) {
        return new ContextWrapper(mContext) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    private static List<String> names(List<MYTTour> tours) {
        List<String> names = new ArrayList<>();
        for (MYTTour tour : tours) {
            names.add(tour.mName);
        }
        return names;
    }
}
