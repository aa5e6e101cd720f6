/*
 * Shows the geofences stored in the database as a list on the app's background color, and a tap
 * opens the tapped geofence in MYTGeoFenceActivity. The list starts empty and gets its adapter
 * only once the background database query returns. The screen view is reported to analytics only
 * on a fresh start.
 */
package com.alsanix.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.eo.database.MYTDatabaseUtil;
import com.alsanix.android.eo.database.model.MYTDbGeoFence;
import com.alsanix.android.ui.geofences.MYTGeoFencesAdapter;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app's geofences from the database; a tap opens one in {@link MYTGeoFenceActivity}.
 */
public class MYTGeoFenceListActivity extends MYTAbstractActivity
{
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geofence_list_activity);
        getSupportActionBar().setTitle(R.string.geofence_list_title);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setBackgroundColor(MYTApplication.getApplicationModel().getColorPalette().getBackgroundColor());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The cast holds because the adapter is built from a list of MYTGeoFence, so every
                // row item is one.
                MYTGeoFenceActivity.startActivity(MYTGeoFenceListActivity.this, (MYTGeoFence) parent.getItemAtPosition(position));
            }
        });

        new MYTDatabaseUtil.GetGeofencesAsyncTask()
        {
            @Override
            protected void onPostExecute(List<MYTDbGeoFence> geoFences)
            {
                // The copy into ArrayList<MYTGeoFence> compiles only because each MYTDbGeoFence is
                // a MYTGeoFence; the adapter is set once, when the query returns.
                mListView.setAdapter(new MYTGeoFencesAdapter(MYTGeoFenceListActivity.this, new ArrayList<MYTGeoFence>(geoFences)));
            }
        }.execute();

        // The bundle is null only on a fresh start, so a rotation or a restore does not report the
        // screen a second time.
        if (savedInstanceState == null)
        {
            MYTGoogleAnalyticsUtil.sendScreen(String.format(MYTGoogleAnalyticsUtil.GEOFENCE_LIST, getString(R.string.app_id)));
        }
    }
}
