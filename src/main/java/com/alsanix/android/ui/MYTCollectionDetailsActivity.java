/*
 * Shows one collection item whose Parcelable is passed in the starting intent, with the collection
 * name as the action bar title. It acts as the listener for MYTCollectionDetailsFragment: the
 * fragment gets the item through getItem, and image clicks open MYTImageGalleryActivity at the
 * clicked position.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.ui.collectiondetails.MYTCollectionDetailsFragment;

import nz.co.meldavia.android.util.JSALogUtil;

public class MYTCollectionDetailsActivity extends MYTAbstractActivity implements MYTCollectionDetailsFragment.FragmentListener
{
    /**
     * The key names an id, but the extra holds the whole Parcelable item.
     */
    public static final String COLLECTION_ITEM_EXTRA = "COLLECTION_ITEM_ID_EXTRA";
    public static final String COLLECTION_NAME_EXTRA = "COLLECTION_NAME_EXTRA";

    private MYTDbCollectionItem mCollectionItem;

    /**
     * Starts the activity and also returns the built intent; the item must survive Parcel
     * round-tripping, since onCreate reads it back with getParcelableExtra.
     */
    public static Intent startActivity(Activity activity, @NonNull MYTDbCollectionItem collectionItem, String collectionName)
    {
        Intent intent = new Intent(activity, MYTCollectionDetailsActivity.class);

        intent.putExtra(COLLECTION_ITEM_EXTRA, collectionItem);
        intent.putExtra(COLLECTION_NAME_EXTRA, collectionName);

        activity.startActivity(intent);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.collectiondetails_activity);

        mCollectionItem = getIntent().getParcelableExtra(COLLECTION_ITEM_EXTRA);
        String collectionName = getIntent().getStringExtra(COLLECTION_NAME_EXTRA);

        // A missing item stops creation with an exception instead of showing an empty screen.
        if(mCollectionItem == null)
        {
            throw new IllegalStateException("Cannot start MYTCollectionDetailsActivity without a collection item");
        }

        // A null name extra gives a null title.
        getSupportActionBar().setTitle(collectionName);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if(MYTApplication.isDebugging())
        {
            JSALogUtil.currentMethod();
        }
    }

    @Override
    public MYTDbCollectionItem getItem()
    {
        // Non-null once onCreate has finished, because a missing item throws there.
        return mCollectionItem;
    }

    @Override
    public void imageScrollerItemClicked(MYTDbCollectionItem collectionItem, int position)
    {
        MYTImageGalleryActivity.startActivity(this, collectionItem, position);
    }
}
