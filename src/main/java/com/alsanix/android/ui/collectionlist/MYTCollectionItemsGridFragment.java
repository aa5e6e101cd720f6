/*
 * Shows one collection's items in a grid backed by a cursor from a loader. onActivityCreated binds
 * an adapter with no cursor, wires the tap handler and starts the loader. Each loader is built in
 * onCreateLoader from the host's current collection id, category and search text, so a filter
 * change only takes effect through reload, which restarts the loader. Finished cursors are swapped
 * into the adapter. getCollectionItemIndex searches that same cursor to turn an item id back into
 * a grid position.
 */
package com.alsanix.android.ui.collectionlist;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.util.MYTColorPalette;

import java.util.ArrayList;

/**
 * Grid of a collection's items, read through a cursor ordered by name like the tablet details
 * pager's, and narrowed by the host's search text and category. A tap hands the item and its grid
 * position to the host.
 */
public class MYTCollectionItemsGridFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Id of the only loader this fragment uses, so initLoader and restartLoader always address the
     * same loader.
     */
    private static final int ITEMS_LOADER = 0;

    /**
     * Callbacks the host activity implements.
     */
    public interface FragmentListener {
        int getCollectionId();

        void viewCollectionItem(MYTDbCollectionItem collectionItem, int position);

        @Nullable
        MYTDbCategory getFilteredCategory();

        @Nullable
        String getSearchQuery();
    }

    /**
     * Cast from the activity in onActivityCreated; onCreateLoader and the tap handler call it, so
     * a host that does not implement the interface fails at that cast.
     */
    private FragmentListener mFragmentListener;
    private GridView mGridView;
    private MYTCollectionItemsGridAdapter mAdapter;
    /**
     * Becomes true only after the adapter, tap handler and loader are set up; updateView and
     * reload check it so that calls arriving before onActivityCreated neither touch unset views
     * nor start the loader early.
     */
    private boolean mViewsInitialised;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.collection_items_grid_fragment, container, false);
        mGridView = (GridView) view.findViewById(R.id.gridview);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mFragmentListener = (FragmentListener) getActivity();

        // Starts with no cursor, so the grid stays empty until onLoadFinished supplies the first
        // result.
        mAdapter = new MYTCollectionItemsGridAdapter(getActivity(), null);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is built on this cursor, so grid position and cursor row match;
                // moving it here shifts the same cursor that getCollectionItemIndex walks.
                Cursor cursor = mAdapter.getCursor();
                cursor.moveToPosition(position);
                // Only id and name are filled in; the host gets this partial item together with
                // its position.
                MYTDbCollectionItem collectionItem = new MYTDbCollectionItem();
                collectionItem.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                collectionItem.setName(cursor.getString(cursor.getColumnIndex("name")));
                mFragmentListener.viewCollectionItem(collectionItem, position);
            }
        });
        mViewsInitialised = true;

        // ItemsLoader does not override onStartLoading, and AsyncTaskLoader's default does not
        // begin a load, so forceLoad is what starts the query.
        getLoaderManager().initLoader(ITEMS_LOADER, null, this).forceLoad();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, after onActivityCreated on the first one, so a palette that changed
        // while the fragment was stopped is applied again.
        updateView();
    }

    private void updateView() {
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        // The palette may be null, and the grid only exists once views are initialised; if either
        // is missing the background is left unchanged.
        if (colorPalette != null && mViewsInitialised) {
            mGridView.setBackgroundColor(colorPalette.getBackgroundColor());
        }
    }

    /**
     * @return the grid position of the item with the given id, or -1 when the grid doesn't hold it.
     */
    public int getCollectionItemIndex(int collectionItemId) {
        // Returns -1 when the adapter does not exist yet (before onActivityCreated) or holds no
        // cursor (before the first load).
        Cursor cursor = mAdapter == null ? null : mAdapter.getCursor();
        if (cursor != null) {
            // moveToPosition returns false once past the last row, and that ends the loop; with 3
            // rows it checks positions 0, 1 and 2 and stops at 3. The cursor is left on the last
            // row it tried.
            for (int i = 0; cursor.moveToPosition(i); i++) {
                if (cursor.getInt(cursor.getColumnIndex("_id")) == collectionItemId) return i;
            }
        }
        return -1;
    }

    public void onCategoryChanged() {
        reload();
    }

    public void onSearchChanged() {
        reload();
    }

    /**
     * The host may change its filters before this fragment has started its loader; the first load
     * then already reads them.
     */
    private void reload() {
        // restartLoader drops the old loader and calls onCreateLoader again, which is where the
        // host's new filters are read; forceLoad is again what starts the query.
        if (mViewsInitialised) getLoaderManager().restartLoader(ITEMS_LOADER, null, this).forceLoad();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null category becomes -1, which ItemsLoader treats as no category filter.
        MYTDbCategory category = mFragmentListener.getFilteredCategory();
        return new ItemsLoader(getActivity(), mFragmentListener.getCollectionId(), mFragmentListener.getSearchQuery(),
                category == null ? -1 : category.getId());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // CursorAdapter.changeCursor closes the cursor it replaces, so each new result frees the
        // previous one.
        mAdapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches and closes the adapter's cursor, because the loader is discarding its data.
        mAdapter.changeCursor(null);
    }

    /**
     * One row per item of the collection (id, name and list image), ordered by name; category -1
     * (none or "all categories") and an empty search text narrow nothing.
     */
    public static class ItemsLoader extends AsyncTaskLoader<Cursor> {
        /**
         * Filters are fixed when the loader is created; any change needs a new loader, which
         * reload provides through restartLoader.
         */
        private final int mCollectionId;
        private final String mSearchText;
        private final int mCategory;

        public ItemsLoader(Context context, int collectionId, String searchText, int category) {
            super(context);
            mCollectionId = collectionId;
            mSearchText = searchText;
            mCategory = category;
        }

        @Override
        public Cursor loadInBackground() {
            // Holds the values for the ? placeholders, in the order they appear in the SQL.
            ArrayList<String> args = new ArrayList<>();
            // The inner select joins every item to its media objects: an item with two media gives
            // two rows, and an item with none gives one row with a null media_id.
            StringBuilder query = new StringBuilder("SELECT * FROM ( SELECT COLLECTION_ITEM_TABLE._id,"
                    + " COLLECTION_MEDIA_OBJECT_TABLE._id AS media_id, name, collection_list_url"
                    + " FROM COLLECTION_ITEM_TABLE LEFT OUTER JOIN COLLECTION_MEDIA_OBJECT_TABLE"
                    + " ON COLLECTION_ITEM_TABLE._id = COLLECTION_MEDIA_OBJECT_TABLE.collection_item");
            // The category join is added only when a category is chosen, so an unfiltered query
            // does not repeat items once per category.
            if (mCategory != -1) {
                query.append(" LEFT OUTER JOIN COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE"
                        + " ON COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.collection_item = COLLECTION_ITEM_TABLE._id");
            }
            // The first bound argument is always the collection id.
            query.append(" WHERE collection = ?");
            args.add(String.valueOf(mCollectionId));
            if (mCategory != -1) {
                query.append(" AND COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE.category = ?");
                args.add(String.valueOf(mCategory));
            }
            // TextUtils.isEmpty is true for both null and "", so either case adds no search
            // clause.
            if (!TextUtils.isEmpty(mSearchText)) {
                query.append(" AND ( name LIKE ? OR description LIKE ? )");
                // Wrapping the text in % matches it anywhere in the name or description; for
                // example "oak" matches "Red oak table". Any % or _ inside the search text also
                // acts as a wildcard.
                args.add("%" + mSearchText + "%");
                args.add("%" + mSearchText + "%");
            }
            // The inner query sorts rows by descending media id. GROUP BY _id then reduces them to
            // one row per item, and the outer ORDER BY name sets the grid order.
            query.append(" ORDER BY media_id DESC ) GROUP BY _id ORDER BY name");

            // The number of arguments follows the number of placeholders. For example, collection
            // 12, category 5 and search "oak" give ["12", "5", "%oak%", "%oak%"].
            Cursor cursor = MYTApplication.getDbHelper().getReadableDatabase()
                    .rawQuery(query.toString(), args.toArray(new String[args.size()]));
            // Fills the cursor window here, off the main thread.
            cursor.getCount();
            return cursor;
        }
    }
}
