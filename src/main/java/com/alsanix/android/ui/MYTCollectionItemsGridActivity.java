package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.collectionlist.MYTCategoriesSpinnerAdapter;
import com.alsanix.android.ui.collectionlist.MYTCollectionItemsGridFragment;
import com.alsanix.android.ui.collectionmap.MYTCollectionMapFragment;
import com.alsanix.android.ui.collectionmap.MYTMapCollectionItem;
import com.alsanix.android.ui.dialog.MYTCategoriesDialogFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;
import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSALogUtil;

/**
 * An activity pulling in a {@link MYTCollectionItemsGridFragment} and a {@link MYTCollectionMapFragment}
 * as well as a header, always containing a search bar and buttons to switch between the grid and the
 * map of the collection. Depending on the layout, the header also holds a spinner or a button for
 * choosing the category to filter the collection by.
 */
public class MYTCollectionItemsGridActivity extends MYTAbstractActivity
    implements MYTCollectionItemsGridFragment.FragmentListener,
    MYTCollectionMapFragment.FragmentListener,
    JSAOnEventListener<JSAPropertyChangeEvent>,
    MYTCategoriesDialogFragment.FragmentListener{
    private static final String COLLECTION_ID_EXTRA = "COLLECTION_ID_EXTRA";
    private static final String COLLECTION_NAME_EXTRA = "COLLECTION_NAME_EXTRA";
    /**
     * String Constant used to reference the saved instance state which is used to tell whether the
     * map was being shown when the state was saved.
     */
    public static final String STATE_WAS_MAP_SHOWING = "STATE_WAS_MAP_SHOWING";
    public static final String STATE_SELECTED_CATEGORY = "STATE_SELECTED_CATEGORY";
    public static final String STATE_SEARCH_QUERY = "STATE_SEARCH_QUERY";
    public static final int MIN_SEARCH_LENGTH = 3;
    
    /**
     * Fragment holding the grid layout of the collection.
     */
    private MYTCollectionItemsGridFragment mGridFragment;
    /**
     * Fragment holding the map layout of the collection.
     */
    private MYTCollectionMapFragment mMapFragment;

    /**
     * Containers within this activity holding the grid and map fragments, the header and its divider.
     */
    private View mGridView, mMapView, mHeaderView, mHeaderDivider;
    /**
     * Buttons to toggle the layouts.
     */
    private ImageView mShowGridButton, mShowMapButton;
    /**
     * EditText used for performing searches.
     */
    private EditText mSearchView;
    /**
     * Button to launch the {@link MYTCategoriesDialogFragment}.
     */
    private TextView mCategoriesButton;
    /**
     * Adapter to manage the list of categories to be shown in the categories spinner.
     */
    private MYTCategoriesSpinnerAdapter mCategoriesAdapter;
    /**
     * The list of categories to choose from for the current collection.
     */
    private ArrayList<MYTDbCategory> mCategories = new ArrayList<>();
    /**
     * The names of the categories held in mCategories, preceded by an "all categories" entry.
     */
    private ArrayList<String> mCategoriesStrings = new ArrayList<>();
    /**
     * {@code true} whenever the map is showing instead of the grid view.
     */
    private boolean mMapShowing;
    /**
     * The collection identifier associated with the collection being displayed.
     */
    private int mCollectionId;
    /**
     * The collection name associated with the collection being displayed.
     */
    private String mCollectionName;
    /**
     * The category that all displayed {@link MYTDbCollectionItem}s must be associated with.
     */
    private MYTDbCategory mSelectedCategory;
    /**
     * Spinner holding the displayed categories.
     */
    private Spinner mCategoriesSpinner;
    /**
     * Task to get the list of categories held in this particular collection.
     */
    private GetCategoriesAsyncTask mTask;

    private boolean mViewsInitialised;

    /**
     * Create a new {@link MYTCollectionItemsGridActivity} and start it, passing the id of the
     * collection whose items will be shown within.
     * @param context the Activity's context.
     * @param collectionId the id of the collection.
     * @param collectionName the title of the activity.
     */
    public static Intent startActivity(Activity context, int collectionId, String collectionName){
        // Starts the activity immediately and also returns the intent that was used.
        Intent intent = new Intent(context, MYTCollectionItemsGridActivity.class);
        intent.putExtra(COLLECTION_ID_EXTRA, collectionId);
        intent.putExtra(COLLECTION_NAME_EXTRA, collectionName);
        context.startActivity(intent);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(MYTApplication.isDebugging()) JSALogUtil.currentMethod();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.collection_items_grid_activity);

        mCollectionId = getIntent().getIntExtra(COLLECTION_ID_EXTRA, -1);
        mCollectionName = getIntent().getStringExtra(COLLECTION_NAME_EXTRA);
        // -1 is the default returned when the extra is absent. A collection id must always be
        // passed through startActivity.
        if(mCollectionId == -1) throw new IllegalStateException("Cannot start MYTCollectionItemsGridActivity without a collection id");

        //grab the grid fragment
        mGridFragment = (MYTCollectionItemsGridFragment) getSupportFragmentManager().findFragmentById(R.id.grid_fragment);
        mMapFragment = (MYTCollectionMapFragment) getSupportFragmentManager().findFragmentById(R.id.map_fragment);
        mGridView = findViewById(R.id.grid_fragment);
        mMapView = findViewById(R.id.map_fragment);
        mHeaderView = findViewById(R.id.header);
        mCategoriesButton = (TextView) mHeaderView.findViewById(R.id.categories_textview);
        mCategoriesSpinner = (Spinner) mHeaderView.findViewById(R.id.categories_spinner);
        mHeaderDivider = mHeaderView.findViewById(R.id.header_divider);
        mShowGridButton = (ImageView) mHeaderView.findViewById(R.id.show_grid_button);
        mShowMapButton = (ImageView) mHeaderView.findViewById(R.id.show_map_button);
        mSearchView = (EditText) mHeaderView.findViewById(R.id.search_textview);

        //set on click listeners for mShowGridButton and mShowMapButton
        mShowGridButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showGrid();
            }
        });
        mShowMapButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showMap();
            }
        });
        // Depending on the layout, the header holds either a categories button or a spinner, so
        // each may be null.
        if(mCategoriesButton != null) mCategoriesButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                showCategoriesDialog();
            }
        });

        //set the adapter on the spinner
        if(mCategoriesSpinner != null) mCategoriesAdapter = new MYTCategoriesSpinnerAdapter(this, mCategories, mSelectedCategory);
        if(mCategoriesSpinner != null) mCategoriesSpinner.setAdapter(mCategoriesAdapter);

        if(mCategoriesSpinner != null) mCategoriesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(position == 0){
                    //all categories selected
                    if(mSelectedCategory!=null)categorySelected(null);
                }else{
                    // Spinner position 0 is the "all categories" entry, so category n of
                    // mCategories sits at position n + 1. For example, position 3 maps to
                    // mCategories.get(2).
                    MYTDbCategory category = mCategories.get(position - 1);
                    // A selection is only passed on when the id differs from the current one, so
                    // setSelection calls that restore the same category do not reload the
                    // fragments.
                    if(mSelectedCategory==null || !category.getId().equals(mSelectedCategory.getId()))categorySelected(category);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        //set on key listener for search button on keyboard
        mSearchView.setOnKeyListener(new View.OnKeyListener(){
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event){
                if((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_SEARCH))){
                    // Enter or the search key only hides the keyboard. Searching is driven by
                    // SearchTextWatcher as the text changes.
                    InputMethodManager im = (InputMethodManager) MYTApplication.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // Consumes the key-down so Enter is not inserted into the field.
                    return true;
                }
                return false;
            }
        });
        //set text change listener on search box
        mSearchView.addTextChangedListener(new SearchTextWatcher());
        //set on drawable 'x' click
        mSearchView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right-hand drawable, set by
                    // SearchTextWatcher as either the search or the close icon.
                    Drawable clearIcon = mSearchView.getCompoundDrawables()[2];
                    // The touch counts as a tap on the icon only when it lands within the icon's
                    // width plus the right compound padding, measured from the right edge of the
                    // field.
                    if(clearIcon != null && event.getX() > mSearchView.getWidth() - clearIcon.getIntrinsicWidth() - mSearchView.getCompoundPaddingRight()) {
                        if(mSearchView.getText().length() > 0){
                            clearSearch();
                        }
                    }
                }
                // Returning false lets the EditText still handle the touch, for focus and cursor
                // placement.
                return false;
            }
        });

        //configure action bar
        getSupportActionBar().setTitle(mCollectionName);

        // recolorViews does nothing until this flag is set, because it touches views looked up
        // above.
        mViewsInitialised = true;
        recolorViews();

        //get collection categories
        startGetCategoriesTask();

        if(savedInstanceState != null){
            if(MYTApplication.isDebugging())Log.d("tag", "savedInstanceState != null");
            //this is probably a config change
            mMapShowing = savedInstanceState.getBoolean(STATE_WAS_MAP_SHOWING, false);
            // The spinner is not updated here. The categories task reselects this category once
            // the list has loaded.
            mSelectedCategory = savedInstanceState.getParcelable(STATE_SELECTED_CATEGORY);
            String existingSearchQuery = savedInstanceState.getString(STATE_SEARCH_QUERY);
            // Setting the text fires SearchTextWatcher, which runs a search if the restored query
            // has three or more characters.
            mSearchView.setText(existingSearchQuery);
            // The grid is the default view, so only the map needs to be shown explicitly.
            if(mMapShowing){
                showMap();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the activity is started, so colour events received while stopped
        // are missed. onCreate has already applied the palette current at that time.
        MYTApplication.getApplicationModel().registerListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //remember whether the map was being shown in case of a config change
        outState.putBoolean(STATE_WAS_MAP_SHOWING, mMapShowing);
        String existingSearchQuery = mSearchView.getText().toString();
        outState.putString(STATE_SEARCH_QUERY, existingSearchQuery);
        outState.putParcelable(STATE_SELECTED_CATEGORY, mSelectedCategory);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the categories task so that onPostExecute does not touch the views of a destroyed
        // activity.
        cancelGetCategoriesTask();
    }

    private void sendGAScreen(){
    }

    private void recolorViews(){
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // The palette may not be loaded yet. The event_app_colors_loaded event then triggers this
        // method again.
        if(colorPalette != null && mViewsInitialised){
            if(mCategoriesButton != null) mCategoriesButton.setTextColor(colorPalette.getTextColor());
            if(mCategoriesButton != null) mCategoriesButton.setBackgroundDrawable(colorPalette.getButtonStyle());
            mHeaderView.setBackgroundColor(colorPalette.getBackgroundColor());
            mHeaderDivider.setBackgroundColor(colorPalette.getDividerColor());
            mSearchView.setBackgroundDrawable(colorPalette.getSearchViewBackground());
            mSearchView.setTextColor(colorPalette.getSecondaryColor());
            mSearchView.setHintTextColor(colorPalette.getSecondaryColor());
            mShowGridButton.setColorFilter(colorPalette.getSecondaryColor());
            mShowGridButton.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
            mShowMapButton.setColorFilter(colorPalette.getSecondaryColor());
            mShowMapButton.setBackgroundDrawable(colorPalette.getImageViewForegroundSelector());
            // Clears the search text, which through SearchTextWatcher also sets the search or
            // close icon from the palette.
            mSearchView.setText(null);
        }
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event){
        switch (event.getPropertyName()) {
            case "event_app_colors_loaded":
                recolorViews();
                break;
            default:
                break;
        }
    }

    /**
     * Show the map, and hide the grid.
     */
    private void showMap(){
        mGridView.setVisibility(View.GONE);
        mMapView.setVisibility(View.VISIBLE);
        mShowMapButton.setImageResource(R.drawable.ic_action_map_filled);
        mShowGridButton.setImageResource(R.drawable.ic_action_grid_outline);
        mMapShowing = true;
    }

    /**
     * Show the grid, and hide the map.
     */
    private void showGrid(){
        mGridView.setVisibility(View.VISIBLE);
        mMapView.setVisibility(View.GONE);
        mShowMapButton.setImageResource(R.drawable.ic_action_map);
        mShowGridButton.setImageResource(R.drawable.ic_action_grid_filled);
        mMapShowing = false;
    }

    private void showCategoriesDialog(){
        // The dialog receives a copy, so later reloads of mCategories do not change the list it is
        // showing.
        ArrayList<MYTDbCategory> categories = new ArrayList<>(mCategories);
        MYTCategoriesDialogFragment dialogFragment = MYTCategoriesDialogFragment.newInstance(categories, mSelectedCategory);
        dialogFragment.setFragmentListener(this);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(dialogFragment, MYTCategoriesDialogFragment.TAG);
        // The transaction may be committed after the state was saved, in which case the dialog can
        // be lost on restore.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * From {@link MYTCollectionItemsGridFragment.FragmentListener}.
     */
    @Override
    public int getCollectionId() {
        return mCollectionId;
    }

    @Override
    public void viewCollectionItem(MYTDbCollectionItem collectionItem,int position) {
        // On tablets the pager is opened with the current query and category so it can page
        // through the same filtered items. Otherwise only the single item is shown.
        if(MYTUtil.isTablet()){
            String currentSearchQuery = getSearchQuery();
            Integer currentCategoryId = mSelectedCategory==null?null:mSelectedCategory.getId();
            MYTCollectionDetailsPagerActivity.startActivity(this, mCollectionId, collectionItem.getId(), position, currentSearchQuery, currentCategoryId);
        }else MYTCollectionDetailsActivity.startActivity(this, collectionItem, mCollectionName);

    }

    @Override
    public void viewCollectionItemFromMap(MYTMapCollectionItem mapCollectionItem) {
        MYTDbCollectionItem collectionItem = mapCollectionItem.convert();
        // The position comes from the grid fragment, so map selections open the pager at the grid
        // index of the item.
        int position = mGridFragment.getCollectionItemIndex(mapCollectionItem.id);
        viewCollectionItem(collectionItem,position);
    }

    // <editor-fold desc="category filtering">

    /**
     * From {@link MYTCollectionItemsGridFragment.FragmentListener} and
     * {@link MYTCollectionMapFragment.FragmentListener}.
     */
    @Nullable
    @Override
    public MYTDbCategory getFilteredCategory(){
        return mSelectedCategory;
    }

    /**
     * From {@link MYTCollectionItemsGridFragment.FragmentListener} and
     * {@link MYTCollectionMapFragment.FragmentListener}.
     * This search query is the text inside the search view, or {@code null} when it is
     * shorter than the minimum search length.
     * @return the query to be used for searching.
     */
    @Nullable
    @Override
    public String getSearchQuery(){
        String searchQuery = mSearchView.getText().toString();
        // Text shorter than MIN_SEARCH_LENGTH gives null, so the fragments reload unfiltered.
        if(searchQuery != null && searchQuery.length() < MIN_SEARCH_LENGTH) searchQuery = null;
        return searchQuery;
    }

    /**
     * From {@link MYTCategoriesDialogFragment.FragmentListener}.
     * @param category the newly selected category.
     */
    @Override
    public void categorySelected(@Nullable MYTDbCategory category) {
        // This is shared by the spinner and the dialog. It keeps the adapter in step and tells
        // both fragments to reload with the new filter.
        mSelectedCategory = category;
        //set category selected from dialog
        if(mCategoriesAdapter != null) mCategoriesAdapter.setSelectedCategory(mSelectedCategory);
        //refresh data
        mGridFragment.onCategoryChanged();
        mMapFragment.onCategoryChanged();
    }

    // </editor-fold desc="category filtering">

    // <editor-fold desc="searching">

    /**
     * Run a search query based on the current value of the views in the header view.
     */
    private void runSearch(){
        mGridFragment.onSearchChanged();
        mMapFragment.onSearchChanged();
    }

    /**
     * Clear the contents of the search text view.
     */
    private void clearSearch(){
        // Setting the text to null fires SearchTextWatcher, which reloads the grid and map when
        // the text was long enough to filter them.
        mSearchView.setText(null);
    }

    /**
     * Special {@link TextWatcher} used to detect when after the search threshold has been met, when
     * the search should be performed.
     */
    private class SearchTextWatcher implements TextWatcher {
        /**
         * Length of the text before each edit, so afterTextChanged can tell when the text drops
         * below the minimum from a length that filtered.
         */
        private int mLengthBefore;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after){
            mLengthBefore = s.length();
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count){
            //don't do anything here
        }
        @Override
        public void afterTextChanged(Editable s){
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            Drawable searchIcon = null;
            if(colorPalette != null){
                if(s.length()>0){
                    searchIcon = colorPalette.getCloseSearchIcon();
                }else{
                    searchIcon = colorPalette.getSearchIcon();
                }
            }
            mSearchView.setCompoundDrawablesWithIntrinsicBounds(null, null, searchIcon, null);

            // Every edit that leaves three or more characters runs a search, so typing "abcd"
            // searches at "abc" and again at "abcd".
            if(s.length() >= MIN_SEARCH_LENGTH){
                //run search at every character after three is hit
                runSearch();
            }else if(mLengthBefore >= MIN_SEARCH_LENGTH){
                //the query has reduced below the minimum search query length, so clear the query and
                //reload list & map
                runSearch();
            }
        }
    }

    // </editor-fold desc="searching">

    // <editor-fold desc="categories">

    private void startGetCategoriesTask(){
        // Only one categories task exists at a time. A running task is cancelled before a new one
        // starts.
        cancelGetCategoriesTask();
        mTask = new GetCategoriesAsyncTask(mCollectionId);
        mTask.execute();
    }

    private void cancelGetCategoriesTask(){
        // Only a running task is cancelled. A pending or finished task is just dropped.
        if(mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING){
            mTask.cancel(true);
        }
        mTask = null;
    }

    /**
     * Sub class of {@link MYTLocalJobUtil.GetCategoriesAsyncTask} which, once the categories are
     * loaded, refreshes {@link #mCategories}, {@link #mCategoriesStrings} and the categories spinner.
     */
    public class GetCategoriesAsyncTask extends MYTLocalJobUtil.GetCategoriesAsyncTask{
        public GetCategoriesAsyncTask(int collectionId) {
            super(collectionId);
        }

        @Override
        protected void onPostExecute(List<MYTDbCategory> dbCategories){
            super.onPostExecute(dbCategories);
            //repopulate mCategories
            mCategories.clear();
            // A null or empty result leaves mCategories empty instead of throwing.
            if(!JSAArrayUtil.isEmpty(dbCategories)) mCategories.addAll(dbCategories);
            //repopulate mCategoriesStrings
            mCategoriesStrings.clear();
            // The "all categories" entry is added only when at least one category exists, so an
            // empty collection yields an empty string list.
            if(!JSAArrayUtil.isEmpty(mCategories)) mCategoriesStrings.add(getString(R.string.all_categories));
            for(MYTDbCategory category : mCategories){
                mCategoriesStrings.add(category.getName());
            }
            if(mCategoriesSpinner != null){
                // The adapter is rebuilt with the freshly loaded list and the current selection,
                // replacing the one made in onCreate.
                mCategoriesAdapter = new MYTCategoriesSpinnerAdapter(getContext(), mCategories, mSelectedCategory);
                mCategoriesSpinner.setAdapter(mCategoriesAdapter);
                if(mSelectedCategory != null){
                    // Restores the spinner to the selected category after the adapter is replaced,
                    // adding 1 for the leading "all categories" entry. If no loaded category has a
                    // matching id, the spinner keeps its default position.
                    for(int i=0;i<mCategories.size();i++){
                        MYTDbCategory category = mCategories.get(i);
                        if(category.getId().equals(mSelectedCategory.getId())){
                            mCategoriesSpinner.setSelection(i+1);
                        }
                    }
                }
            }
        }
    }

    // </editor-fold desc="categories">
}
