/*
 * Full-screen pager over the items of one collection, narrowed by optional search text and
 * category. onCreate reads the extras, wires the views, gives the pager an adapter with no cursor
 * and starts a background load. MyLoader builds and runs the SQL query; onLoadFinished puts the
 * cursor into the adapter, jumps to the requested page and updates the side panels. The left and
 * right panels page back and forward and are hidden at the ends. Panel colours come from the
 * application palette and follow "event_app_colors_loaded", while both action bar recolour hooks
 * are emptied.
 */
package com.alsanix.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.ui.collectiondetails.MYTCollectionDetailsCursorPagerAdapter;
import com.alsanix.android.ui.collectiondetails.MYTCollectionDetailsFragment;
import com.alsanix.android.util.MYTColorPalette;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import nz.co.meldavia.android.event.JSAOnEventListener;
import nz.co.meldavia.android.event.events.JSAPropertyChangeEvent;

public class MYTCollectionDetailsPagerActivity extends MYTAbstractActivity
        implements MYTCollectionDetailsFragment.FragmentListener, LoaderManager.LoaderCallbacks<Cursor>,
                   JSAOnEventListener<JSAPropertyChangeEvent>, ViewPager.OnPageChangeListener
{
    public static final String COLLECTION_ID_EXTRA = "COLLECTION_ID_EXTRA";
    public static final String COLLECTION_ITEM_ID_EXTRA = "COLLECTION_ITEM_ID_EXTRA";
    public static final String INDEX_EXTRA = "INDEX_EXTRA";
    public static final String SEARCH_QUERY_EXTRA = "SEARCH_QUERY_EXTRA";
    public static final String FILTERED_CATEGORY_EXTRA = "FILTERED_CATEGORY_EXTRA";

    public static final String STATE_PAGE_NUMBER = "STATE_PAGE_NUMBER";


    private View mParentBackground;

    private ViewPager mViewPager;
    private ImageView mCloseButton;
    private View mTopPanel;
    private View mLeftPanel;
    private View mRightPanel;

    private ImageView mLeftArrow;
    private ImageView mRightArrow;


    private int mCollectionId;
    private int mCollectionItemId;
    /**
     * -1 means no category; MyLoader then adds neither the category join nor its filter.
     */
    private int mFilteredCategory;
    /**
     * Page to show after each load: the intent index, replaced by the saved page on recreation.
     */
    private int mIndex;
    private String mSearchText;


    /**
     * Becomes true at the end of view setup in onCreate; before that, updateView and recolorViews
     * do nothing.
     */
    private boolean mViewsInitialised;

    private MYTCollectionDetailsCursorPagerAdapter mAdapter;

    public static Intent startActivity(Activity context, int collectionId)
    {
        Intent intent = new Intent(context, MYTCollectionDetailsPagerActivity.class);

        intent.putExtra(COLLECTION_ID_EXTRA, collectionId);

        context.startActivity(intent);

        return intent;
    }

    /**
     * A null category is stored as a null extra, which getIntExtra reads back as the default -1,
     * so no category filter applies.
     */
    public static Intent startActivity(Activity context, int collectionId, int collectionItemId, int index,
                                       final String searchText, final Integer category)
    {
        Intent intent = new Intent(context, MYTCollectionDetailsPagerActivity.class);

        intent.putExtra(COLLECTION_ID_EXTRA, collectionId);
        intent.putExtra(COLLECTION_ITEM_ID_EXTRA, collectionItemId);
        intent.putExtra(INDEX_EXTRA, index);
        intent.putExtra(SEARCH_QUERY_EXTRA, searchText);
        intent.putExtra(FILTERED_CATEGORY_EXTRA, category);

        context.startActivity(intent);

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.collectiondetails_pager_activity);

        mCollectionId = getIntent().getIntExtra(COLLECTION_ID_EXTRA, -1);

        mCollectionItemId = getIntent().getIntExtra(COLLECTION_ITEM_ID_EXTRA, -1);

        mIndex = getIntent().getIntExtra(INDEX_EXTRA, 0);

        mSearchText = getIntent().getStringExtra(SEARCH_QUERY_EXTRA);

        mFilteredCategory = getIntent().getIntExtra(FILTERED_CATEGORY_EXTRA, -1);

        // A collection id is required; without one creation ends with an exception.
        if(mCollectionId == -1)
        {
            throw new IllegalStateException(
                    "Cannot start MYTCollectionDetailsPagerActivity without collection id");
        }

        // A saved page takes precedence over the intent index, so a recreated activity returns to
        // the page that was showing.
        if(savedInstanceState != null)
        {
            mIndex = savedInstanceState.getInt(STATE_PAGE_NUMBER, 0);
        }

        mCloseButton = (ImageView) findViewById(R.id.close_button);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);

        mParentBackground = findViewById(R.id.parent_container);

        mTopPanel = findViewById(R.id.top_panel);

        mLeftPanel = findViewById(R.id.left_panel);

        mRightPanel = findViewById(R.id.right_panel);

        mLeftArrow = (ImageView) findViewById(R.id.left_arrow);

        mRightArrow = (ImageView) findViewById(R.id.right_arrow);


        mCloseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        mLeftPanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Moves back only when a previous page exists; on page 0 the tap does nothing.
                if((mViewPager.getCurrentItem() - 1) >= 0)
                {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
                }

            }
        });

        mRightPanel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Moves forward only when another page exists; on the last page (for example page
                // 2 of 3) the tap does nothing.
                if(((mViewPager.getCurrentItem() + 1) < mAdapter.getCount()))
                {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
        });


        // Starts with no cursor; the rows arrive in onLoadFinished.
        mAdapter = new MYTCollectionDetailsCursorPagerAdapter(getSupportFragmentManager(), null);

        mViewPager.setAdapter(mAdapter);

        // Each page change re-runs updateView so the side panels match the new position.
        mViewPager.setOnPageChangeListener(this);

        mViewsInitialised = true;


        // AsyncTaskLoader does not start loading on its own when started, so forceLoad is what
        // sets loadInBackground running.
        getSupportLoaderManager().initLoader(0, null, this).forceLoad();

        // Applies the palette at once if it has already loaded; otherwise the colour event applies
        // it later.
        recolorViews();
    }

    @Override
    protected void onStart()
    {
        super.onStart();


        MYTApplication.getApplicationModel().registerListener(this);

        updateView();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        MYTApplication.getApplicationModel().unregisterListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Written before the superclass saves state; with no pager yet, page 0 is stored.
        outState.putInt(STATE_PAGE_NUMBER, mViewPager != null ? mViewPager.getCurrentItem() : 0);
        super.onSaveInstanceState(outState);
    }

    private void updateView()
    {
        if(mViewsInitialised)
        {
            // Example with 3 pages: on page 2, 3 < 3 is false and the right panel hides; on page
            // 0, -1 >= 0 is false and the left panel hides.
            boolean hasNextPage = (mViewPager.getCurrentItem() + 1) < mAdapter.getCount();
            // INVISIBLE rather than GONE keeps the panel's space, so the layout does not shift at
            // the ends.
            mRightPanel.setVisibility(hasNextPage ? (View.VISIBLE) : (View.INVISIBLE));

            boolean hasPreviousPage = (mViewPager.getCurrentItem() - 1) >= 0;
            mLeftPanel.setVisibility(hasPreviousPage ? (View.VISIBLE) : (View.INVISIBLE));
        }
    }

    private void recolorViews()
    {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

        if(colorPalette != null && mViewsInitialised)
        {
            mTopPanel.setBackgroundColor(colorPalette.getBackgroundColor());

            mCloseButton.setColorFilter(colorPalette.getSecondaryColor());

            mLeftArrow.setColorFilter(colorPalette.getCollectionDetailsArrowColor());

            mRightArrow.setColorFilter(colorPalette.getCollectionDetailsArrowColor());
        }
    }

    /**
     * Left empty so the base class's onStart leaves the action bar uncoloured here.
     */
    @Override
    protected void recolorActionBar()
    {
    }

    @Override
    protected void recolorActionBarText()
    {
    }

    @Override
    public void onEvent(JSAPropertyChangeEvent event)
    {
        // This override replaces the base handler, so only this event is handled and the tour
        // colour event does nothing here.
        if(event.getPropertyName().equals("event_app_colors_loaded"))
        {
            recolorViews();
        }
    }

    @Override
    public MYTDbCollectionItem getItem()
    {
        return null;
    }

    @Override
    public void imageScrollerItemClicked(MYTDbCollectionItem collectionItem, int position)
    {
        MYTImageGalleryActivity.startActivity(this, collectionItem, position);
    }

    @Override
    public void onPageSelected(int position)
    {
        updateView();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return new MyLoader(this, mCollectionId, mSearchText, mFilteredCategory);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        if(MYTApplication.isDebugging())
        {
            Log.d("tag", "onLoadFinished");
        }

        // The cursor must be in the adapter before the jump: with no pages, ViewPager ignores
        // setCurrentItem and the requested page would be lost.
        mAdapter.swapCursor(cursor);

        if(MYTApplication.isDebugging())
        {
            Log.d("tag", "mIndex " + mIndex);
        }

        // Every finished load jumps to mIndex, which paging does not update, so a reload returns
        // to the starting page.
        mViewPager.setCurrentItem(mIndex);

        updateView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        if(MYTApplication.isDebugging())
        {
            Log.d("tag", "onLoaderReset");
        }

        // Drops the adapter's cursor when the loader's data is released.
        mAdapter.swapCursor(null);
    }

    /**
     * A static nested class, so it holds no reference to the activity; the query parameters are
     * fixed when the loader is created.
     */
    public static class MyLoader extends AsyncTaskLoader<Cursor>
    {
        private final int mCollectionId;
        private final String mSearchText;
        private final int mCategory;

        /**
         * Alias for the media object's _id column in the inner query, also used to order that
         * query.
         */
        public static final String MEDIA_ID = "media_id";

        public MyLoader(Context context, int collectionId, String searchText, int category)
        {
            super(context);

            mCollectionId = collectionId;
            mSearchText = searchText;
            mCategory = category;
        }

        @Override
        public Cursor loadInBackground()
        {
            SQLiteDatabase db = MYTApplication.getDbHelper().getReadableDatabase();

            StringBuilder queryBuilder = new StringBuilder();
            String[] selectionArgs = null;

            queryBuilder.append("SELECT");
            queryBuilder.append(" * ");
            queryBuilder.append(" FROM ");

            // Items joined with their media objects, grouped to one row per item
            queryBuilder.append(" ( ");

            queryBuilder.append(" SELECT ");

            queryBuilder.append("COLLECTION_ITEM_TABLE._id");
            queryBuilder.append(",");

            queryBuilder.append("COLLECTION_MEDIA_OBJECT_TABLE._id AS " + MEDIA_ID);
            queryBuilder.append(",");

            queryBuilder.append("name");
            queryBuilder.append(",");

            queryBuilder.append("description");
            queryBuilder.append(",");

            queryBuilder.append("latitude");
            queryBuilder.append(",");

            queryBuilder.append("longitude");
            queryBuilder.append(",");

            queryBuilder.append("gallery_browse_url");
            queryBuilder.append(",");

            queryBuilder.append("gallery_browse_height");
            queryBuilder.append(",");

            queryBuilder.append("gallery_browse_width");

            queryBuilder.append(" FROM ");

            // A left outer join keeps items with no media object, with media_id null for them.
            queryBuilder.append("COLLECTION_ITEM_TABLE" + " LEFT OUTER JOIN " +
                    "COLLECTION_MEDIA_OBJECT_TABLE" + " ON " +
                    "COLLECTION_ITEM_TABLE._id" + " = " +
                    "COLLECTION_MEDIA_OBJECT_TABLE.collection_item");

            // Category join only when a category is set; the WHERE filter on its category column
            // then drops items with no matching row.
            if(mCategory != -1)
            {
                queryBuilder.append(" LEFT OUTER JOIN ");
                queryBuilder.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE");
                queryBuilder.append(" ON ");
                queryBuilder.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.collection_item");
                queryBuilder.append(" = ");
                queryBuilder.append("COLLECTION_ITEM_TABLE._id");
            }

            queryBuilder.append(" WHERE ");

            if(mCategory != -1)
            {
                queryBuilder.append("COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.category");
                queryBuilder.append(" = ");
                // Int values are written straight into the SQL; only the search text goes in as
                // bound arguments.
                queryBuilder.append(mCategory);
                queryBuilder.append(" AND ");
            }

            queryBuilder.append("collection");
            queryBuilder.append(" = ");
            queryBuilder.append(mCollectionId);

            // Search text "cat" becomes "%cat%" for both placeholders, matching items whose name
            // or description contains it; any % or _ in the text also act as LIKE wildcards.
            if(!TextUtils.isEmpty(mSearchText))
            {
                queryBuilder.append(" AND ");

                queryBuilder.append(" ( ");

                queryBuilder.append("name");
                queryBuilder.append(" LIKE ");
                queryBuilder.append(" ? ");
                queryBuilder.append(" OR ");
                queryBuilder.append("description");
                queryBuilder.append(" LIKE ");
                queryBuilder.append(" ? ");

                queryBuilder.append(" ) ");

                String likePattern = "%" + mSearchText + "%";
                selectionArgs = new String[] { likePattern, likePattern };
            }

            queryBuilder.append(" ORDER BY ");

            queryBuilder.append(MEDIA_ID);
            queryBuilder.append(" DESC ");
            queryBuilder.append(" ) ");

            // Groups the inner rows by item _id, giving one row per item even when it has several
            // media objects.
            queryBuilder.append(" GROUP BY ");
            queryBuilder.append("_id");
            queryBuilder.append("  ");

            queryBuilder.append(" ORDER BY ");
            queryBuilder.append("name");


            String query = queryBuilder.toString();
            // selectionArgs stays null when there is no search text, matching a query with no
            // placeholders.
            Cursor cursor = SQLiteInstrumentation.rawQuery(db, query, selectionArgs);
            return cursor;
        }

    }
}
