/*
 * Hosts one tablet home tab, chosen by the tab name in its arguments. onCreate adds that tab's
 * list fragment to the child container once. For the tours tab the view also shows a header image
 * and a grid of the application model's tours, rebuilt whenever the model reports a tour change
 * between onStart and onStop. Tapping a group in the grid replaces the child list with that
 * group's list on the back stack, while tapping a single tour starts its overview activity.
 */
package com.alsanix.android.ui.home;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTTourOverviewActivity;
import com.alsanix.android.ui.collectionlist.MYTCollectionsListFragment;
import com.alsanix.android.ui.information.MYTInformationListFragment;
import com.alsanix.android.ui.tourlist.MYTTourGridAdapter;
import com.alsanix.android.ui.tourlist.MYTTourListFragment;
import com.alsanix.android.ui.widgets.MYTImageViewWithAspectRatio;
import com.alsanix.android.util.MYTImageUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSADeviceUtil;

/**
 * One tab on a tablet. The tours tab shows a grid of the tours and groups beside the tour list,
 * where a group from the grid opens; the other tabs hold the phone's fragment for that tab.
 */
public class MYTHomeFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener
{
    private static final String TAB_NAME_EXTRA = "tab_name_extra";

    /**
     * True only when the tab name equals the localised tours string; it decides whether the grid
     * and header show and which child fragment is added.
     */
    private boolean mIsTours;
    private GridView mGridView;

    public static MYTHomeFragment newInstance(String tabName)
    {
        Bundle args = new Bundle();
        args.putString(TAB_NAME_EXTRA, tabName);
        MYTHomeFragment fragment = new MYTHomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String tabName = getArguments().getString(TAB_NAME_EXTRA);
        // The name must be non-null and must come from the same string resources, since it is
        // compared with the localised text.
        mIsTours = tabName.equals(getString(R.string.tours));
        // After recreation the child fragment manager restores the child it already holds, so
        // adding again would put a second copy in the container.
        if (savedInstanceState == null)
        {
            // Any name that is neither tours nor collections gets the information list; the tours
            // list is created with a null group.
            Fragment fragment = mIsTours ? MYTTourListFragment.newInstance(null) : tabName.equals(getString(R.string.collections)) ?
                    MYTCollectionsListFragment.newInstance() : MYTInformationListFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(R.id.home_container, fragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.start_home_fragment, container, false);
        mGridView = (GridView) view.findViewById(R.id.tour_gridview);
        mGridView.setVisibility(mIsTours ? View.VISIBLE : View.GONE);
        mGridView.setOnItemClickListener(this);
        MYTImageViewWithAspectRatio headerView = (MYTImageViewWithAspectRatio) view.findViewById(R.id.header_imageview);
        // A banner's height, whatever the size of the image that arrives
        if (JSADeviceUtil.isOrientationLandscape(getActivity()))
        {
            headerView.setTourHeaderTabLandRatio();
        }
        else
        {
            headerView.setTourHeaderTabPortRatio();
        }
        // The header follows the grid, so it also shows only on the tours tab.
        headerView.setVisibility(mGridView.getVisibility());
        MYTImageUtil.displayHeaderImage(headerView);
        // Needs mGridView already assigned; on tabs other than tours it does nothing.
        updateTours();
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only while started, paired with the unregister in onStop, so a stopped
        // fragment does not rebuild its grid.
        MYTApplication.getApplicationModel().registerListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        String name = event.getPropertyName();
        // These five model events change which tours exist or their state, so each rebuilds the
        // grid; any other property change is ignored.
        if (name.equals(MYTApplicationModel.EVENT_TOURS_LOADED) || name.equals(MYTApplicationModel.EVENT_TOUR_UPDATED) ||
            name.equals(MYTApplicationModel.EVENT_INVENTORY_UPDATED) || name.equals(MYTApplicationModel.EVENT_DOWNLOADED_TOUR) ||
            name.equals(MYTApplicationModel.EVENT_DELETED_TOUR))
        {
            updateTours();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Relies on the grid adapter returning MYTTour objects as its items.
        MYTTour tour = (MYTTour) parent.getItemAtPosition(position);
        if (tour.isGroup())
        {
            // addToBackStack lets Back return from the group's list to the full tour list.
            getChildFragmentManager().beginTransaction().replace(R.id.home_container, MYTTourListFragment.newInstance(tour))
                    .addToBackStack(null).commit();
        }
        else
        {
            MYTTourOverviewActivity.startActivity(getActivity(), tour);
        }
    }

    private void updateTours()
    {
        if (mIsTours)
        {
            List<MYTTour> tours = MYTApplication.getApplicationModel().getTours();
            // A null list from the model, as before tours have loaded, becomes an empty list. A
            // fresh adapter is set on each update rather than the old one being changed.
            mGridView.setAdapter(new MYTTourGridAdapter(getActivity(), tours == null ? new ArrayList<MYTTour>() : tours, 0));
        }
    }
}
