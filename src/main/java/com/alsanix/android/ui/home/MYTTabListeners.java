package com.alsanix.android.ui.home;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;

import com.alsanix.android.R;
import com.alsanix.android.ui.collectionlist.MYTCollectionsListFragment;
import com.alsanix.android.ui.information.MYTInformationListFragment;
import com.alsanix.android.ui.tourlist.MYTTourListFragment;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;

/**
 * Action bar tab listeners that add a fragment tagged with the tab name on first selection, then
 * detach and reattach it on later switches.
 */
public class MYTTabListeners
{
    /**
     * Send the analytics screen matching the given tab name
     */
    private static void sendGAScreen(String tabName, Context context)
    {
        // Tab names are compared with localised strings, so a name that matches none of them sends
        // no screen.
        if (tabName.equals(context.getString(R.string.tours)))
        {
            // Send event to GA
            MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/tour_list [| (tour_list)]", context.getString(R.string.app_id)));
        }
        else if (tabName.equals(context.getString(R.string.information)))
        {
            // Send event to GA
            MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/info_page_list", context.getString(R.string.app_id)));
        }
        else if (tabName.equals(context.getString(R.string.collections)))
        {
            // Send event to GA
            MYTGoogleAnalyticsUtil.sendScreen(String.format("/app/%s/collections_list", context.getString(R.string.app_id)));
        }
    }

    public static class TabletTabListener<T extends Fragment> implements ActionBar.TabListener
    {
        private Fragment mFragment;
        private final String mTabName;
        private final ActionBarActivity mActivity;

        public TabletTabListener(String tabName, ActionBarActivity activity)
        {
            mTabName = tabName;
            mActivity = activity;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            // The fragment is looked up by tag each time so an instance restored by the fragment
            // manager is reused instead of duplicated.
            mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTabName);
            if (mFragment == null)
            {
                // Create a new instance
                mFragment = MYTHomeFragment.newInstance(mTabName);
                // The tab name doubles as the fragment tag, so tab names must be unique.
                ft.add(R.id.parent_container, mFragment, mTabName);
            }
            else
            {
                // Reattach the fragment
                ft.attach(mFragment);
            }

            // Send event to GA
            MYTTabListeners.sendGAScreen(mTabName, mActivity);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            if (mFragment != null)
            {
                // Detach the fragment, because another one is being attached
                ft.detach(mFragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            // Nothing to do when the selected tab is selected again
        }
    }


    /**
     * Phone variant that picks the list fragment from the tab name; a name matching no known tab
     * throws.
     */
    public static class PhoneTabListener<T extends Fragment> implements ActionBar.TabListener
    {
        private Fragment mFragment;
        private final String mTabName;
        private final ActionBarActivity mActivity;

        private final String mTours;
        private final String mCollections;
        private final String mInformation;

        public PhoneTabListener(String tabName, ActionBarActivity activity)
        {
            // Store the tab name and the activity
            mTabName = tabName;
            mActivity = activity;

            // Get the correct strings
            mTours = mActivity.getString(R.string.tours);
            mCollections = mActivity.getString(R.string.collections);
            mInformation = mActivity.getString(R.string.information);
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            // Check to see if we already have an instance of the given tab
            mFragment = mActivity.getSupportFragmentManager().findFragmentByTag(mTabName);
            if (mFragment == null)
            {
                // Check the name of the selected tab to determine which screen to load
                if (mTabName.equals(mTours))
                {
                    // Create a new instance of the MYTTourListFragment
                    mFragment = MYTTourListFragment.newInstance(null);
                }
                else if (mTabName.equals(mCollections))
                {
                    // Create a new instance of the MYTCollectionsListFragment
                    mFragment = MYTCollectionsListFragment.newInstance();
                }
                else if (mTabName.equals(mInformation))
                {
                    // Create a new instance of the MYTInformationListFragment
                    mFragment = MYTInformationListFragment.newInstance();
                }
                else
                {
                    // Reached only for a tab name that is none of tours, collections or
                    // information.
                    throw new IllegalStateException("No suitable Tab found");
                }

                // Add the fragment to the layout
                ft.add(R.id.parent_container, mFragment, mTabName);
            }
            else
            {
                // Reattach the fragment
                ft.attach(mFragment);
            }

            // Send event to GA
            MYTTabListeners.sendGAScreen(mTabName, mActivity);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            if (mFragment != null)
            {
                // Get the current fragment in the content container so that we can check what kind of fragment it is
                Fragment currentFragment = mActivity.getSupportFragmentManager().findFragmentById(R.id.parent_container);

                // If the current fragment is a map fragment, remove it from the back stack
                if (currentFragment instanceof MYTMapFragment)
                {
                    // Pop back a screen to remove it from the back stack
                    mActivity.getSupportFragmentManager().popBackStack();
                }

                // Detach the fragment, because another one is being attached
                ft.detach(mFragment);
            }
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
        {
            // Nothing to do when the selected tab is selected again
        }
    }
}
