package com.alsanix.android.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.collectionmap.MYTCollectionMapFragment;
import com.alsanix.android.ui.collectionmap.MYTMapCollectionItemSelectionDialogAdapter;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;

/**
 * Dialog listing clustered map items; a tap hands the chosen item to the listener and closes the
 * dialog. The listener must be set before onActivityCreated or the dialog reports an error and
 * dismisses itself.
 */
public class MYTMapCollectionItemSelectionDialogFragment extends MYTBaseDialog
{
    public static final String TAG = MYTMapCollectionItemSelectionDialogFragment.class.getSimpleName();

    private static final String MYITEM_EXTRA = "myitem_extra";

    private boolean mViewsInitialised;
    private TextView mHeaderTextView;
    private ListView mListView;
    private View mParentContainer;
    private View mHeaderDivider;

    private ArrayList<MYTCollectionMapFragment.MyClusterItem> mItems;

    private FragmentListener mFragmentListener;
    
    /*************************************************
     * Interfaces
     *************************************************/
    public interface FragmentListener
    {
        public void collectionItemSelected(MYTCollectionMapFragment.MyClusterItem item);
    }


    /*************************************************
     * Create a new instance of the dialog
     *************************************************/
    public static MYTMapCollectionItemSelectionDialogFragment newInstance(ArrayList<MYTCollectionMapFragment.MyClusterItem> items)
    {
        // Create the new fragment
        Bundle args = new Bundle();
        MYTMapCollectionItemSelectionDialogFragment fragment = new MYTMapCollectionItemSelectionDialogFragment();

        // Add the items to the arguments
        args.putParcelableArrayList(MYITEM_EXTRA, items);

        // Set the arguments to the fragment and return it
        fragment.setArguments(args);
        return fragment;
    }


    /*************************************************
     * Fragment override methods
     *************************************************/
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the dialog container layout
        View view = inflater.inflate(R.layout.map_tour_selection_dialog, container, false);

        mParentContainer = view.findViewById(R.id.parent_container);
        mHeaderTextView = (TextView)view.findViewById(R.id.title_textview);
        mHeaderDivider = view.findViewById(R.id.titleDivider);
        mListView = (ListView)view.findViewById(R.id.listview);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Items come from the arguments, so they are restored with the fragment after recreation.
        // The key must match the one written in newInstance.
        mItems = getArguments().getParcelableArrayList(MYITEM_EXTRA);

        // Keeps the base dialog from resizing itself.
        mResizeDialog = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Check that we have an attached listener
        if (mFragmentListener == null)
        {
            // A missing listener is reported rather than thrown, and the dialog closes without
            // wiring the list or setting mViewsInitialised.
            MYTRaygunUtil.sendException(new IllegalStateException("MYTMapCollectionItemSelectionDialogFragment - mFragmentListener cannot be null"));
            dismiss();
        }
        else
        {
            // Set a listener to the list view to monitor for item selections
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Position indexes mItems directly, so the adapter must be built from the same
                // list in the same order.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Get the selected item
                    MYTCollectionMapFragment.MyClusterItem item = mItems.get(position);

                    // Return the selected item to the listener
                    mFragmentListener.collectionItemSelected(item);

                    // Dismiss this dialog
                    dismiss();

                }
            });

            // Setup the adapter for the list view
            MYTMapCollectionItemSelectionDialogAdapter dialogAdapter = new MYTMapCollectionItemSelectionDialogAdapter(getActivity(), mItems);
            mListView.setAdapter(dialogAdapter);

            // Set a flag to indicate that the views have been correctly initialised, so we can call updateView.
            mViewsInitialised = true;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Styling is reapplied on every start; it does nothing if setup was skipped because no
        // listener was set.
        updateView();
    }


    /*************************************************
     * Private methods
     *************************************************/

    /**
     * Update all of the views in the view
     */
    private void updateView()
    {
        // Check that we are attached to an activity and that the views have correctly initialised
        if (isAdded() && mViewsInitialised)
        {
            // This palette is dereferenced without a null check, unlike the tour dialog.
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            mHeaderTextView.setText(getString(R.string.select_an_item));
            mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
            mHeaderTextView.setTextColor(colorPalette.getTextColor());
            mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
            mListView.setDivider(colorPalette.getDividerStyle());
            // Setting a divider drawable resets its height, so the height is set afterwards.
            mListView.setDividerHeight(1);
        }
    }


    /*************************************************
     * Interface methods
     *************************************************/

    /**
     * Set the listener for this screen
     */
    public void setFragmentListener(FragmentListener listener)
    {
        // Not kept in the arguments, so a recreated instance has no listener until this is called
        // again.
        mFragmentListener = listener;
    }
}
