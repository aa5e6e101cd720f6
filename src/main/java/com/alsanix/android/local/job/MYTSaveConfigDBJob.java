/*
 * Writes a list of tours, passed in a bundle, to the database while carrying over local state from
 * tours already stored. buildBundle packs the tours as a parcelable array, and execute reads them
 * back and loads the stored top-level tours. When stored tours exist, each new tour is matched to
 * a stored one, which lends it its primary key, download, version, size and coupon state, and gets
 * its child rows re-pointed and stale cached images cleared. Stored tours left unmatched are
 * deleted along with their zip files. The new tours are then sorted and written with
 * createOrUpdate, recursing into sub-tours.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTPolyline;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.util.MYTRaygunUtil;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;

import java.io.File;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * Saves all of the MYTTour related config data to the database, merging it with the tours already stored.
 */
public class MYTSaveConfigDBJob extends JSABackgroundJob.SimpleBackgroundJob<Boolean>
{
    /**
     * Shared key between buildBundle and execute; both must use it for the tours to round-trip.
     */
    private static final String TOURS_EXTRA = "tours_extra";

    public MYTSaveConfigDBJob()
    {
        super();
    }

    public static Bundle buildBundle(List<MYTTour> tours)
    {
        Bundle extras = new Bundle();

        // The array is sized to the list so toArray fills it in place. An empty list still
        // produces an array, so execute proceeds, and any stored top-level tours all end up
        // unmatched and deleted.
        MYTTour[] toursArray = new MYTTour[tours.size()];
        toursArray = tours.toArray(toursArray);
        extras.putParcelableArray(TOURS_EXTRA, toursArray);

        return extras;
    }

    @Override
    public Boolean execute(Context context, Bundle extras, Handler notifier, JSAStoppableProcess master)
            throws Exception
    {
        boolean success = true;

        // A bundle without this extra yields null, and the job returns false without touching the
        // database.
        MYTTour[] toursArray = (MYTTour[])extras.getParcelableArray(TOURS_EXTRA);

        if(toursArray != null)
        {
            // Arrays.asList gives a fixed-size view backed by the array, which still permits the
            // in-place sort below.
            List<MYTTour> newTours = Arrays.asList(toursArray);

            Dao<MYTTour, Integer> toursTableDao = MYTApplication.getDbHelper().getTable(MYTTour.class);

            // Only top-level tours (parent_tour null) are loaded; nested sub-tours are reached
            // through their group tours during matching.
            List<MYTTour> existingTours = toursTableDao.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();
            if(MYTApplication.isDebugging())
            {
                JSALogUtil.currentMethod("Tours in database? "+String.valueOf(!JSAArrayUtil.isEmpty(existingTours)));
            }

            // On a first run with nothing stored, no merge happens and the new tours are inserted
            // as they are.
            if(!JSAArrayUtil.isEmpty(existingTours))
            {
                //do merge
                mergeTourData(existingTours, newTours);
            }

            // Sorting uses MYTTour's own ordering and happens after the merge, so primary keys
            // copied during the merge are kept when the rows are written.
            Collections.sort(newTours);
            insertOrUpdateTours(newTours, toursTableDao);

        }
        else
        {
            success = false;
        }

        return success;
    }

    @Override
    public Boolean handleException(Context context, Bundle extras, Exception e, Handler notifier,
                                      JSAStoppableProcess master) {
        MYTRaygunUtil.sendException(e);
        // Failures surface as null, not as false.
        return null;
    }

    /**
     * Writes each tour with createOrUpdate, so a tour carrying a copied primary key updates its
     * stored row. A failing tour is logged and reported and the loop carries on. Group tours
     * recurse into their sub-tours after their own row is written.
     */
    public void insertOrUpdateTours(Collection<MYTTour> tours, Dao<MYTTour, Integer> toursTableDao)
    {
        Iterator<MYTTour> iterator = tours.iterator();
        while(iterator.hasNext())
        {
            MYTTour tour = iterator.next();

            try
            {
                toursTableDao.createOrUpdate(tour);
            }
            catch (Exception e)
            {
                Log.e("MYT", "Unable to insert new tour (" + tour.mName + ":" + tour.mID + ") into database.", e);
                MYTRaygunUtil.sendException(e);
            }

            if(tour.isGroup())
            {
                if(!JSAArrayUtil.isEmpty(tour.mRelatedSubTours))
                {
                    insertOrUpdateTours(tour.mRelatedSubTours, toursTableDao);
                }
            }
        }
    }

    /**
     * Matches each new tour against the stored ones and transfers their local state. Matched
     * stored tours are removed from existingTours, so that only unmatched ones remain for
     * handleLeftOverTours. It also recurses into the sub-tours of matched groups.
     */
    private void mergeTourData(List<MYTTour> existingTours, List<MYTTour> newTours)
    {
        long ms = System.currentTimeMillis();
        if(MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod("Starting merge");
        }

        try
        {
            MYTTour existingTour = null;
            for(MYTTour newTour : newTours)
            {
                if(newTour.isGroup())
                {
                    // Group tours match on mID. Leaf tours match on mVersionGroupID, so a leaf
                    // whose id changed is still paired with its stored predecessor. Both searches
                    // descend into nested sub-tours.
                    existingTour = findGroupTour(newTour.mID, existingTours);
                }
                else
                {
                    existingTour = findLeafTour(newTour.mVersionGroupID, existingTours);
                }

                if(existingTour != null)
                {
                    //store the important data
                    newTour.mPrimaryKey = existingTour.mPrimaryKey;
                    newTour.mDownloaded = existingTour.mDownloaded;
                    newTour.mCurrentVersion = existingTour.mCurrentVersion;
                    newTour.mCurrentSize = existingTour.mCurrentSize;
                    newTour.mUsedCoupons = existingTour.mUsedCoupons;

                    // mDownloaded was just copied from the stored tour, so map settings and child
                    // rows carry over only when the stored tour was downloaded.
                    if(newTour.isDownloaded())
                    {
                        newTour.mZoomMin = existingTour.mZoomMin;
                        newTour.mZoomMax = existingTour.mZoomMax;
                        newTour.mMapType = existingTour.mMapType;
                        newTour.mTileFileExtension = existingTour.mTileFileExtension;
                        newTour.mGeofencesEnabled = existingTour.mGeofencesEnabled;
                        newTour.mAutoPlayStopAudio = existingTour.mAutoPlayStopAudio;


                        // The stored tour's polylines and stops are re-pointed to the new tour's
                        // mID, so they stay attached once the rows are rewritten.
                        List<MYTPolyline> existingPolylines = existingTour.getPolylines();
                        updatePolylinesData(newTour, existingPolylines);

                        List<MYTTourStop> existingTourStops = existingTour.getTourStops();
                        Dao<MYTTourStop, Integer> tourStopTableDao = MYTApplication.getDbHelper().getTable(MYTTourStop.class);
                        updateTourStopData(newTour, existingTourStops, tourStopTableDao);
                    }

                    if (newTour.canResumeDownload())
                    {
                        // A partial zip from an older version is dropped. For example, a stored
                        // mLatestVersion of 3 against a new 4 deletes the zip, while 4 against 4
                        // keeps it.
                        if (existingTour.mLatestVersion < newTour.mLatestVersion)
                        {
                            existingTour.deleteExistingZipFile();
                        }
                    }

                    removeOldImagesFromCache(newTour, existingTour);

                    // Sub-tours are merged recursively only when both the new and the stored group
                    // have sub-tours.
                    if (newTour.isGroup() && !JSAArrayUtil.isEmpty(newTour.mRelatedSubTours) && !JSAArrayUtil.isEmpty(existingTour.mRelatedSubTours))
                    {
                        mergeTourData(existingTour.getTours(), newTour.getTours());
                    }

                    existingTours.remove(existingTour);
                }
            }

            if(MYTApplication.isDebugging())
            {
                JSALogUtil.currentMethod("Remaining tours : "+existingTours.size());
            }

            // Whatever is still in existingTours at this point had no counterpart among the new
            // top-level matches.
            handleLeftOverTours(existingTours, newTours);
        }
        catch(Exception e)
        {
            // An exception abandons the rest of the merge, including the leftover handling, but
            // execute still sorts and writes the new tours.
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }

        if(MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod("Finished merge : " + (System.currentTimeMillis() - ms));
        }
    }

    /**
     * Each leftover stored tour is looked up again among the new tours. When a counterpart exists,
     * the one with the higher mLatestVersion is kept: stored 5 against new 4 deletes the row keyed
     * by the new tour's mPrimaryKey, and marks the stored tour not downloaded with its zip
     * removed. Stored 4 against new 5, or equal versions, deletes the stored row and resets the
     * new tour's download state instead. With no counterpart, the stored tour's zip and row are
     * both removed.
     */
    private void handleLeftOverTours(List<MYTTour> leftOverTours, List<MYTTour> newTours)
    {
        for(MYTTour existingTour : leftOverTours)
        {
            MYTTour newTour = null;
            MYTTour tourToDelete = existingTour;

            if(existingTour.isGroup())
            {
                newTour = findGroupTour(existingTour.mID, newTours);
            }
            else
            {
                newTour = findLeafTour(existingTour.mVersionGroupID, newTours);
            }

            if(newTour != null)
            {
                //same tour, probably needs to be updated but we can't touch that here
                //so for now lets delete the old one.

                //if the existing tour is a newer version that needs to be kept then change
                //the 2 tours for deleting
                if(existingTour.mLatestVersion > newTour.mLatestVersion)
                {
                    tourToDelete = newTour;
                    newTour = existingTour;
                }

                newTour.mDownloaded = false;
                newTour.deleteExistingZipFile();

                deleteTour(tourToDelete);
            }
            else
            {
                tourToDelete.deleteExistingZipFile();
                deleteTour(tourToDelete);
            }
        }
    }

    /**
     * Deletes by mPrimaryKey. SQL errors are logged and reported rather than thrown, and the
     * affected row count is only logged in debug builds.
     */
    private void deleteTour(MYTTour tournament)
    {
        if(MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod("deleteTour "+tournament.mID);
        }
        Dao<MYTTour, Integer> toursTableDao = MYTApplication.getDbHelper().getTable(MYTTour.class);

        try
        {
            int result = toursTableDao.deleteById(tournament.mPrimaryKey);
            if(MYTApplication.isDebugging())
            {
                JSALogUtil.currentMethod("deleted? "+result);
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * Each polyline is updated on its own, so one failed update does not stop the rest.
     */
    private void updatePolylinesData(MYTTour newTour, List<MYTPolyline> existingPolylines)
    {
        Dao<MYTPolyline, Integer> polylinesDao = MYTApplication.getDbHelper().getTable(MYTPolyline.class);
        for(MYTPolyline polyline : existingPolylines)
        {
            polyline.setTourID(newTour.mID);

            try
            {
                polylinesDao.update(polyline);
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
            }
        }
    }

    private void updatePolylines(MYTTour newTour, MYTTour existingTour, List<MYTPolyline> existingPolylines)
    {
        Dao<MYTPolyline, Integer> polylinesDao = MYTApplication.getDbHelper().getTable(MYTPolyline.class);

        try
        {
            UpdateBuilder<MYTPolyline, Integer> builder = polylinesDao.updateBuilder();
            builder.updateColumnValue("tour_id", newTour.mID).where().eq("tour_id", existingTour.mID).query();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }

    /**
     * Re-points stops depth-first, recursing into sub-stops so that nested stops also take the new
     * tour id.
     */
    private void updateTourStopData(MYTTour newTour, List<MYTTourStop> tourStops, Dao<MYTTourStop, Integer> tourStopDao)
    {
        for(MYTTourStop tourStop : tourStops)
        {
            tourStop.setTourId(newTour.mID);

            try
            {
                tourStopDao.update(tourStop);
            }
            catch (SQLException e)
            {
                e.printStackTrace();
                MYTRaygunUtil.sendException(e);
            }
            if(tourStop.hasSubStops())
            {
                updateTourStopData(newTour, tourStop.getSubStops(), tourStopDao);
            }
        }
    }

    /**
     * Depth-first search that returns the first tour, group or leaf, whose mVersionGroupID
     * matches. Groups that do not match themselves are searched through their sub-tours.
     */
    private MYTTour findLeafTour(int versionGroupId, Collection<MYTTour> searchTours)
    {
        MYTTour foundTour = null;
        for(Iterator<MYTTour> iterator = searchTours.iterator(); iterator.hasNext();)
        {
            MYTTour tour = iterator.next();

            if(tour.mVersionGroupID == versionGroupId)
            {
                foundTour = tour;
            }
            else if(tour.isGroup())
            {
                foundTour = findLeafTour(versionGroupId, tour.getTours());
            }

            // The break is required: without it, a later group whose recursive search found
            // nothing would overwrite a hit with null.
            if(foundTour != null)
            {
                break;
            }
        }

        return foundTour;
    }

    /**
     * Same depth-first search as findLeafTour, but matching on mID.
     */
    private MYTTour findGroupTour(int id, Collection<MYTTour> searchTours)
    {
        MYTTour foundTour = null;
        for(Iterator<MYTTour> iterator = searchTours.iterator(); iterator.hasNext();)
        {
            MYTTour tour = iterator.next();

            if(tour.mID == id)
            {
                foundTour = tour;
            }
            else if(tour.isGroup())
            {
                foundTour = findGroupTour(id, tour.getTours());
            }

            if(foundTour != null)
            {
                break;
            }
        }

        return foundTour;
    }

    /**
     * Removes the old images for the given tour if they have a different path to the new one.
     */
    private void removeOldImagesFromCache(MYTTour newTour, MYTTour existingTour)
    {
        // For each of five image URLs that the new tour changes, the stored tour's old image is
        // removed from both the disk cache and the memory cache. Any exception stops the checks
        // for the remaining images.
        DiskCache discCache = MYTApplication.getImageLoader().getDiskCache();
        MemoryCache memoryCache = MYTApplication.getImageLoader().getMemoryCache();

        try
        {
            File thumbnailSmallFile = null;
            // A null new value counts as unchanged, so the old image stays cached.
            if (newTour.mThumbImageSmall != null && !newTour.mThumbImageSmall.equals(existingTour.mThumbImageSmall))
            {
                thumbnailSmallFile = discCache.get(existingTour.mThumbImageSmall);
                if (thumbnailSmallFile.exists())
                {
                    thumbnailSmallFile.delete();
                }
                memoryCache.remove(existingTour.mThumbImageSmall);
            }

            File thumbnailLargeFile = null;
            if (newTour.mThumbImageLarge != null && !newTour.mThumbImageLarge.equals(existingTour.mThumbImageLarge))
            {
                thumbnailLargeFile = discCache.get(existingTour.mThumbImageLarge);
                if (thumbnailLargeFile.exists())
                {
                    thumbnailLargeFile.delete();
                }
                memoryCache.remove(existingTour.mThumbImageLarge);
            }

            File headerPhoneFile = null;
            if (newTour.mHeaderImagePhone != null && !newTour.mHeaderImagePhone.equals(existingTour.mHeaderImagePhone))
            {
                headerPhoneFile = discCache.get(existingTour.mHeaderImagePhone);
                if (headerPhoneFile.exists())
                {
                    headerPhoneFile.delete();
                }
                memoryCache.remove(existingTour.mHeaderImagePhone);
            }

            File headerPortraitFile = null;
            if (newTour.mHeaderImagePortrait != null && !newTour.mHeaderImagePortrait.equals(existingTour.mHeaderImagePortrait))
            {
                headerPortraitFile = discCache.get(existingTour.mHeaderImagePortrait);
                if (headerPortraitFile.exists())
                {
                    headerPortraitFile.delete();
                }
                memoryCache.remove(existingTour.mHeaderImagePortrait);
            }

            File headerLandscapeFile = null;
            if (newTour.mHeaderImageLandscape != null && !newTour.mHeaderImageLandscape.equals(existingTour.mHeaderImageLandscape))
            {
                headerLandscapeFile = discCache.get(existingTour.mHeaderImageLandscape);
                if (headerLandscapeFile.exists())
                {
                    headerLandscapeFile.delete();
                }
                memoryCache.remove(existingTour.mHeaderImageLandscape);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }
    }
}
