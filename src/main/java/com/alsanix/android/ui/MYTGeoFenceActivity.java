/*
 * Shows one geo fence passed in by intent. Callers either launch the activity with startActivity
 * or fill their own intent with buildIntent. onCreate reads the fence back out of the intent,
 * fails fast without one, and titles the action bar. The fragment then fetches the fence through
 * getGeoFence.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.alsanix.android.R;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.ui.geofences.MYTGeoFenceFragment;

public class MYTGeoFenceActivity extends MYTAbstractActivity implements MYTGeoFenceFragment.FragmentListener{
    private static final String GEO_FENCE_EXTRA = "geo_fence_extra";

    private MYTGeoFence mGeoFence;

    public static Intent startActivity(Activity context, MYTGeoFence geoFence){
        Intent intent = new Intent(context, MYTGeoFenceActivity.class);
        // The cast picks the Parcelable overload of putExtra, which matches getParcelableExtra in
        // onCreate.
        intent.putExtra(GEO_FENCE_EXTRA, (Parcelable) geoFence);
        context.startActivity(intent);
        return intent;
    }

    public static Intent buildIntent(Intent intent, MYTGeoFence geoFence){
        // setFlags replaces any flags already on the intent, so the activity always starts as the
        // root of a cleared new task.
        return intent.putExtra(GEO_FENCE_EXTRA, (Parcelable) geoFence).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geofence_activity);

        mGeoFence = getIntent().getParcelableExtra(GEO_FENCE_EXTRA);
        // A missing or null extra stops creation here rather than leaving getGeoFence to return
        // null.
        if(mGeoFence == null) throw new IllegalStateException("Cannot start MYTGeoFenceActivity without a geo fence");
        getSupportActionBar().setTitle(mGeoFence.getTitle());
    }

    // <editor-fold desc="FragmentListener">

    /**
     * From {@link MYTGeoFenceFragment.FragmentListener}.
     * @return the geo fence to be shown by the fragment.
     */
    @Override
    public MYTGeoFence getGeoFence(){
        return mGeoFence;
    }

    // </editor-fold desc="FragmentListener">
}
