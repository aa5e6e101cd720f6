/*
 * Copies store prices from the billing inventory onto tours, both in the in-memory application
 * model and in the tours table. Each SKU that has inventory details and whose title lacks the
 * "inactive-" prefix gets its tour's mPrice set. Those tours are then written back by primary key.
 * updateFreeTours clears the stored price of priced leaf tours that were not in that update. Only
 * after all these writes does the final query reload the model's top-level tours, so the reload
 * sees the new prices.
 */
package com.alsanix.android.local.job;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.j256.ormlite.dao.Dao;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTRaygunUtil;
import com.alsanix.android.util.billing.Inventory;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

public class MYTUpdateToursWithInventoryPricesJob extends JSABackgroundJob.SimpleBackgroundJob<Void>
{
    @Override
    public Void execute(Context context, Bundle bundle, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess) throws Exception
    {
        List<MYTTour> updatedTours = new ArrayList<>();
        Inventory inv = MYTApplication.getApplicationModel().getInventory();

        // Without an inventory or a tour list there is nothing to price, so the job returns before
        // touching the model or the database.
        if (inv == null || MYTApplication.getApplicationModel().getTours() == null)
        {
            return null;
        }

        for(String sku : MYTApplication.getApplicationModel().getAllSkus())
        {
            if (inv.getSkuDetails(sku) != null)
            {
                JSALogUtil.d("SKU  : " + sku);
                JSALogUtil.d("Title: " + inv.getSkuDetails(sku).getTitle());
                JSALogUtil.d("Price: " + inv.getSkuDetails(sku).getPrice());

                // Tours whose title starts with "inactive-" stay out of updatedTours, so
                // updateFreeTours can later clear their stored price.
                if (!inv.getSkuDetails(sku).getTitle().startsWith("inactive-"))
                {
                    MYTTour tour = MYTApplication.getApplicationModel().getTour(sku);
                    tour.mPrice = inv.getSkuDetails(sku).getPrice();

                    updatedTours.add(tour);

                    MYTApplication.getApplicationModel().tourUpdated(tour);
                }
            }
        }

        Dao<MYTTour, Integer> toursTable = MYTApplication.getDbHelper().getTable(MYTTour.class);

        if (!JSAArrayUtil.isEmpty(updatedTours))
        {
            for (MYTTour tour : updatedTours)
            {
                // The row is re-read from the table and only mPrice is copied onto it. Its other
                // columns therefore keep their stored values rather than the model's.
                MYTTour tourToUpdate = toursTable.queryForId(tour.mPrimaryKey);

                if (tourToUpdate != null)
                {
                    tourToUpdate.mPrice = tour.mPrice;
                    toursTable.createOrUpdate(tourToUpdate);
                }
            }
        }

        updateFreeTours(MYTApplication.getApplicationModel().getTours(), updatedTours);

        // Only tours with no parent_tour are loaded, in ascending position order, and they replace
        // the model's tour list.
        List<MYTTour> toursUpdated = toursTable.queryBuilder().orderBy("position", true).where().isNull("parent_tour").query();

        MYTApplication.getApplicationModel().setTours(toursUpdated, false);

        return null;
    }

    private void updateFreeTours(List<MYTTour> modelTours, List<MYTTour> updatedTours)
    {
        // Recurses into groups so that nested leaf tours are checked too. A group itself is never
        // repriced here.
        for (MYTTour modelTour : modelTours)
        {
            if (modelTour.isGroup())
            {
                updateFreeTours(modelTour.getTours(), updatedTours);
            }
            else if (modelTour.mPrice != null)
            {
                boolean tourFound = false;
                for (MYTTour updatedTour : updatedTours)
                {
                    // A priced model tour counts as updated when an entry in updatedTours has the
                    // same mVersionGroupID. Unmatched tours get a null price in the table.
                    if (updatedTour.mVersionGroupID == modelTour.mVersionGroupID)
                    {
                        tourFound = true;
                        break;
                    }
                }
                if (!tourFound)
                {
                    // Each tour's database write has its own try block, so a failing row is
                    // printed and the walk continues with the rest.
                    try
                    {
                        Dao<MYTTour, Integer> toursTable = MYTApplication.getDbHelper().getTable(MYTTour.class);
                        MYTTour tourToUpdate = toursTable.queryForId(modelTour.mPrimaryKey);

                        if (tourToUpdate != null)
                        {
                            tourToUpdate.mPrice = null;
                            toursTable.createOrUpdate(tourToUpdate);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public Void handleException(Context context, Bundle bundle, Exception error, Handler uiThreadHandler, JSAStoppableProcess stoppableProcess)
    {
        // Logs the message and reports the error through MYTRaygunUtil; the job's result is null
        // in either case.
        JSALogUtil.d(error.getMessage());

        MYTRaygunUtil.sendException(error);

        return null;
    }
}
