/*
 * Robolectric tests of the items grid for collection 11, "Maritime Objects". Setup loads the
 * config and collections, opens the grid activity and waits for all three items; mActivity and
 * mGrid are shared by both tests. The phone test narrows the grid by search text, clears it with
 * the field's "x", narrows it by the categories dialog, and checks that a tap starts the details
 * screen with the item. The tablet test checks that a tap starts the pager instead and that the
 * categories spinner narrows the grid.
 */
package com.alsanix.android.ui.collectionlist;

import static com.alsanix.android.TestSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.ServiceRunner;
import com.alsanix.android.TestSetup;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.MYTCollectionDetailsActivity;
import com.alsanix.android.ui.MYTCollectionDetailsPagerActivity;
import com.alsanix.android.ui.MYTCollectionItemsGridActivity;
import com.alsanix.android.ui.collectiondetails.MYTCollectionDetailsFragmentTest;
import com.alsanix.android.ui.dialog.MYTCategoriesDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A collection's items grid over the packaged collection "Maritime Objects": the search text and the
 * category narrow it, and a tap opens the item.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTCollectionItemsGridFragmentTest {

    private MYTCollectionItemsGridActivity mActivity;
    private GridView mGrid;

    @Before
    public void loadCollections() throws Exception {
        TestSetup.loadConfig();
        ServiceRunner.runStarted(MYTLocalJobUtil.LoadCollectionsIntentService.class);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        mActivity = Robolectric.buildActivity(MYTCollectionItemsGridActivity.class,
                MYTCollectionItemsGridActivity.startActivity(home, 11, "Maritime Objects")).setup().get();
        mGrid = (GridView) mActivity.findViewById(R.id.gridview);
        // The three items are Anchor, Brass Sextant and Ship's Bell; only Brass Sextant matches
        // "brass".
        waitFor(() -> mGrid.getCount() == 3);
    }

    @Test
    public void searchAndCategoryNarrowTheGridOnAPhone() throws Exception {
        EditText search = (EditText) mActivity.findViewById(R.id.search_textview);
        // The search field's "x" brings every item back, every time: a second reload racing the
        // first one left the grid filtered now and then.
        for (int i = 0; i < 60; i++) {
            // Each round must reach one item and then all three again; a clear that leaves the
            // grid filtered stops the test in the second waitFor.
            search.setText("brass");
            waitFor(() -> mGrid.getCount() == 1);
            // An ACTION_UP at x = width − 1, y = 1 lands at the field's right edge, where the
            // clear "x" is.
            search.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, search.getWidth() - 1, 1, 0));
            waitFor(() -> mGrid.getCount() == 3);
        }
        assertEquals("", search.getText().toString());
        search.setText("brass");
        waitFor(() -> mGrid.getCount() == 1);
        assertEquals("Brass Sextant", name(0));
        search.setText("xyz");
        // No item matches "xyz", so the grid empties.
        waitFor(() -> mGrid.getCount() == 0);
        search.setText("x"); // one letter, too short to filter
        waitFor(() -> mGrid.getCount() == 3);

        mActivity.findViewById(R.id.categories_textview).performClick();
        // Runs pending main-thread work so the categories dialog is attached and its view can be
        // found.
        shadowOf(Looper.getMainLooper()).idle();
        MYTCategoriesDialogFragment dialog = (MYTCategoriesDialogFragment) mActivity.getSupportFragmentManager()
                .findFragmentByTag(MYTCategoriesDialogFragment.TAG);
        ListView categories = (ListView) dialog.getView().findViewById(R.id.listview);
        categories.performItemClick(null, 3, 0); // All categories, Bronze, Navigation, Ships
        // The Ships category holds two items, Anchor and Ship's Bell, listed in that order.
        waitFor(() -> mGrid.getCount() == 2);
        assertEquals("Anchor", name(0));
        assertEquals("Ship's Bell", name(1));

        // Position 1 is Ship's Bell, whose id is 1101.
        mGrid.performItemClick(null, 1, 0);
        Intent details = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MYTCollectionDetailsActivity.class.getName(), details.getComponent().getClassName());
        MYTDbCollectionItem item = details.getParcelableExtra(MYTCollectionDetailsActivity.COLLECTION_ITEM_EXTRA);
        assertEquals(1101, item.getId().intValue());
    }

    @Config(qualifiers = "xlarge-land")
    @Test
    public void spinnerCategoryNarrowsTheGridAndATapOpensThePagerOnATablet() throws Exception {
        ((EditText) mActivity.findViewById(R.id.search_textview)).setText("Br"); // too short to filter
        // "Br" leaves all three items, so position 2 is Ship's Bell; on this tablet layout the tap
        // starts the pager rather than the details screen.
        mGrid.performItemClick(null, 2, 0);
        Activity bell = Robolectric.buildActivity(MYTCollectionDetailsPagerActivity.class, shadowOf(mActivity).getNextStartedActivity()).setup().get();
        ViewPager pages = (ViewPager) bell.findViewById(R.id.viewPager);
        waitFor(() -> MYTCollectionDetailsFragmentTest.page(pages) != null);
        assertEquals("Ship's Bell", MYTCollectionDetailsFragmentTest.page(pages));
        // The pager pages over all three items of the collection, not just the tapped one.
        assertEquals(3, pages.getAdapter().getCount());

        Spinner spinner = (Spinner) mActivity.findViewById(R.id.categories_spinner);
        // The spinner fills in later; it has four rows, in the same order as the dialog's list.
        waitFor(() -> spinner.getCount() == 4);
        // Row 2 is Navigation, which holds only Brass Sextant.
        spinner.setSelection(2); // Navigation
        waitFor(() -> mGrid.getCount() == 1);
        // The spinner's selected id must equal the selected category's own id, not its row
        // position.
        assertEquals(((MYTDbCategory) spinner.getSelectedItem()).getId().longValue(), spinner.getSelectedItemId());

        mGrid.performItemClick(null, 0, 0);
        Intent pager = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MYTCollectionDetailsPagerActivity.class.getName(), pager.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the assertion; 1102 is Brass Sextant, the
        // one item left.
        assertEquals(1102, pager.getIntExtra(MYTCollectionDetailsPagerActivity.COLLECTION_ITEM_ID_EXTRA, -1));
    }

    private String name(int position) {
        // getView with a null convertView builds a fresh row from the adapter's data, so any
        // position can be read, whether or not it is laid out on screen.
        return ((TextView) mGrid.getAdapter().getView(position, null, mGrid).findViewById(R.id.collections_name_textview))
                .getText().toString();
    }
}
