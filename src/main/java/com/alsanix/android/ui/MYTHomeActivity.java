package com.alsanix.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.job.MYTGetHasCollectionsDbJob;
import com.alsanix.android.local.job.MYTLoadConfigJob;
import com.alsanix.android.ui.home.MYTMapFragment;
import com.alsanix.android.ui.home.MYTTabListeners;
import com.alsanix.android.util.MYTAdTrackingUtil;
import com.alsanix.android.util.MYTImageUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.broadcast.JSABroadcastHandler;
import nz.co.meldavia.android.broadcast.JSABroadcastReceiver;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * Launcher screen: action bar tabs for tours, collections and information pages, shown in
 * R.id.parent_container. It starts the config load and rebuilds the tabs as the content arrives,
 * and rebuilds itself when the app's language changes.
 */
public class MYTHomeActivity extends MYTAbstractActivity implements JSABroadcastReceiver
{
    private final List<String> mTabNames = new ArrayList<>();
    private JSABroadcastHandler mLanguageHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_home_activity);
        // Tab navigation must be on before refreshTabs adds any tabs.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        // Builds tabs from whatever the model already holds. If nothing is loaded yet, there are
        // none until the load events arrive.
        refreshTabs();
        // Listens for changes to the language preference. It is stopped in onDestroy.
        mLanguageHandler = new JSABroadcastHandler(this, this, MYTApplicationModel.LANGUAGE_PREF);
        mLanguageHandler.startHandling();

        // Only a fresh start shows the loading image and runs the first update check. A recreate,
        // after rotation or a language change, brings saved state and skips both, so conversions
        // are tracked once.
        if (savedInstanceState == null)
        {
            final ImageView loadingView = (ImageView) findViewById(R.id.loading_imageview);
            loadingView.setVisibility(View.VISIBLE);
            MYTImageUtil.displayLoadingImage(loadingView);
            checkForUpdates(loadingView);
        }
    }

    /**
     * Loads the configuration and checks the server for updates; the first one, at the start,
     * takes the loading image away and tracks the conversions.
     */
    private void checkForUpdates(final ImageView loadingView)
    {
        // Set before the job starts so that a wifi event during the check does not start a second
        // one.
        MYTApplication.getApplicationModel().setIsCheckingForUpdates(true);
        new JSABackgroundJobAsyncTask<List<MYTTour>>(new MYTLoadConfigJob(), this, MYTLoadConfigJob.buildBundle(true))
        {
            @Override
            protected void onPostExecute(List<MYTTour> tours)
            {
                MYTApplication.getApplicationModel().setIsCheckingForUpdates(false);
                // The tours event comes before the job sets hasTours, so look again once it is done.
                refreshTabs();
                // The view is null when the check was started by the wifi event. Only the check
                // made at startup hides the image and tracks conversions.
                if (loadingView != null)
                {
                    loadingView.setVisibility(View.GONE);
                    MYTAdTrackingUtil.BuildAttributes buildAttributes = MYTAdTrackingUtil.getBuildAttributes();
                    MYTAdTrackingUtil.trackFacebookConversion(buildAttributes);
                    MYTAdTrackingUtil.trackGoogleConversion(buildAttributes);
                    MYTAdTrackingUtil.trackCylevikConversion(buildAttributes, MYTHomeActivity.this);
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy()
    {
        // Stops the language handler started in onCreate, so a destroyed activity gets no
        // broadcasts.
        mLanguageHandler.stopHandling();
        super.onDestroy();
    }

    @Override
    public void onReceiveBroadcast(String action, Intent intent)
    {
        // Tab names and pages are in the old language until the screen is built again.
        recreate();
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        super.onEvent(event);

        String name = event.getPropertyName();
        if (name.equals(MYTApplicationModel.EVENT_TOURS_LOADED) || name.equals(MYTApplicationModel.EVENT_APP_PAGES_LOADED))
        {
            refreshTabs();
        }
        else if (name.equals(MYTApplicationModel.EVENT_WIFI_CONNECTED) && !MYTApplication.getApplicationModel().isCheckingForUpdates())
        {
            // What waited for a network: the update check the start runs.
            checkForUpdates(null);
        }
        else if ((name.equals(MYTApplicationModel.EVENT_DOWNLOADING_COLLECTIONS) || name.equals(MYTApplicationModel.EVENT_PARSING_COLLECTION_ITEMS)) &&
                 Boolean.FALSE.equals(event.getValue()))
        {
            // Collections have been stored: ask the database whether there are any.
            new JSABackgroundJobAsyncTask<Boolean>(new MYTGetHasCollectionsDbJob(), this)
            {
                @Override
                protected void onPostExecute(Boolean hasCollections)
                {
                    MYTApplication.getApplicationModel().setHasCollections(hasCollections);
                    refreshTabs();
                }
            }.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Added in code before the settings menu is inflated, so the map item comes first.
        menu.add(Menu.NONE, R.id.menu_map, Menu.NONE, R.string.maps_map).setIcon(R.drawable.ic_action_map).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        getMenuInflater().inflate(R.menu.home_settings_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Geofences and settings each open their own activity. They do not touch the tab
        // fragments.
        if (item.getItemId() == R.id.menu_geofences || item.getItemId() == R.id.menu_settings)
        {
            startActivity(new Intent(this, item.getItemId() == R.id.menu_settings ? MYTSettingsActivity.class : MYTGeoFenceListActivity.class));
            return true;
        }
        // The map goes over the tab on a phone, over the tab's content on a tablet; back closes it.
        Fragment tab = getSupportFragmentManager().findFragmentById(R.id.parent_container);
        // Left to the superclass when the item is not the map, when no tab fragment exists yet, or
        // when the container already holds the map.
        if (item.getItemId() != R.id.menu_map || tab == null || tab instanceof MYTMapFragment)
        {
            return super.onOptionsItemSelected(item);
        }
        // Either way the map goes on a back stack: the activity's on a phone, the tab's child
        // manager on a tablet. Back removes it there.
        boolean tablet = MYTApplication.getIsTablet(this);
        (tablet ? tab.getChildFragmentManager() : getSupportFragmentManager()).beginTransaction()
                .add(tablet ? R.id.home_container : R.id.parent_container, MYTMapFragment.newInstance()).addToBackStack(null).commit();
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // On tablets each tab's fragment keeps the groups and pages opened in it on its own back stack.
        Fragment tabFragment = getSupportFragmentManager().findFragmentById(R.id.parent_container);
        // popBackStackImmediate returns false when the tab's child stack is empty. Only then does
        // back leave the screen.
        if (tabFragment == null || !tabFragment.getChildFragmentManager().popBackStackImmediate())
        {
            super.onBackPressed();
        }
    }

    /**
     * Adds a tab for each kind of content the model holds; the tabs are rebuilt only when that set changes.
     */
    private void refreshTabs()
    {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        List<String> tabNames = new ArrayList<>();
        if (model.hasTours())
        {
            tabNames.add(getString(R.string.tours));
        }
        if (model.hasCollections())
        {
            tabNames.add(getString(R.string.collections));
        }
        if (!JSAArrayUtil.isEmpty(model.getAppPages()))
        {
            tabNames.add(getString(R.string.information));
        }
        // Equal lists, in the same order, mean the tab set has not changed. Returning here keeps
        // the selected tab and its fragment from being reset on every load event.
        if (tabNames.equals(mTabNames))
        {
            return;
        }
        mTabNames.clear();
        mTabNames.addAll(tabNames);

        ActionBar actionBar = getSupportActionBar();
        // All tabs are removed and added again in a fixed order: tours, collections, information.
        actionBar.removeAllTabs();
        for (String tabName : tabNames)
        {
            // The listener kind depends on the device. Phones use the nested class below, which
            // clears the activity back stack on unselect.
            actionBar.addTab(actionBar.newTab().setText(tabName).setTabListener(MYTApplication.getIsTablet(this) ?
                    new MYTTabListeners.TabletTabListener<Fragment>(tabName, this) : new PhoneTabListener(tabName)));
        }
    }

    /**
     * Closes the groups and pages opened on a phone tab before leaving it, so they do not stay over the next tab.
     */
    private class PhoneTabListener extends MYTTabListeners.PhoneTabListener<Fragment>
    {
        PhoneTabListener(String tabName)
        {
            super(tabName, MYTHomeActivity.this);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the activity's back
            // stack. This includes a map added on a phone. It runs before super so the tab's own
            // fragment is handled afterwards.
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            super.onTabUnselected(tab, ft);
        }
    }
}
