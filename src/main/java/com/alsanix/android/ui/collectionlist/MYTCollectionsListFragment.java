/*
 * Shows the collections stored in the local database as a grid. A load runs a database job in the
 * background and, when it finishes, gives the grid a new adapter built from the result. Loads
 * happen on every start and again whenever the application model reports a change to its
 * downloading-collections or parsing-items status. The fragment listens to those events only
 * between onStart and onStop. Each load also sets the progress bar from the model's two flags at
 * that moment.
 */
package com.alsanix.android.ui.collectionlist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.core.MYTApplicationModel;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.local.job.MYTGetCollectionsDbJob;
import com.alsanix.android.ui.MYTCollectionItemsGridActivity;

import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

/**
 * Grid of the collections, with a progress bar while collections download or parse; a tap opens
 * the collection's items.
 */
public class MYTCollectionsListFragment extends Fragment implements JSAOnEventListener<JSAPropertyChangeEvent>, AdapterView.OnItemClickListener
{
    private GridView mGridView;
    private ProgressBar mProgressBar;

    public static MYTCollectionsListFragment newInstance()
    {
        return new MYTCollectionsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.start_collections_fragment, container, false);
        mGridView = (GridView) view.findViewById(R.id.collections_gridview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.collections_progressbar);
        // The fragment itself handles taps, through its own onItemClick.
        mGridView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Because the fragment registers before the first load, a status event that fires while
        // that load runs starts another load.
        MYTApplication.getApplicationModel().registerListener(this);
        loadCollections();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Matches the registration in onStart. Events are ignored while the fragment is stopped,
        // and the next onStart reloads in any case.
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        String name = event.getPropertyName();
        // Only these two property names matter, because they are the ones that set the progress
        // bar; every other property change is ignored.
        if (name.equals(MYTApplicationModel.EVENT_DOWNLOADING_COLLECTIONS) || name.equals(MYTApplicationModel.EVENT_PARSING_COLLECTION_ITEMS))
        {
            loadCollections();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Grid items are MYTDbCollection objects, because loadCollections builds the adapter from
        // a List of them.
        MYTDbCollection collection = (MYTDbCollection) parent.getItemAtPosition(position);
        MYTCollectionItemsGridActivity.startActivity(getActivity(), collection.getId(), collection.getName());
    }

    private void loadCollections()
    {
        MYTApplicationModel model = MYTApplication.getApplicationModel();
        // The bar follows the flags as they are at this call, and changes again only on the next
        // load, which comes with the next start or status event.
        mProgressBar.setVisibility(model.isDownloadingCollections() || model.isParsingCollectionItems() ? View.VISIBLE : View.GONE);

        new JSABackgroundJobAsyncTask<List<MYTDbCollection>>(new MYTGetCollectionsDbJob(), getActivity())
        {
            @Override
            protected void onPostExecute(List<MYTDbCollection> collections)
            {
                // A null result leaves the current grid as it is. A null view means the view was
                // destroyed before the job finished, so the grid is not touched.
                if (collections != null && getView() != null)
                {
                    mGridView.setAdapter(new MYTCollectionsGridAdapter(getActivity(), collections));
                }
            }
        }.execute();
    }
}
