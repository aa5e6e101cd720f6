/*
 * Lets the user pick one category from a list and reports the pick to a listener. newInstance
 * packs the categories and the current selection into the arguments, and onCreate unpacks them and
 * puts an all-categories entry with id -1 at the front. onActivityCreated needs a listener set
 * through setFragmentListener beforehand; otherwise it reports an exception and dismisses, and if
 * one is set it wires the list and adapter. A tap calls the listener only when the choice differs
 * from the current one, and every tap closes the dialog.
 */
package com.alsanix.android.ui.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.ui.collectionlist.MYTCategoriesDialogAdapter;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTRaygunUtil;

import java.util.ArrayList;

/**
 * This dialog shows a list of categories for user to select
 */
public class MYTCategoriesDialogFragment extends MYTBaseDialog {

    public static final String TAG = MYTCategoriesDialogFragment.class.getSimpleName();

    /**
     * Bundle argument keys
     */
    public static final String SELECTED_CATEGORY_EXTRA = "SELECTED_CATEGORY_EXTRA";
    private static final String CATEGORIES_EXTRA = "CATEGORIES_EXTRA";

    /**
     * Factory method to create instances of MYTCategoriesDialogFragment
     */
    public static MYTCategoriesDialogFragment newInstance(ArrayList<MYTDbCategory> categories,
                                                          MYTDbCategory selectedCategory) {

        Bundle fragmentArgs = new Bundle();
        MYTCategoriesDialogFragment fragment = new MYTCategoriesDialogFragment();

        // Add args
        fragmentArgs.putParcelableArrayList(CATEGORIES_EXTRA, categories);
        fragmentArgs.putParcelable(SELECTED_CATEGORY_EXTRA, selectedCategory);

        // Finished
        fragment.setArguments(fragmentArgs);
        return fragment;
    }

    /**
     * Interface which defines callbacks for parent activity/fragment
     */
    public interface FragmentListener {
        void categorySelected(@Nullable MYTDbCategory category);
    }

    private ArrayList<MYTDbCategory> mCategories;
    /**
     * A null selection stands for all categories, as the click check in onActivityCreated treats
     * it.
     */
    private MYTDbCategory mSelectedCategory;
    /**
     * Must be set before onActivityCreated runs; because the instance is retained, the field keeps
     * its value when the activity is recreated.
     */
    private FragmentListener mFragmentListener;
    private boolean mViewsInitialised;

    private View mParentContainer;
    private TextView mHeaderTextView;
    private View mHeaderDivider;
    private ListView mListView;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.map_tour_selection_dialog, container, false);

        mParentContainer = view.findViewById(R.id.parent_container);
        mHeaderTextView = (TextView) view.findViewById(R.id.title_textview);
        mHeaderDivider = view.findViewById(R.id.titleDivider);
        mListView = (ListView) view.findViewById(R.id.listview);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mCategories = getArguments().getParcelableArrayList(CATEGORIES_EXTRA);
        mSelectedCategory = getArguments().getParcelable(SELECTED_CATEGORY_EXTRA);

        // Init member variables
        mResizeDialog = false;
        // A retained fragment does not get onCreate again on rotation, so the extra entry below is
        // inserted only once per instance.
        setRetainInstance(true);

        // The synthetic entry sits at index 0, and the adapter is built from this same list, so
        // list positions index mCategories directly; id -1 is what the selection check compares
        // when a real category is selected.
        MYTDbCategory allCategoriesItem = new MYTDbCategory(getString(R.string.all_categories));
        allCategoriesItem.setId(-1);
        mCategories.add(0, allCategoriesItem);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Check for required fields
        if (mFragmentListener == null) {
            MYTRaygunUtil.sendException(new IllegalStateException("MYTCategoriesDialogFragment - mFragmentListener cannot be null"));
            dismiss();
        } else {
            // Add the list listener
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // The callback fires unless the tap repeats the current choice. With no selection,
                // the all-categories row makes the first clause false and nothing is reported,
                // while any other row is reported. With a selection of id 7, a row with id 7 makes
                // the second clause false, while the all-categories row (id -1) is reported. With
                // no selection that row is matched by name, so a category with the same name is
                // also not reported.
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Get the category that was selected
                    MYTDbCategory category = mCategories.get(position);

                    // Return the result only if the selection has changed
                    if ((mSelectedCategory != null ||
                            !category.getName().equals(getString(R.string.all_categories))) &&
                            (mSelectedCategory == null ||
                                    !category.getId().equals(mSelectedCategory.getId()))) {
                        mFragmentListener.categorySelected(category);
                    }
                    // Closes on every tap, whether or not anything was reported.
                    dismiss();
                }
            });

            // Init and add the adapter to our list view
            MYTCategoriesDialogAdapter adapter = new MYTCategoriesDialogAdapter(getActivity(), mCategories, mSelectedCategory);
            mListView.setAdapter(adapter);
            mViewsInitialised = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        updateView();
    }

    private void updateView() {
        // Exit case - our fragment views have not been initialised.
        if (!(isAdded() && mViewsInitialised)) {
            return;
        }

        // Set colors
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

        mHeaderTextView.setText(getString(R.string.select_a_category));
        mParentContainer.setBackgroundColor(colorPalette.getBackgroundColor());
        mHeaderTextView.setTextColor(colorPalette.getTextColor());
        mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
        mListView.setDivider(colorPalette.getDividerStyle());
        // setDivider resets the height to the drawable's intrinsic height, so the 1 pixel height
        // must be set after it.
        mListView.setDividerHeight(1);
    }

    /**
     * Call before the dialog is shown; onActivityCreated dismisses a dialog that has no listener.
     */
    public void setFragmentListener(FragmentListener listener) {
        mFragmentListener = listener;
    }
}
