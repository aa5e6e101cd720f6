/*
 * Holds the app-wide state that the MYT screens and services share, building on JSAModel. Flags,
 * language and update timestamps live in the default shared preferences. App data, pages, tours,
 * colour palettes and the current tour are kept as persistent properties, keyed mostly by the
 * EVENT_ constant names. Transient in-memory state covers collection download and parse sets,
 * billing inventories, download percentages, user location and geofence listeners. Tours form a
 * tree of groups and tours that the lookup methods search depth first by version group id, id or
 * SKU. Changes to geofence settings or to the current tour's stops start the geofence monitoring
 * service.
 */
package com.alsanix.android.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.data.MYTTourGeofenceListener;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.eo.object.MYTAppPageParent;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.server.MYTServerRequestUtil;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.billing.Inventory;
import com.alsanix.android.util.billing.Purchase;
import com.alsanix.android.util.billing.SkuDetails;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nz.co.meldavia.android.model.JSAModel;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * The global model the MYT system communicates with
 */
public class MYTApplicationModel extends JSAModel {

    /**
     * Event names for initialisation progress: dispatchInitialisationEvent sends a
     * MYTLoadConfigJob.State under the first, and dispatchInitialisationMessage sends a text under
     * the second.
     */
    public  static final transient String INITIALISATION_EVENT              = "initialisation_event";
    public  static final transient String INITIALISATION_MESSAGE            = "initialisation_message";

    /**
     * Keys for boolean flags in the default shared preferences. Each is read with a default of
     * false, except IS_FIRST_LAUNCH_PREF and IS_FIRST_COLLECTIONS_LAUNCH_PREF, which default to
     * true so that a fresh install counts as a first launch.
     */
    public static final transient String HAS_GEOFENCES_PREF = "HAS_GEOFENCES_PREF";
    public static final transient String HAS_COLLECTIONS_PREF = "HAS_COLLECTIONS_PREF";
    public static final transient String IS_FIRST_LAUNCH_PREF = "IS_FIRST_LAUNCH_PREF";
    public static final transient String IS_FIRST_COLLECTIONS_LAUNCH_PREF = "IS_FIRST_COLLECTIONS_LAUNCH_PREF";
    public static final transient String IMAGES_PRE_CACHED = "IMAGES_PRE_CACHED";
    public static final transient String USE_MAPS_ONLINE_PREF = "USE_MAPS_ONLINE_PREF";
    private static final transient String PREF_TOUR_GEOFENCES = "pref_tour_geofences";
    private static final transient String PREF_PLAY_STOP_AUDIO_FOR_GEOFENCE = "pref_play_stop_audio_for_geofence";
    public static final transient String HAS_TOURS_PREF = "HAS_TOURS_PREF";

    /** Pref Key to Language Preference */
    public  static final transient String LANGUAGE_PREF                         = "language_preference";

    /** Pref key to app version */
    public  static final transient String APP_VERSION_PREF                     = "APP_VERSION_PREF";

    /** Pref key to the updated-at date of the packaged data. **/
    private static final transient String PACKAGED_DATA_UPDATED_AT_DATE_PREF                 = "PACKAGED_DATA_UPDATED_AT_DATE_PREF";

    /**
     * Keys for the last update times of the main content and of the collections. Both are read
     * with DEFAULT_LAST_UPDATE_TIME, 0, when nothing is stored yet.
     */
    public  static final transient String LAST_UPDATE_TIME                      = "last_update_time";
    public  static final transient String LAST_UPDATE_TIME_COLLECTIONS                      = "last_update_time_collections";


    /**
     * Key of the persistent property holding the selected tour, read by getCurrentTour and by the
     * colour palette lookup.
     */
    public  static final transient String CURRENT_TOUR                          = "current_tour";

    // === Events
    public  static final transient String  EVENT_APP_DATA_LOADED                = "event_app_data_loaded";
    /**
     * Besides naming events, EVENT_APP_DATA_LOADED, EVENT_APP_PAGES_LOADED, EVENT_TOURS_LOADED,
     * EVENT_APP_COLORS_LOADED and EVENT_TOUR_COLORS_LOADED are the keys under which the matching
     * persistent properties are stored.
     */
    public  static final transient String  EVENT_APP_PAGES_LOADED               = "event_app_pages_loaded";
    public  static final transient String  EVENT_TOURS_LOADED                   = "event_tours_loaded";
    public  static final transient String  EVENT_TOUR_UPDATED                   = "event_tour_updated";
    /**
     * Dispatched by setDownloadPercentage with the tour as payload, and only for percentages in
     * the 0 to 100 range.
     */
    public  static final transient String  EVENT_DOWNLOAD_PERCENTAGE            = "download_percentage";
    public  static final transient String  EVENT_DELETED_TOUR                   = "event_deleted_tour";
    public  static final transient String  EVENT_DOWNLOADING_TOUR               = "event_downloading_tour";
    public  static final transient String  EVENT_DOWNLOADED_TOUR                = "event_downloaded_tour";

    public  static final transient String  EVENT_DOWNLOADING_COLLECTIONS         = "event_downloading_collections";

    public  static final transient String  EVENT_PARSING_COLLECTION_ITEMS         = "event_parsing_collection_items";


    public  static final transient String  EVENT_APP_COLORS_LOADED              = "event_app_colors_loaded";
    public  static final transient String  EVENT_TOUR_COLORS_LOADED              = "event_tour_colors_loaded";
    public  static final transient String  EVENT_APP_UPDATED                    = "event_app_updated";

    /**
     * Dispatched with the tour id by dispatchGeofenceUpdatedEvent.
     */
    public  static final transient String EVENT_GEOFENCE_UPDATED = "EVENT_GEOFENCE_UPDATED";
    public  static final transient String EVENT_INVENTORY_UPDATED = "event_inventory_updated";
    public  static final transient String EVENT_CHECKING_FOR_UPDATES= "event_checking_for_updates";

    public  static final transient String EVENT_WIFI_CONNECTED = "EVENT_WIFI_CONNECTED";

    // === Members
    public static final transient long DEFAULT_LAST_UPDATE_TIME = 0L;

    private static final long serialVersionUID = -3752560823045997670L;

    /**
     * In-memory flag set through setGeoFencesAdded. Unlike HAS_GEOFENCES_PREF it is not written to
     * preferences, so it starts false for each new model instance.
     */
    private transient boolean mGeoFencesAdded;
    private transient boolean mIsRefreshingInventory;

    /**
     * Ids of collections that are downloading or parsing. setDownloadingCollections and
     * setParsingCollections replace these sets wholesale, and the remove methods drop single ids
     * as each one finishes; an id repeated in the given list is stored once.
     */
    private transient HashSet<Integer> mDownloadingCollections = new HashSet<>();
    private transient HashSet<Integer> mParsingCollections = new HashSet<>();
    /**
     * Returned live by getCollectionParsingQueue, so a caller that adds to or removes from the
     * returned set changes the model's queue directly.
     */
    private transient HashSet<Integer> mCollectionParsingQueue = new HashSet<>();
    /**
     * mInventory is the complete billing inventory used by isTourPurchased. mPartialInventory
     * gathers SKU details and purchases across setPartialInventory calls until
     * clearPartialInventory drops it.
     */
    private transient Inventory mInventory;
    private transient Inventory mPartialInventory;
    private transient boolean mIsDownloadingCollections;
    private transient boolean mIsParsingCollectionItems;
    /**
     * The only instance field not marked transient. clearAppUpdated sets it to the installed
     * versionCode and also stores that value in APP_VERSION_PREF.
     */
    private int mAppVersion;

    /**
     * Assigning this public field directly dispatches no EVENT_CHECKING_FOR_UPDATES;
     * setIsCheckingForUpdates dispatches one whenever the value changes.
     */
    public transient boolean mIsCheckingForUpdates;

    private transient Location mUserLocation;

    /**
     * Stops of the current tour that qualify as geofences, filled by setCurrentTourStops.
     * Triggered stop records are kept in a LinkedHashSet, so getTriggeredTourStopGeofences lists
     * them in the order they were first triggered.
     */
    private final transient List<MYTGeoFence> mCurrentTourStops = new ArrayList<>();
    private final transient Set<TriggeredTourStopGeofence> mTriggeredTourStopGeofences = new LinkedHashSet<>();
    private transient Set<MYTTourGeofenceListener> mGeofenceListeners = new HashSet<>();
    /**
     * Per-tour override of the PREF_TOUR_GEOFENCES preference, held only in memory.
     */
    @Nullable
    private transient Boolean mCurrentTourGeofencesEnabled;

    // === Methods === //

    @Override
    protected SharedPreferences getSharedPreferences() {
        // Reads the default preferences of the MYTApplication context, not the context passed to
        // the constructor.
        return PreferenceManager.getDefaultSharedPreferences(MYTApplication.getContext());
    }

    public MYTApplicationModel(Context applicationContext){
        super(applicationContext);
    }

    public boolean isFirstLaunch() {
        return getCachedBooleanSharedPreference(IS_FIRST_LAUNCH_PREF, true);
    }

    public void clearFirstLaunch() {
        setSharedPreference(IS_FIRST_LAUNCH_PREF, false);
    }

    public boolean isFirstCollectionsLaunch() {
        return getCachedBooleanSharedPreference(IS_FIRST_COLLECTIONS_LAUNCH_PREF, true);
    }

    public void clearFirstCollectionsLaunch() {
        setSharedPreference(IS_FIRST_COLLECTIONS_LAUNCH_PREF, false);
    }

    public boolean hasCollections() {
        return getCachedBooleanSharedPreference(HAS_COLLECTIONS_PREF, false);
    }

    public void setHasCollections(boolean hasCollections) {
        setSharedPreference(HAS_COLLECTIONS_PREF, hasCollections);
    }

    public boolean imagesPreCached() {
        return getCachedBooleanSharedPreference(IMAGES_PRE_CACHED, false);
    }

    /**
     * Stores true, so imagesPreCached returns true and setTours no longer starts the cover image
     * fetch. resetImagesPreCached stores false, which allows the fetch again.
     */
    public void clearImagesPreCached() {
        setSharedPreference(IMAGES_PRE_CACHED, true);
    }

    public void resetImagesPreCached() {
        setSharedPreference(IMAGES_PRE_CACHED, false);
    }

    public boolean useMapsOnline() {
        return getCachedBooleanSharedPreference(USE_MAPS_ONLINE_PREF, false);
    }

    public void setUseMapsOnline(boolean useMapsOnline) {
        setSharedPreference(USE_MAPS_ONLINE_PREF, useMapsOnline);
    }

    public String getPreferredLanguageCode() {
        // Returns the stored language code, or "_" when none is stored.
        return getStringSharedPreference(LANGUAGE_PREF,"_");
    }

    /**
     * Compares the installed versionCode with the value stored by clearAppUpdated, where a missing
     * value reads as 0. For example, on a first run with versionCode 12 this returns true; after
     * clearAppUpdated stores 12 it returns false until an install with another versionCode.
     */
    public boolean hasAppUpdated(){
        final PackageInfo pInfo;
        try {
            pInfo = MYTApplication.getContext().getPackageManager()
                    .getPackageInfo(MYTApplication.getContext()
                                            .getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("MYT", "Unable to get package name for app update status.", e);
            // When the package info cannot be read, the app is reported as updated.
            return true;
        }
        int version =pInfo.versionCode;
        int versionPref = getCachedIntSharedPreference(APP_VERSION_PREF, 0);
        JSALogUtil.e("has app updated - current:"+version+" pref:"+versionPref);
        return version - versionPref != 0;
    }

    /**
     * Records the installed versionCode so that later hasAppUpdated calls return false. If the
     * lookup fails, nothing is stored and hasAppUpdated keeps returning true.
     */
    public void clearAppUpdated(){
        final PackageInfo pInfo;
        try {
            pInfo = MYTApplication.getContext().getPackageManager()
                    .getPackageInfo(MYTApplication.getContext()
                                            .getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e("MYT", "Unable to get package name for app update status.", e);
            return;
        }
        mAppVersion = pInfo.versionCode;
        setSharedPreference(APP_VERSION_PREF,mAppVersion);
    }

    public boolean isCheckingForUpdates() {
        return mIsCheckingForUpdates;
    }

    public void setIsCheckingForUpdates(boolean isCheckingForUpdates) {
        // Dispatches only on a real change, so calling twice with the current value sends no
        // duplicate EVENT_CHECKING_FOR_UPDATES.
        if(mIsCheckingForUpdates != isCheckingForUpdates) {
            mIsCheckingForUpdates = isCheckingForUpdates;
            dispatchEvent(EVENT_CHECKING_FOR_UPDATES, mIsCheckingForUpdates, true);
        }
    }

    public void dispatchInitialisationEvent(MYTLoadConfigJob.State state) {
        dispatchEvent(INITIALISATION_EVENT, state, true);
    }

    public void dispatchInitialisationMessage(String message) {
        dispatchEvent(INITIALISATION_MESSAGE,message, true);
    }
    
    public long getLastUpdateTime() {
        return getCachedLongSharedPreference(LAST_UPDATE_TIME, DEFAULT_LAST_UPDATE_TIME);
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        setSharedPreference(LAST_UPDATE_TIME, lastUpdateTime);
    }

    /**
     * Stores the updated-at date of the packaged data.
     * @param packagedDataUpdatedAtDate the updated-at date of the content.
     */
    public void setPackagedDataUpdatedAtDate(@NonNull String packagedDataUpdatedAtDate){
        setSharedPreference(PACKAGED_DATA_UPDATED_AT_DATE_PREF, packagedDataUpdatedAtDate);
    }

    /**
     * Retrieves the stored updated-at date of the packaged data.
     * @return the updated-at date of the content, or null if none was stored.
     */
    @Nullable
    public String getPackagedDataUpdatedAtDate(){
        return getStringSharedPreference(PACKAGED_DATA_UPDATED_AT_DATE_PREF, null);
    }

    public long getLastCollectionsUpdateTime() {
        return getCachedLongSharedPreference(LAST_UPDATE_TIME_COLLECTIONS, DEFAULT_LAST_UPDATE_TIME);
    }

    public void setLastCollectionsUpdateTime(long lastUpdateTime) {
        setSharedPreference(LAST_UPDATE_TIME_COLLECTIONS, lastUpdateTime);
    }

    public boolean isDownloadingCollections() {
        return mIsDownloadingCollections;
    }

    public void setIsDownloadingCollections(boolean isDownloadingCollections) {
        // Same change-only dispatch, here for EVENT_DOWNLOADING_COLLECTIONS.
        if(mIsDownloadingCollections != isDownloadingCollections) {
            mIsDownloadingCollections = isDownloadingCollections;
            dispatchEvent(EVENT_DOWNLOADING_COLLECTIONS, mIsDownloadingCollections, true);
        }
    }

    public void setDownloadingCollections(@NonNull List<Integer> downloading) {
        // Clears the set before adding, so ids from an earlier batch that are absent from the new
        // list stop counting as downloading.
        mDownloadingCollections.clear();
        mDownloadingCollections.addAll(downloading);
    }

    public void removeDownloadedCollection(@NonNull Integer id){
        mDownloadingCollections.remove(id);
    }

    public boolean isCollectionBeingDownloaded(@NonNull Integer id){
        return mDownloadingCollections.contains(id);
    }

    public boolean isParsingCollectionItems() {
        return mIsParsingCollectionItems;
    }

    public void setIsParsingCollectionItems(boolean isParsingCollectionItems) {
        // Same change-only dispatch, here for EVENT_PARSING_COLLECTION_ITEMS.
        if(mIsParsingCollectionItems != isParsingCollectionItems) {
            mIsParsingCollectionItems = isParsingCollectionItems;
            dispatchEvent(EVENT_PARSING_COLLECTION_ITEMS, mIsParsingCollectionItems, true);
        }
    }

    public void setParsingCollections(@NonNull List<Integer> parsing) {
        mParsingCollections.clear();
        mParsingCollections.addAll(parsing);
    }

    public void removeParsedCollection(@NonNull Integer id){
        mParsingCollections.remove(id);
        if(MYTApplication.isDebugging()){
            Log.d("model", "removeParsedCollection "+id);
        }
    }

    public boolean isCollectionBeingParsed(@NonNull Integer id) {
        return mParsingCollections.contains(id);
    }

    public HashSet<Integer> getCollectionParsingQueue() {
        return mCollectionParsingQueue;
    }

    public void addToCollectionParsingQueue(Integer id){
        mCollectionParsingQueue.add(id);
    }

    public MYTAppData getAppData() {
        return (MYTAppData)getPersistentProperty(EVENT_APP_DATA_LOADED);
    }

    public void setAppData(MYTAppData appData) {
        if(MYTApplication.isDebugging()){
            JSALogUtil.e("MYTApplicationModel - setAppData");
        }
        setPersistentProperty(EVENT_APP_DATA_LOADED, appData);
    }

    @SuppressWarnings("unchecked")
    public List<MYTAppPageParent> getAppPages() {
        return (List<MYTAppPageParent>)getPersistentProperty(EVENT_APP_PAGES_LOADED);
    }

    public void setAppPages(List<MYTAppPageParent> appPages) {
        if(MYTApplication.isDebugging()){
            JSALogUtil.e("MYTApplicationModel - setAppPages");
        }
        // The cast requires the list to be Serializable, as ArrayList is; a list type that is not
        // Serializable fails here with a ClassCastException.
        setPersistentProperty(EVENT_APP_PAGES_LOADED, (Serializable)appPages);
    }

    /**
     * Finds the pages for a language by prefix match on each parent's mLanguage and returns the
     * first match's own mPages list; for example, code en matches a parent whose language is
     * en-NZ. With no match it retries once with the app data's primary language. If the code
     * already is the primary language it returns an empty list, so the recursion ends after at
     * most two calls.
     */
    public List<MYTAppPage> getAppPages(String languageCode){
        List<MYTAppPage> list = new ArrayList<>();
        List<MYTAppPageParent> pages = getAppPages();
        for (MYTAppPageParent page:
             pages) {
            if(page.mLanguage.startsWith(languageCode)){
                return page.mPages;
            }
        }

        if(getAppData().mPrimaryLanguage.equals(languageCode)){
            return list;
        }else{
            return getAppPages(getAppData().mPrimaryLanguage);
        }
    }

    /**
     * Only a true value starts the geofence monitoring service; storing false starts nothing here.
     */
    public void setHasGeofences(boolean hasGeofences) {
        setSharedPreference(HAS_GEOFENCES_PREF, hasGeofences);
        if(hasGeofences){
            // Start monitoring to add the geofences
            MYTLocalJobUtil.StartMonitoringGeofencesIntentService.startService(getContext());
        }
    }

    public boolean hasGeoFences(){
        return getCachedBooleanSharedPreference(HAS_GEOFENCES_PREF,false);
    }

    public void setGeoFencesAdded(boolean geoFencesAdded){
        mGeoFencesAdded = geoFencesAdded;
    }

    public boolean hasGeofencesBeenAdded() {
        return mGeoFencesAdded;
    }

    public void dispatchGeofenceUpdatedEvent(Integer tourId){
        dispatchEvent(EVENT_GEOFENCE_UPDATED,tourId, true);
    }

    /**
     * Unlike setHasGeofences, this starts the monitoring service both when enabling and when
     * disabling.
     */
    public void setGlobalTourGeofencesEnabled(boolean enabled){
        setSharedPreference(PREF_TOUR_GEOFENCES, enabled);
        MYTLocalJobUtil.StartMonitoringGeofencesIntentService.startService(getContext());
    }

    public boolean getGlobalTourGeofencesEnabled(){
        return getBooleanSharedPreference(PREF_TOUR_GEOFENCES, false);
    }

    public void setGlobalAutoPlayStopAudioForGeofence(boolean enabled){
        setSharedPreference(PREF_PLAY_STOP_AUDIO_FOR_GEOFENCE, enabled);
    }

    public boolean getGlobalAutoPlayStopAudioForGeofence(){
        return getBooleanSharedPreference(PREF_PLAY_STOP_AUDIO_FOR_GEOFENCE, false);
    }

    public MYTColorPalette getColorPalette(){
        return (MYTColorPalette)getPersistentProperty(EVENT_APP_COLORS_LOADED);
    }

    public void setColorPalette(MYTColorPalette colorPalette){
        if(MYTApplication.isDebugging()){
            JSALogUtil.e("MYTApplicationModel - setColorPalette");
        }

        setPersistentProperty(EVENT_APP_COLORS_LOADED, colorPalette);
    }

    public void setTourColorPalette(MYTColorPalette colorPalette){
        if(MYTApplication.isDebugging()){
            JSALogUtil.e("MYTApplicationModel - setTourColorPalette");
        }

        setPersistentProperty(EVENT_TOUR_COLORS_LOADED, colorPalette);
    }

    public MYTColorPalette getTourColorPalette(boolean overrideUseAppColoScheme){
        return getTourColorPalette(overrideUseAppColoScheme,null);
    }

    /**
     * Chooses the palette in this order. An override returns the tour palette outright. Otherwise
     * the given tour, or failing that the current tour, decides through its mUseAppColorScheme,
     * and with neither the app palette is used. For example, override false, tour null and a
     * current tour whose mUseAppColorScheme is true gives the app palette.
     */
    public MYTColorPalette getTourColorPalette(boolean overrideUseAppColorScheme, @Nullable MYTTour tour){
        // If we are told to override the app color scheme then return the tour colour palette
        if(overrideUseAppColorScheme){
            return (MYTColorPalette)getPersistentProperty(EVENT_TOUR_COLORS_LOADED);
        }else{
            if(tour != null){
                return getColorPaletteForTour(tour);
            }else if(getCurrentTour() != null){
                return getColorPaletteForTour(getCurrentTour());
            }else{
                return (MYTColorPalette)getPersistentProperty(EVENT_APP_COLORS_LOADED);
            }
        }
    }

    /**
     * A tour with mUseAppColorScheme set gets the app palette and any other tour gets the tour
     * palette; the single tour palette is shared by all tours.
     */
    private MYTColorPalette getColorPaletteForTour(MYTTour currentTour) {
        if(currentTour.mUseAppColorScheme){
            return (MYTColorPalette)getPersistentProperty(EVENT_APP_COLORS_LOADED);
        }else{
            return (MYTColorPalette)getPersistentProperty(EVENT_TOUR_COLORS_LOADED);
        }
    }

    /**
     * Stores the tour tree and optionally asks MYTApplication to refresh billing. It starts the
     * cover image fetch only while imagesPreCached is false and JSAArrayUtil reports the list as
     * not empty; an empty list still replaces the stored tours.
     */
    public void setTours(final List<MYTTour> tours, final boolean refreshInventory) {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.e("MYTApplicationModel - setTours");
        }

        setPersistentProperty(EVENT_TOURS_LOADED, (Serializable) tours);

        // Refresh Google Play Billing Inventory for new tour/group changes
        if (refreshInventory) {
            MYTApplication.refreshInventory();
        }

        // Pre-fetch the cover images if they haven't been cached yet
        if (!imagesPreCached() && !JSAArrayUtil.isEmpty(tours)) {
            final Context context = MYTApplication.getApplication().getApplicationContext();
            MYTServerRequestUtil.FetchCoverImagesIntentService.startService(context, tours);
        }
    }

    @SuppressWarnings("unchecked")
    public List<MYTTour> getTours() {
        return (List<MYTTour>) getPersistentProperty(EVENT_TOURS_LOADED);
    }

    /**
     * A null parent returns the whole stored tree; otherwise it returns the children of the entry
     * whose mID equals the parent's. Any exception during the search gives an empty list, while a
     * search that finds no matching entry returns null.
     */
    public List<MYTTour> getTours(MYTTour parentTour) {
        final List<MYTTour> toursOffModel;
        try {
            if (parentTour == null) {
                toursOffModel = getTours();
            } else {
                toursOffModel = getToursRecursive(getTours(), parentTour);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return toursOffModel;
    }

    /**
     * Searches depth first, descending only into groups. The first entry with a matching mID wins,
     * and that entry's own child list is returned. This search matches on mID, whereas
     * getTour(int) matches on mVersionGroupID.
     */
    private List<MYTTour> getToursRecursive(List<MYTTour> tours, MYTTour parentTour) {
        List<MYTTour> foundAtLevel = null;
        for (MYTTour group : tours) {
            if (group.mID == parentTour.mID) {
                foundAtLevel = group.getTours();
            } else if (group.isGroup()) {
                foundAtLevel = getToursRecursive(group.getTours(), parentTour);
            }
            if (foundAtLevel != null) {
                break;
            }
        }

        return foundAtLevel;
    }

    public MYTTour getTour(int id) {
        // Ids -1 and 0 return null without searching.
        if ((id == -1) || (id == 0)) {
            return null;
        }
        List<MYTTour> tours = getTours();
        MYTTour result = getTourRecursive(tours, id);

        return result;
    }

    /**
     * Same depth-first search as getToursRecursive, but on mVersionGroupID, and it returns the
     * matching entry itself, groups included. A null list gives null.
     */
    private MYTTour getTourRecursive(List<MYTTour> tours, int id ){
        MYTTour result = null;
        if(tours != null) {
            for (MYTTour group : tours) {
                if (group.mVersionGroupID == id) {
                    result = group;
                } else if (group.isGroup()) {
                    result = getTourRecursive(group.getTours(), id);
                }
                if (result != null) {
                    break;
                }
            }
            return result;
        }else{
            return result;
        }
    }

    public MYTTour getTour(String sku){
        List<MYTTour> tours = getTours();
        MYTTour result = getTourRecursive(tours,sku);

        return result;
    }

    /**
     * Matches only entries for which isTour is true, comparing SKUs with equals, and descends into
     * groups; the first match in depth-first order wins.
     */
    private MYTTour getTourRecursive(List<MYTTour> tours, String sku){
        MYTTour result = null;
        for ( MYTTour group: tours) {
           if(group.isTour() && group.getSku().equals(sku)){
               result = group;
           }else if(group.isGroup()){
               result = getTourRecursive(group.getTours(), sku);
           }
           if(result != null){
               break;
           }
        }

        return result;
    }

    public boolean hasTours() {
        return getCachedBooleanSharedPreference(HAS_TOURS_PREF, false);
    }

    public void setHasTours(boolean hasTours) {
        setSharedPreference(HAS_TOURS_PREF, hasTours);
    }

    @Nullable
    public MYTTour getCurrentTour() {
        return (MYTTour)getPersistentProperty(CURRENT_TOUR);
    }

    public void setCurrentTour(@NonNull MYTTour currentTour) {
        setPersistentProperty(CURRENT_TOUR, currentTour);
    }

    /**
     * Rebuilds the geofence list, keeping a stop only when its geofence is enabled and it has a
     * geofence location or is a point on the map. A null list leaves the list empty, and the
     * monitoring service starts in every case. Because MYTTourStop entries go into a list of
     * MYTGeoFence, a tour stop must itself be a MYTGeoFence.
     */
    public void setCurrentTourStops(@Nullable List<MYTTourStop> stops) {
        mCurrentTourStops.clear();
        mTriggeredTourStopGeofences.clear();

        if(stops != null) {
            for(MYTTourStop stop : stops) {
                if (stop.isGeofenceEnabled() && (stop.hasGeofenceLocation() || stop.isPointOnMap())) {
                    mCurrentTourStops.add(stop);
                }
            }
        }

        MYTLocalJobUtil.StartMonitoringGeofencesIntentService.startService(getContext());
    }

    @NonNull
    public List<MYTGeoFence> getCurrentTourGeofences(){
        // Returns a copy, so callers cannot change the model's list through it.
        return new ArrayList<>(mCurrentTourStops);
    }

    /** NOT to be confused with {@code setGlobalTourGeofencesEnabled}. This one applies to the current tour only.
     * @param enabled Whether the geofences for the current tour are enabled
     *                or null if the current tour enabled state equals the global preference
     */
    public void setCurrentTourGeofencesEnabled(@Nullable final Boolean enabled) {
        // Starts the monitoring service after every call, even when the value has not changed.
        mCurrentTourGeofencesEnabled = enabled;

        MYTLocalJobUtil.StartMonitoringGeofencesIntentService.startService(getContext());
    }

    /**
     * @return Whether the geofences for the current tour are enabled
     *         or null if the current tour enabled state equals the global preference
     */
    @Nullable
    public Boolean getCurrentTourGeofencesEnabled() {
        return mCurrentTourGeofencesEnabled;
    }

    /** Records that the geofence of a tour stop has been triggered. The records are cleared
     * whenever the current tour stops are set.
     * @param stop The tour stop of the geofence that was triggered */
    public void addTriggeredTourStopGeofence(@NonNull final MYTTourStop stop) {
        final TriggeredTourStopGeofence tourStopGeofence = new TriggeredTourStopGeofence(stop);
        // Records compare by value, so a stop that triggers again with the same tour id, stop id,
        // position and title adds nothing and keeps its original place in the order.
        mTriggeredTourStopGeofences.add(tourStopGeofence);
    }

    @NonNull
    public List<TriggeredTourStopGeofence> getTriggeredTourStopGeofences() {
        return new ArrayList<>(mTriggeredTourStopGeofences);
    }

    public transient Map<Integer,Integer> downloadPercentages = new HashMap<>();

    public Integer getDownloadPercentage(MYTTour tour){
        // Returns null for a tour with no recorded percentage, since the map is keyed by
        // mVersionGroupID and has no default.
        return downloadPercentages.get(tour.mVersionGroupID);
    }

    public void setDownloadPercentage(int percentage, MYTTour tour) {
        // Values from 0 to 100 inclusive are stored and dispatched. Any other value, such as -1 or
        // 101, removes the tour's entry without dispatching an event.
        if (percentage <= 100 && percentage >= 0) {
            downloadPercentages.put(tour.mVersionGroupID, percentage);
            dispatchEvent(MYTApplicationModel.EVENT_DOWNLOAD_PERCENTAGE, tour);
        } else {
            if (downloadPercentages.containsKey(tour.mVersionGroupID)) {
                downloadPercentages.remove(tour.mVersionGroupID);
            }
        }
    }

    public void tourUpdated(MYTTour tour){
        if(MYTApplication.isDebugging()){
            JSALogUtil.currentMethod("MYTApplicationModel - Tour updated: "+tour.mName+tour.mVersionGroupID,"MYT");
        }
        dispatchEvent(EVENT_TOUR_UPDATED, tour, true);
    }

    public boolean isRefreshingInventory() {
        return mIsRefreshingInventory;
    }

    public void setRefreshingInventory(boolean refreshingInventory) {
        // Only records the flag; this setter dispatches no event.
        mIsRefreshingInventory = refreshingInventory;
    }

    public Inventory getInventory() {
        return mInventory;
    }

    public void setInventory(Inventory inventory) {
        // Dispatches EVENT_INVENTORY_UPDATED on every call, including when the inventory is
        // unchanged or null.
        mInventory = inventory;
        dispatchEvent(MYTApplicationModel.EVENT_INVENTORY_UPDATED);
    }

    public void setPartialInventory(Inventory inventory) {
        // The first inventory received is kept as given, and later ones are merged into that same
        // object, so the object passed first is modified by later calls. For example, a call with
        // SKU details for A followed by one for B leaves a single inventory holding both.
        if (mPartialInventory == null) {
            mPartialInventory = inventory;
        } else {
            List<SkuDetails> assetMap = inventory.getAllSkuDetails();
            for (SkuDetails skuDetails : assetMap) {
                mPartialInventory.addSkuDetails(skuDetails);
            }
            List<Purchase> allPurchases = inventory.getAllPurchases();
            for (Purchase purchase : allPurchases) {
                mPartialInventory.addPurchase(purchase);
            }
        }
    }

    public Inventory getPartialInventory() {
        return mPartialInventory;
    }

    public void clearPartialInventory() {
        mPartialInventory = null;
    }

    public boolean isTourPurchased(MYTTour tour) {
        // Returns false until an inventory has been set; after that it checks for a purchase of
        // the tour's SKU.
        if(mInventory == null) {
            return false;
        } else {
            return mInventory.hasPurchase(tour.getSku());
        }
    }

    /**
     * Collects SKUs from the stored tree in depth-first order; with no stored tours the list is
     * empty.
     */
    public List<String> getAllSkus() {
        List<String> allSkus = new ArrayList<>();
        final List<MYTTour> toursOffModel = getTours();
        if (toursOffModel != null) {
            getAllSkusRecursive(allSkus, toursOffModel);
        }
        return allSkus;
    }

    /**
     * Every entry that is not a tour is treated as a group and descended into. For example, a tree
     * holding tours A and B and a group containing tour C gives A, B, C.
     */
    public void getAllSkusRecursive(List<String> allSkus, List<MYTTour> tours) {
        for (MYTTour group : tours) {
            if (group.isTour()) {
                allSkus.add(group.getSku());
            } else {
                getAllSkusRecursive(allSkus, group.getTours());
            }
        }
    }

    public void wifiConnected() {
        if(MYTApplication.isDebugging()){
            JSALogUtil.currentMethod("MYTApplicationModel | wifiConnected");
        }
        dispatchEvent(EVENT_WIFI_CONNECTED, true, true);
    }

    public void setUserLocation(Location location){
        mUserLocation = location;
    }

    public Location getUserLocation(){
        return mUserLocation;
    }

    public void addGeofenceListener(@NonNull final MYTTourGeofenceListener listener) {
        mGeofenceListeners.add(listener);
    }

    public void removeGeofenceListener(@NonNull final MYTTourGeofenceListener listener) {
        mGeofenceListeners.remove(listener);
    }

    @NonNull
    public List<MYTTourGeofenceListener> getGeofenceListeners() {
        // Returns a copy of the set, so listeners can be added or removed while a caller iterates
        // the result. The order follows the HashSet and is not defined.
        return new ArrayList<>(mGeofenceListeners);
    }

    // === Inner Classes === //

    public static class TriggeredTourStopGeofence {
        /**
         * Snapshot of a triggered stop's tour id, stop id, position and title, taken when the
         * record is created; later changes to the stop do not affect it.
         */
        private final int mTourId;

        private final int mStopId;

        private final int mPosition;

        @NonNull
        private final String mTitle;

        public TriggeredTourStopGeofence(@NonNull final MYTTourStop stop) {
            mTourId = stop.getTourVersionGroupId();
            mStopId = stop.getVersionGroupId();
            mPosition = stop.getPosition();
            mTitle = stop.getTitle();
        }

        public int getTourId() {
            return mTourId;
        }

        public int getStopId() {
            return mStopId;
        }

        public int getPosition() {
            return mPosition;
        }

        @NonNull
        public String getTitle() {
            return mTitle;
        }

        /**
         * Two records are equal when tour id, stop id, position and title all match, so a stop
         * triggered twice counts once in the model's set.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            TriggeredTourStopGeofence that = (TriggeredTourStopGeofence) o;

            if (mTourId != that.mTourId) {
                return false;
            }

            if (mStopId != that.mStopId) {
                return false;
            }

            return mPosition == that.mPosition && mTitle.equals(that.mTitle);

        }

        /**
         * Combines the same four fields with the multiplier 31, consistent with equals. For tour
         * 1, stop 2 and position 3, (1·31+2)·31+3 is 1026, and 1026·31 is 31806, which is then
         * added to the title's hash.
         */
        @Override
        public int hashCode() {
            int result = mTourId;
            result = 31 * result + mStopId;
            result = 31 * result + mPosition;
            result = 31 * result + mTitle.hashCode();
            return result;
        }
    }
}
