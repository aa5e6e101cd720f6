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
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.home.MYTMapTourSelectionDialogAdapter;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;

/**
 * Dialog listing tours or stops; the ISTOURS_EXTRA flag decides which listener callback a tap
 * fires and which palette and title are shown.
 */
public class MYTMapTourSelectionDialogFragment extends MYTBaseDialog
{
    public static final String TAG = MYTMapTourSelectionDialogFragment.class.getSimpleName();

    private static final String MYITEM_EXTRA = "myitem_extra";
    public static final String ISTOURS_EXTRA = "istours_extra";

    private ArrayList<MYTMapUtil.MyItem> mItems;
    private boolean mIsDisplayingTours;
    private boolean mViewsInitialised;
    private TextView mHeaderTextView;
    private ListView mListView;
    private View mParentContainer;
    private View mHeaderDivider;

    private FragmentListener mFragmentListener;

    /*************************************************
     * Interfaces
     *************************************************/
    public interface FragmentListener
    {
        public void tourSelected(MYTTour tour);
        public void stopSelected(int position);
    }


    /*************************************************
     * Create a new instance of the dialog
     *************************************************/
    public static MYTMapTourSelectionDialogFragment newInstance(ArrayList<MYTMapUtil.MyItem> items, boolean isTours)
    {
        // Create the new fragment
        Bundle args = new Bundle();
        MYTMapTourSelectionDialogFragment fragment = new MYTMapTourSelectionDialogFragment();

        // Add the items to the arguments
        args.putParcelableArrayList(MYITEM_EXTRA, items);
        args.putBoolean(ISTOURS_EXTRA, isTours);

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

        mItems = getArguments().getParcelableArrayList(MYITEM_EXTRA);
        // Defaults to false, meaning stops, when the flag is absent.
        mIsDisplayingTours = getArguments().getBoolean(ISTOURS_EXTRA);

        mResizeDialog = false;
        // Retained so the listener field survives configuration changes; without this a recreated
        // dialog would find no listener and dismiss itself.
        setRetainInstance(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Check that we have an attached listener
        if (mFragmentListener == null)
        {
            // Without a listener the list is never wired and the dialog closes.
            MYTRaygunUtil.sendException(new IllegalStateException("MapTourSelectionDialog - mFragmentListener cannot be null"));
            dismiss();
        }
        else
        {
            // Set a listener to the list view to monitor for item selections
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Get the selected item
                    MYTMapUtil.MyItem item = mItems.get(position);

                    // Return the selected item to the listener
                    if (mIsDisplayingTours)
                    {
                        // In tour mode only mTour is used, and in stop mode only mStopPosition, so
                        // each item needs the field matching the mode.
                        mFragmentListener.tourSelected(item.mTour);
                    }
                    else
                    {
                        mFragmentListener.stopSelected(item.mStopPosition);
                    }

                    // Dismiss this dialog
                    dismiss();

                }
            });

            // Setup the adapter for the list view
            MYTMapTourSelectionDialogAdapter dialogAdapter = new MYTMapTourSelectionDialogAdapter(getActivity(), mItems, mIsDisplayingTours);
            mListView.setAdapter(dialogAdapter);

            // Set a flag to indicate that the views have been correctly initialised, so we can call updateView.
            mViewsInitialised = true;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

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
            // Get the correct color palette
            MYTColorPalette colorPalette = !mIsDisplayingTours ? MYTApplication.getApplicationModel().getTourColorPalette(false) : MYTApplication.getApplicationModel().getColorPalette();

            mHeaderTextView.setText(mIsDisplayingTours ? getString(R.string.select_a_tour) : getString(R.string.select_a_stop));
            mListView.setDividerHeight(1);

            // When no palette is available, the layout's default colours stay in place.
            if (colorPalette != null)
            {
                mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
                mHeaderTextView.setTextColor(colorPalette.getTextColor());
                mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
                // setDivider resets the height set above to the drawable's own height.
                mListView.setDivider(colorPalette.getDividerStyle());
            }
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
        mFragmentListener = listener;
    }
}
