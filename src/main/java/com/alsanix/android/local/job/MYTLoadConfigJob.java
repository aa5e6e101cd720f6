/*
 * Brings the app's configuration and tour list up to date on start-up by driving a state machine
 * until it reaches SUCCESS or ERROR, then publishes the sorted tours on the application model.
 * Each state has a handler that does one step, such as parsing app data, downloading newer data,
 * copying packaged JSON from assets, loading the data file or saving and reading tours in the
 * database, and returns the next state. No handler returns an earlier state, so every run ends.
 * The main shared state is mTours, which the file, save and database steps fill in. The
 * application model holds the first-launch and app-updated flags that choose the route, and it
 * receives the app data, colour palette, pages, geofence and tour results.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.eo.object.MYTAppPageParent;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.server.job.MYTDownloadAppDataFileJob;
import com.alsanix.android.server.model.MYTJsonGeoFence;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTFileUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.util.JSANetworkUtil;

/**
 * A background job whose result is the list of top-level tours, or null when handleException runs.
 * Build its arguments with buildBundle so that execute can read the update-check flag.
 */
public class MYTLoadConfigJob extends JSABackgroundJob.SimpleBackgroundJob<List<MYTTour>>
{
    /**
     * States of the loop in execute. SUCCESS and ERROR end the loop and are never passed to a
     * handler. Example route on a first launch, online and checking for updates: APP_STARTED,
     * DOWNLOAD_CONFIG, LOAD_CONFIG_FILE, SAVE_CONFIG_DB, SUCCESS. If the download fails, the route
     * goes through IS_FIRST_TIME and COPY_PACKAGED_CONFIG to LOAD_CONFIG_FILE instead.
     */
    public enum State
    {
        APP_STARTED, IS_FIRST_TIME, DOWNLOAD_CONFIG, COPY_PACKAGED_CONFIG, LOAD_CONFIG_FILE, SAVE_CONFIG_DB, LOAD_CONFIG_DB, ERROR, SUCCESS;
    }
    
    /**
     * Key in the arguments bundle. When it is present and true, the job tries a server download
     * before using local data.
     */
    public static final String EXTRA_CHECK_FOR_UPDATES = "EXTRA_CHECK_FOR_UPDATES";             // = Boolean
    
    /**
     * Tours produced by the load-file, save or database step. The value stays null until one of
     * them succeeds, and at the end of execute it is what gets published and returned.
     */
    private List<MYTTour> mTours;
    /**
     * Copied from the arguments at the start of execute. It is read when choosing DOWNLOAD_CONFIG
     * and is also passed on to the collections service at the end.
     */
    private boolean mCheckForUpdates;
    
    public MYTLoadConfigJob()
    {
        super();
    }
    
    /**
     * Builds the bundle that execute reads. Bundle.getBoolean returns false when the key is
     * missing, so a job started without this bundle skips the update check.
     */
    public static Bundle buildBundle(boolean checkForUpdates)
    {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_CHECK_FOR_UPDATES, checkForUpdates);
        return args;
    }
    
    @Override
    @SuppressWarnings({"deprecation", "null"})
    public List<MYTTour> execute(Context context, Bundle args, Handler handler, JSAStoppableProcess process) throws Exception
    {
        MYTFileUtil.createNoMediaFile();
        
        // Must be set before the loop, because processAppStarted reads it to decide whether to go
        // to DOWNLOAD_CONFIG.
        mCheckForUpdates = args.getBoolean(EXTRA_CHECK_FOR_UPDATES);
        
        State state = State.APP_STARTED;
        while (state != State.SUCCESS && state != State.ERROR)
        {
            if (MYTApplication.isDebugging())
            {
                JSALogUtil.i("MYTLoadConfigJob.State = " + state);
            }
            
            // The event is sent for each state before its handler runs. The final SUCCESS or ERROR
            // state is not dispatched here because the loop has already ended.
            MYTApplication.getApplicationModel().dispatchInitialisationEvent(state);
            
            switch (state)
            {
                case APP_STARTED:
                {
                    state = processAppStarted(context, handler, process);
                    break;
                }
                
                case IS_FIRST_TIME:
                {
                    state = processIsFirstTime();
                    break;
                }
                
                case DOWNLOAD_CONFIG:
                {
                    state = processDownloadAppData(context, handler, process);
                    break;
                }
                
                case COPY_PACKAGED_CONFIG:
                {
                    state = processCopyPackagedAppData(context);
                    break;
                }
                
                case LOAD_CONFIG_FILE:
                {
                    state = processLoadAppDataFile(context, handler, process);
                    break;
                }
                
                case SAVE_CONFIG_DB:
                {
                    state = processSaveToursToDatabase(context, handler, process);
                    break;
                }
                
                case LOAD_CONFIG_DB:
                {
                    // The app data, colours, pages and geofence flag are loaded first and their
                    // failures are swallowed. Only the database tour query decides between SUCCESS
                    // and ERROR.
                    loadAppDataWithoutTours(context, handler, process);
                    state = processLoadToursFromDatabase();
                    break;
                }
            }
        }
        
        if (MYTApplication.isDebugging())
        {
            JSALogUtil.i("MYTLoadConfigJob.State (JOB FINISHED) = " + state);
        }
        
        // Remember whether the app was updated before the flags are cleared below.
        boolean hasAppUpdated = MYTApplication.getApplicationModel().hasAppUpdated();
        
        // Flags are cleared only on SUCCESS. After an ERROR they stay set, so the next run again
        // treats the data as first-time or updated and takes the packaged-copy route.
        if (state == State.SUCCESS)
        {
            if (MYTApplication.getApplicationModel().isFirstLaunch())
            {
                MYTApplication.getApplicationModel().clearFirstLaunch();
                MYTApplication.getApplicationModel().clearAppUpdated();
            }
            else if (MYTApplication.getApplicationModel().hasAppUpdated())
            {
                MYTApplication.getApplicationModel().clearAppUpdated();
            }
        }
        
        if (mTours != null)
        {
            // Sorts by MYTTour's natural ordering. This is skipped when no tours were loaded, so
            // the model may receive null.
            Collections.sort(mTours);
        }
        
        // Finally Set the Tours list on the ApplicationModel
        MYTApplication.getApplicationModel().setTours(mTours, true);
        // hasTours is false both when mTours is null after an ERROR and when the list is empty.
        MYTApplication.getApplicationModel().setHasTours(!JSAArrayUtil.isEmpty(mTours));
        
        // Receives the hasAppUpdated value captured before the flags were cleared, so the service
        // still sees that this run followed an update.
        MYTLocalJobUtil.LoadCollectionsIntentService.startService(context, mCheckForUpdates, hasAppUpdated);
        
        return mTours;
    }
    
    /**
     * Decides the first route. A parse failure ends the job with ERROR. Otherwise the job goes to
     * DOWNLOAD_CONFIG only when the device is online and an update check was requested; in every
     * other case it goes to IS_FIRST_TIME.
     */
    private State processAppStarted(Context context, Handler handler, JSAStoppableProcess process)
    {
        // Parse the app data if needed, then decide whether to check the server for an updated app data file.
        
        boolean result = false;
        
        // Check whether we need to load the app data from the json file
        if (MYTApplication.getApplicationModel().getAppData() == null || MYTApplication.getApplicationModel().isFirstLaunch() || MYTApplication.getApplicationModel().hasAppUpdated())
        {
            try
            {
                // An exception from the parse is reported, and result stays false, which turns it
                // into ERROR below.
                MYTParseAppDataJobOld job = new MYTParseAppDataJobOld();
                result = job.execute(context, null, handler, process);
            }
            catch (Exception exception)
            {
                Log.e("MYT", "Exception MYTParseAppDataJobOld: ", exception);
                MYTRaygunUtil.sendException(exception);
            }
            
            if (!result)
            {
                return State.ERROR;
            }
        }
        
        if (JSANetworkUtil.isNetworkConnected(context))
        {
            if (mCheckForUpdates)
            {
                if (MYTApplication.isDebugging())
                {
                    JSALogUtil.currentMethod("Checking for updated app.json");
                }
                
                return State.DOWNLOAD_CONFIG;
            }
            else
            {
                return State.IS_FIRST_TIME;
            }
        }
        else
        {
            return State.IS_FIRST_TIME;
        }
    }
    
    /**
     * On first launch or after an app update, the packaged JSON is copied from assets and
     * reparsed. Otherwise the tours already saved in the database are used.
     */
    private State processIsFirstTime()
    {
        return MYTApplication.getApplicationModel().isFirstLaunch() || MYTApplication.getApplicationModel().hasAppUpdated() ? State.COPY_PACKAGED_CONFIG : State.LOAD_CONFIG_DB;
    }
    
    /**
     * Downloads with null arguments. On success it records the current time as the last update
     * time and then fetches the per-language data. On failure it returns IS_FIRST_TIME, so
     * offline-style fallback rules apply instead of ERROR.
     */
    private State processDownloadAppData(Context context, Handler handler, JSAStoppableProcess process)
    {
        boolean result = false;
        
        try
        {
            MYTDownloadAppDataFileJob job = new MYTDownloadAppDataFileJob();
            result = job.execute(context, null, handler, process);
        }
        catch (Exception exception)
        {
            Log.e("MYT", "Exception MYTDownloadConfigFileJob processDownloadAppData", exception);
            MYTRaygunUtil.sendException(exception);
        }
        
        State state;
        if (result)
        {
            // The time is stored before the language downloads, so it is already set even if a
            // language download fails later.
            MYTApplication.getApplicationModel().setLastUpdateTime(System.currentTimeMillis());
            state = processDownloadSupportedLanguagesAppData(context, handler, process);
        }
        else
        {
            state = State.IS_FIRST_TIME;
        }
        
        return state;
    }
    
    /**
     * Parses the app data that was just downloaded to learn the supported languages, then
     * downloads each language's file with a bundle built for that language. A parse exception goes
     * back to IS_FIRST_TIME without downloading anything. If any download returns false, for
     * example fr in en, fr, de, the flag stays false and the result is IS_FIRST_TIME rather than
     * LOAD_CONFIG_FILE.
     */
    private State processDownloadSupportedLanguagesAppData(Context context, Handler handler, JSAStoppableProcess process)
    {
        boolean allAppPagesDownloadedSuccessfully = true;
        List<String> supportedLanguages;
        
        // 1. Get the app data.
        MYTParseAppDataJob parseAppJsonJob = new MYTParseAppDataJob();
        MYTAppData appData;
        try
        {
            appData = parseAppJsonJob.execute(context, null, handler, process);
        }
        catch (Exception exception)
        {
            return State.IS_FIRST_TIME;
        }
        
        // 2. Get the supported languages for this app.
        supportedLanguages = appData.getSupportedLanguages();
        
        // 3. Download the App Pages for each supported language.
        for (String language : supportedLanguages)
        {
            try
            {
                MYTDownloadAppDataFileJob downloadConfigJob = new MYTDownloadAppDataFileJob();
                boolean appPageDownloadedSuccessfully = downloadConfigJob.execute(context, MYTParseAppDataJob.buildBundle(language), handler, process);
                allAppPagesDownloadedSuccessfully = allAppPagesDownloadedSuccessfully & appPageDownloadedSuccessfully;
            }
            catch (Exception exception)
            {
                // An exception for one language is reported with that language attached, and the
                // loop moves on to the next language.
                Log.e("MYT", "Exception MYTDownloadConfigFileJob [language : " + language + "]", exception);
                
                ArrayList<String> customData = new ArrayList<String>();
                customData.add("AppPage Language : " + language);
                MYTRaygunUtil.sendException(exception, customData);
            }
        }
        
        return allAppPagesDownloadedSuccessfully ? State.LOAD_CONFIG_FILE : State.IS_FIRST_TIME;
    }
    
    /**
     * Copies every root asset whose name contains both app and json into the files directory under
     * the same name, so app.json and app_fr.json are both copied. The returned state reflects the
     * last matching copy. If no file matches, or listing the assets throws, the result is ERROR.
     */
    private State processCopyPackagedAppData(Context context)
    {
        boolean result = false;
        
        try
        {
            String[] fileNames = context.getAssets().list("");
            
            for (int i = 0; i < fileNames.length; i++)
            {
                String fileName = fileNames[i];
                if (fileName.contains("app") && fileName.contains("json"))
                {
                    result = copyAppDataFromAssets(context, fileNames[i]);
                }
            }
        }
        catch (Exception exception)
        {
            Log.e("MYT", "Exception copying APP_JSON_FILE file: ", exception);
            MYTRaygunUtil.sendException(exception);
        }
        
        return result ? State.LOAD_CONFIG_FILE : State.ERROR;
    }
    
    /**
     * Parses the local app data file, carries over values from the app data currently on the
     * model, and then updates the images, palette, pages, geofences and tours from it. Exceptions
     * are reported rather than thrown. The next state depends only on whether mTours was set
     * before any failure.
     */
    private State processLoadAppDataFile(Context context, Handler handler, JSAStoppableProcess process)
    {
        try
        {
            // Get the old app data details, then load the new app data details, then copy values across.
            MYTAppData appDataOnModel = MYTApplication.getApplicationModel().getAppData();
            MYTAppData freshAppData = new MYTParseAppDataJob().execute(context, null, handler, process);
            
            freshAppData.copyColorValues();
            // copyValues receives the app data already on the model, which is read before
            // setAppData replaces it below.
            freshAppData.copyValues(appDataOnModel);
            
            // Fetch the app images
            MYTServerRequestUtil.FetchAppImagesIntentService.startService(context, freshAppData.mImagesData);
            
            // Colors
            MYTColorPalette colorPalette = new MYTColorPalette(freshAppData);
            MYTApplication.getApplicationModel().setColorPalette(colorPalette);
            
            // Application Pages
            setupAppPages(freshAppData, context, handler, process);
            
            // Geo Fences
            parseGeoFences(freshAppData, context, handler, process);
            
            // Tours
            mTours = freshAppData.mTours;
            
            // New AppData is loaded, so reset images pre-cached flag
            MYTApplication.getApplicationModel().resetImagesPreCached();
            
            // Clear lists so that they do not stay in memory.
            freshAppData.clearLists();
            
            // Set the App Data
            MYTApplication.getApplicationModel().setAppData(freshAppData);
            
            if (mTours != null)
            {
                // Configured after setAppData. A top-level tour gets a null parent, and its parent
                // id is left unchanged.
                configureTours(mTours, null);
            }
        }
        catch (Exception exception)
        {
            Log.e("MYT", "Exception loading file: ", exception);
            MYTRaygunUtil.sendException(exception);
        }
        
        // Tours loaded means save them. Otherwise, on first launch there is no fallback, so ERROR;
        // on later launches it falls back to reading the database.
        return mTours != null ? State.SAVE_CONFIG_DB : MYTApplication.getApplicationModel().isFirstLaunch() ? State.ERROR : State.LOAD_CONFIG_DB;
    }
    
    /**
     * Loads the app page data for each supported language and sets the app pages on the application model.
     */
    private void setupAppPages(MYTAppData appData, Context context, Handler handler, JSAStoppableProcess process)
    {
        // Get the AppPages for this app in its primary language.
        List<MYTAppPage> unsortedAppPages = appData.getPages();
        List<MYTAppPage> sortedAppPages = sortAppPages(unsortedAppPages);
        
        // Add the primary parent to the list
        MYTAppPageParent primaryAppPageParent = new MYTAppPageParent(appData.mPrimaryLanguage, sortedAppPages);
        ArrayList<MYTAppPageParent> appPageParents = new ArrayList<>();
        appPageParents.add(primaryAppPageParent);
        
        // Load the AppPages for the other supported languages.
        List<String> supportedLanguages = appData.getSupportedLanguages();
        
        for (String language : supportedLanguages)
        {
            try
            {
                // Get the app pages for this supported language.
                if (!language.equals(appData.mPrimaryLanguage))
                {
                    MYTParseAppDataJob parseAppJsonJob = new MYTParseAppDataJob();
                    MYTAppData languageAppData = parseAppJsonJob.execute(context, MYTParseAppDataJob.buildBundle(language), handler, process);
                    List<MYTAppPage> additionalAppPages = languageAppData.getPages();
                    List<MYTAppPage> additionalSortedAppPages = sortAppPages(additionalAppPages);
                    
                    MYTAppPageParent appPageParent = new MYTAppPageParent(language, additionalSortedAppPages);
                    appPageParents.add(appPageParent);
                }
            }
            catch (Exception exception)
            {
                Log.e("MYT", "Exception loading AppJson file [language: " + language + "]", exception);
                
                ArrayList<String> customData = new ArrayList<String>();
                customData.add("AppPage Language : " + language);
                MYTRaygunUtil.sendException(exception, customData);
            }
        }
        
        // Set the application pages on the model.
        MYTApplication.getApplicationModel().setAppPages(appPageParents);
    }
    
    /**
     * For each fence in the JSON data, a linear search finds a current database fence with the
     * same unique id, and its triggered flag is copied over; with no match the flag is false.
     * Geofences that have been triggered stay triggered after the reload, while fences missing
     * from the JSON are dropped. The resulting list also sets hasGeofences on the model.
     */
    private void parseGeoFences(MYTAppData appData, Context context, Handler handler, JSAStoppableProcess process)
    {
        // Build the new geofences from the JSON data, keeping the triggered flag of any current
        // database geofence with the same unique id, then replace the geofences in the database.

        ArrayList<MYTDbGeoFence> currentDbGeofences = getGeoFencesFromDatabase();

        ArrayList<MYTDbGeoFence> newDbGeofences = JSAArrayUtil.map(appData.getGeoFences(), new JSAArrayUtil.MapFunction<MYTJsonGeoFence, MYTDbGeoFence>()
        {
            @Override
            public MYTDbGeoFence map(MYTJsonGeoFence jsonGeoFence)
            {
                boolean isTriggered = false;

                for (MYTDbGeoFence currentDbGeofence : currentDbGeofences)
                {
                    if (currentDbGeofence.getUniqueId().equals(jsonGeoFence.getUniqueId()))
                    {
                        isTriggered = currentDbGeofence.isTriggered();
                        break;
                    }
                }

                return new MYTDbGeoFence(jsonGeoFence).setTriggered(isTriggered);
            }
        });

        updateGeofencesInDatabase(newDbGeofences);

        boolean hasGeofences = !JSAArrayUtil.isEmpty(newDbGeofences);
        MYTApplication.getApplicationModel().setHasGeofences(hasGeofences);
    }
    
    @NonNull
    private List<MYTAppPage> sortAppPages(@NonNull List<MYTAppPage> unsortedAppPages)
    {
        Set<MYTAppPage> sortedAppPages = new LinkedHashSet<>();
        
        for (MYTAppPage appPage : unsortedAppPages)
        {
            if (!appPage.isChildPage())
            {
                sortedAppPages.add(appPage);
            }
            else
            {
                Integer parentId = appPage.getParentId();
                boolean parentFound = false;
                
                // First, check for the parent in the sorted list
                for (MYTAppPage sortedAppPage : sortedAppPages)
                {
                    // Only top-level pages are in the set, so a parent that is itself a child page
                    // is found by the unsorted search below.
                    if (sortedAppPage.mId.equals(parentId))
                    {
                        sortedAppPage.addChildPage(appPage);
                        parentFound = true;
                        break;
                    }
                }
                
                // If the parent hasn't been found, check for it in the unsorted list but make sure that the parent is added to the sorted list
                if (!parentFound)
                {
                    for (MYTAppPage unsortedAppPage : unsortedAppPages)
                    {
                        if (unsortedAppPage.mId.equals(parentId))
                        {
                            unsortedAppPage.addChildPage(appPage);
                            
                            // A parent that is itself a child is not added to the top level. It is
                            // reached through its own parent.
                            if (!unsortedAppPage.isChildPage())
                            {
                                sortedAppPages.add(unsortedAppPage);
                            }
                            
                            parentFound = true;
                            break;
                        }
                    }
                    
                    if (!parentFound)
                    {
                        ArrayList<String> customData = new ArrayList<>();
                        customData.add("Child page : " + appPage.mId);
                        customData.add("Parent page : " + appPage.getParentId());
                        MYTRaygunUtil.sendException(new IllegalArgumentException("Could not find parent App Page"), customData);
                    }
                }
            }
        }

        
        ArrayList<MYTAppPage> orderedAppPages = new ArrayList<>(sortedAppPages);
        // Applies the natural ordering so the result does not depend on the input order.
        orderAppPages(orderedAppPages);
        return orderedAppPages;
    }

    /**
     * Sorts the list in place by natural ordering. It first recurses into the child list of each
     * page with more than one child, and the recursion only goes down through such pages.
     */
    private void orderAppPages(@NonNull List<MYTAppPage> appPages)
    {
        for (MYTAppPage appPage : appPages)
        {
            if (appPage.getChildPages().size() >1)
            {
                List<MYTAppPage> childPages = appPage.getChildPages();
                orderAppPages(childPages);
                appPage.setChildPages(childPages);
            }
        }

        Collections.sort(appPages);
    }
    
    /**
     * Copies the result of the database job into a new ArrayList, so callers can pass it to the
     * list-based helpers.
     */
    private ArrayList<MYTDbGeoFence> getGeoFencesFromDatabase()
    {
        ArrayList<MYTDbGeoFence> geofences = new ArrayList<>();

        List<MYTDbGeoFence> geofencesFromDb = MYTGetGeofencesDbJob.execute();
        geofences.addAll(geofencesFromDb);

        return geofences;
    }

    /**
     * Deletes every stored geofence before inserting the given list, so afterwards the table holds
     * exactly this list.
     */
    private Boolean updateGeofencesInDatabase(ArrayList<MYTDbGeoFence> geofences)
    {
        MYTDeleteGeofencesDbJob.execute();
        return MYTInsertOrUpdateGeofencesDbJob.execute(geofences);
    }
    
    /**
     * Saves the parsed tours and then replaces mTours with the top-level tours read back from the
     * tour table, those with a null parent_tour ordered by ascending position. The returned state
     * depends only on the save result.
     */
    private State processSaveToursToDatabase(Context context, Handler handler, JSAStoppableProcess process)
    {
        boolean result = false;
        
        try
        {
            // Save this data to the database
            MYTSaveConfigDBJob saveConfigJob = new MYTSaveConfigDBJob();
            result = saveConfigJob.execute(context, MYTSaveConfigDBJob.buildBundle(mTours), handler, process);
            
            // Read the top-level tours back from the database.
            @SuppressWarnings("unchecked")
            Dao<MYTTour, Integer> dao = MYTApplication.getDbHelper().getTable(MYTTour.class);
            // If this query throws after a successful save, result is already true, so the state
            // is still SUCCESS and mTours keeps the parsed list.
            mTours = dao.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();
        }
        catch (Exception exception)
        {
            Log.e("MYT", "Exception saving tours to database: ", exception);
            MYTRaygunUtil.sendException(exception);
        }
        
        return result ? State.SUCCESS : State.ERROR;
    }
    
    /**
     * Reads the top-level tours the same way as after a save. On this route mTours is null
     * beforehand, so ERROR means the query threw. A query that returns normally, even with no
     * rows, gives SUCCESS.
     */
    private State processLoadToursFromDatabase()
    {
        try
        {
            // Retrieve existing data from database
            @SuppressWarnings("unchecked")
            Dao<MYTTour, Integer> dao = MYTApplication.getDbHelper().getTable(MYTTour.class);
            mTours = dao.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();
        }
        catch (Exception exception)
        {
            Log.e("MYT", "Exception loading tours from database: ", exception);
            MYTRaygunUtil.sendException(exception);
        }
        
        return mTours != null ? State.SUCCESS : State.ERROR;
    }
    
    /**
     * Does the same app data, colour and page setup as processLoadAppDataFile but leaves tours to
     * the database. Geofences are only read from the database to set hasGeofences, not replaced.
     * Any exception is reported and swallowed, so the database tour query still runs afterwards.
     */
    private void loadAppDataWithoutTours(Context context, Handler handler, JSAStoppableProcess process)
    {
        try
        {
            // Get the old app data details, then load the new app data details, then copy values across.
            MYTAppData appDataOnModel = MYTApplication.getApplicationModel().getAppData();
            MYTAppData freshAppData = new MYTParseAppDataJob().execute(context, null, handler, process);
            
            freshAppData.copyColorValues();
            freshAppData.copyValues(appDataOnModel);
            
            // Fetch the app images
            MYTServerRequestUtil.FetchAppImagesIntentService.startService(context, freshAppData.mImagesData);
            
            // Colors
            MYTColorPalette colorPalette = new MYTColorPalette(freshAppData);
            MYTApplication.getApplicationModel().setColorPalette(colorPalette);
            
            // Application Pages
            setupAppPages(freshAppData, context, handler, process);
            
            // Geo Fences
            ArrayList<MYTDbGeoFence> geofences = getGeoFencesFromDatabase();
            boolean hasGeofences = !JSAArrayUtil.isEmpty(geofences);
            MYTApplication.getApplicationModel().setHasGeofences(hasGeofences);
            
            // Clear lists so that they do not stay in memory.
            freshAppData.clearLists();
            
            // Set the App Data
            MYTApplication.getApplicationModel().setAppData(freshAppData);
        }
        catch (Exception exception)
        {
            Log.e("MYT", "Exception loading config file: ", exception);
            MYTRaygunUtil.sendException(exception);
        }
    }
    
    /**
     * Failure path for an exception thrown out of execute. It reports the exception and returns
     * null, so the job's result carries no tour list.
     */
    @Override
    public List<MYTTour> handleException(Context context, Bundle args, Exception exception, Handler handler, JSAStoppableProcess process)
    {
        Log.e("MYT", "Exception loading config file: ", exception);
        MYTRaygunUtil.sendException(exception);
        return null;
    }
    
    /**
     * Opens the named asset and writes it to the app's files directory under the same name,
     * replacing any existing file there. An IOException while opening or copying is reported and
     * returns false. An IOException thrown while closing in the finally block passes to the
     * caller.
     */
    private boolean copyAppDataFromAssets(Context context, String fileName) throws IOException
    {
        AssetManager assetManager = context.getAssets();
        
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = assetManager.open(fileName);
            File outFile = new File(context.getFilesDir(), fileName);
            out = new FileOutputStream(outFile);
            copyFile(in, out);
            return true;
        }
        catch (IOException e)
        {
            Log.e("tag", "Failed to move file from assets to local storage: " + fileName, e);
            
            MYTRaygunUtil.sendException(e);
            
            return false;
        }
        finally
        {
            if (in != null)
            {
                in.close();
            }
            if (out != null)
            {
                // Flushes and closes the output after the input is closed, whether or not the copy
                // succeeded.
                out.flush();
                out.close();
            }
        }
    }
    
    /**
     * Copies until read returns -1 and writes only the bytes read each time. Example: a 2500-byte
     * asset is written as chunks of 1024, 1024 and 452.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }
    
    /**
     * Walks the tour tree recursively. Each tour gets a reference to its parent, plus the parent's
     * id when there is a parent. A tour whose type is tour gets its display fields from its
     * platform data, with image and colour overrides. Any other type is treated as a group, and
     * its related sub-tours are configured with that group as their parent.
     */
    private void configureTours(Collection<MYTTour> tours, MYTTour parentTour)
    {
        // Now copy the platform values onto the tour so that the rest of the app does not need to know or care where the values come from.
        for (MYTTour tour : tours)
        {
            // Parent Tours
            tour.mParentTour = parentTour;
            if (parentTour != null)
            {
                tour.mParentTourId = parentTour.mID;
            }
            
            // Single Tour
            if (tour.mType.equals("tour"))
            {
                tour.mSize = tour.mPlatformData.mSize;
                tour.mUpdateSize = tour.mPlatformData.mUpdateSize;
                
                tour.mPreviewMapUrl = tour.mPlatformData.mPreviewMapUrl;
                
                // All large and header images start as the platform cover image, and the checks
                // below replace each one only when the images data has a non-empty value.
                tour.mThumbImageSmall = tour.mPlatformData.mCoverImageSmallUrl;
                tour.mThumbImageLarge = tour.mPlatformData.mCoverImageLargeUrl;
                tour.mHeaderImagePortrait = tour.mPlatformData.mCoverImageLargeUrl;
                tour.mHeaderImageLandscape = tour.mPlatformData.mCoverImageLargeUrl;
                tour.mHeaderImagePhone = tour.mPlatformData.mCoverImageLargeUrl;
                
                if (tour.mImagesData != null)
                {
                    if (!TextUtils.isEmpty(tour.mImagesData.mThumbSmall))
                    {
                        tour.mThumbImageSmall = tour.mImagesData.mThumbSmall;
                    }
                    
                    if (!TextUtils.isEmpty(tour.mImagesData.mThumbLarge))
                    {
                        tour.mThumbImageLarge = tour.mImagesData.mThumbLarge;
                    }
                    
                    if (!TextUtils.isEmpty(tour.mImagesData.mHeaderPortrait))
                    {
                        tour.mHeaderImagePortrait = tour.mImagesData.mHeaderPortrait;
                        // A portrait header also replaces the phone header. A landscape header
                        // replaces only the landscape field.
                        tour.mHeaderImagePhone = tour.mImagesData.mHeaderPortrait;
                    }
                    
                    if (!TextUtils.isEmpty(tour.mImagesData.mHeaderLandscape))
                    {
                        tour.mHeaderImageLandscape = tour.mImagesData.mHeaderLandscape;
                    }
                }
                
                if (tour.mColorsData != null)
                {
                    // When colour data is present, every colour field is copied from it as is,
                    // without checking for empty values.
                    tour.mPageBackgroundColor = tour.mColorsData.mPageBackgroundColor;
                    tour.mTitleBarColor = tour.mColorsData.mTitleBarColor;
                    tour.mTextColor = tour.mColorsData.mTextColor;
                    
                    tour.mAccentColor = tour.mColorsData.mAccentColor;
                    
                    tour.mDownloadButtonColor = tour.mColorsData.mDownloadButtonColor;
                    tour.mStartButtonColor = tour.mColorsData.mStartButtonColor;
                    tour.mDeleteButtonColor = tour.mColorsData.mDeleteButtonColor;
                    tour.mCouponButtonColor = tour.mColorsData.mCouponButtonColor;
                    
                    tour.mUseAppColorScheme = tour.mColorsData.mUseAppColorScheme;
                }
            }
            // Group Tour
            else
            {
                // Groups without sub-tours are left unchanged. Recursion only goes through groups
                // whose sub-tour list is not empty.
                if (!JSAArrayUtil.isEmpty(tour.mRelatedSubTours))
                {
                    configureTours(tour.mRelatedSubTours, tour);
                }
            }
        }
    }
}
