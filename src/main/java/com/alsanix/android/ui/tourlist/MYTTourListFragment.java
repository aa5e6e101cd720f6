/*
 * Shows one level of the tour tree as a list. newInstance stores the parent group in the
 * arguments, and onCreateView reads it back and fills the list from the application model. While
 * the fragment is started, onEvent rebuilds the list whenever the model reports tours loaded,
 * updated, downloaded or deleted, or an inventory update. Tapping a group pushes a new instance of
 * this fragment for that group onto the back stack, and tapping a tour starts its overview
 * activity.
 */
package com.alsanix.android.ui.tourlist;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.MYTTourOverviewActivity;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * Lists the tours and groups in one group (the top level for a null group). A group opens its own
 * list in place of this one, a tour opens its overview.
 */
public class MYTTourListFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener
{
    private static final String PARENT_GROUP_EXTRA = "parent_group_extra";

    private MYTTour mParentGroup;
    private ListView mListView;

    public static MYTTourListFragment newInstance(@Nullable MYTTour parentGroup)
    {
        Bundle args = new Bundle();
        // A null group is stored and read back as null, which getTours is given for the top level.
        args.putParcelable(PARENT_GROUP_EXTRA, parentGroup);
        MYTTourListFragment fragment = new MYTTourListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mParentGroup = getArguments().getParcelable(PARENT_GROUP_EXTRA);
        mListView = (ListView) inflater.inflate(R.layout.start_list_fragment, container, false);
        // The list is built and filled here, before onStart registers the listener, so an event
        // never arrives before mListView exists.
        mListView.setOnItemClickListener(this);
        updateTours();
        return mListView;
    }

    @Override
    public void onStart()
    {
        super.onStart();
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
        // Other property names are ignored, so unrelated model changes do not rebuild the adapter.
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
        MYTTour tour = (MYTTour) parent.getItemAtPosition(position);
        if (tour.isGroup())
        {
            // Replacing the container that holds this fragment swaps the list in place, and
            // addToBackStack(null) lets Back return to the parent level, which rebuilds its list
            // from its own arguments in onCreateView.
            getFragmentManager().beginTransaction().replace(getId(), newInstance(tour)).addToBackStack(null).commit();
        }
        else
        {
            MYTTourOverviewActivity.startActivity(getActivity(), tour);
        }
    }

    private void updateTours()
    {
        // The model has no tours until the first load has finished.
        List<MYTTour> tours = MYTApplication.getApplicationModel().getTours(mParentGroup);
        // A fresh adapter is set on every refresh, and a null result from the model becomes an
        // empty list so the adapter always receives a list.
        mListView.setAdapter(new MYTTourListAdapter(getActivity(), tours == null ? new ArrayList<MYTTour>() : tours));
    }
}
