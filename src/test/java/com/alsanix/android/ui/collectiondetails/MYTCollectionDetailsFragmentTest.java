/*
 * Robolectric tests of a collection item's detail screens over collection 11, "Maritime Objects".
 * Before each test the config and collections are loaded and a bare Activity is built as mHome,
 * used only to build launch intents. openBell opens the details of item 1101 and waits for its two
 * images. The tests then check its fields and the intents its buttons start, the full-screen
 * gallery, and a tablet pager that pages between items. page reads the current pager page's name
 * and is shared with the grid test.
 */
package com.alsanix.android.ui.collectiondetails;

import static com.alsanix.android.TestSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.ServiceRunner;
import com.alsanix.android.TestSetup;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.MYTCollectionDetailsActivity;
import com.alsanix.android.ui.MYTCollectionDetailsPagerActivity;
import com.alsanix.android.ui.MYTImageGalleryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An item of the packaged collection "Maritime Objects" in detail: its fields and actions on a
 * phone, its images full screen, and paging between items on a tablet.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTCollectionDetailsFragmentTest {

    private Activity mHome;

    @Before
    public void loadCollections() throws Exception {
        TestSetup.loadConfig();
        ServiceRunner.runStarted(MYTLocalJobUtil.LoadCollectionsIntentService.class);
        // A plain Activity is enough for the static startActivity helpers, which use it only to
        // build intents.
        mHome = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void detailsShowTheItemAndStartItsActions() throws Exception {
        Activity details = openBell();

        assertEquals("The bell of the steamer Wahine Star, cast in 1895.", text(details, R.id.description_textview).trim());
        assertEquals("1 Quay Street, Harbour Town", text(details, R.id.address_textview));
        assertEquals("Ships, Bronze", text(details, R.id.categories_textview));
        // The bell has no phone number, so its phone button is gone.
        assertEquals(View.GONE, details.findViewById(R.id.phone_button).getVisibility());

        details.findViewById(R.id.facebook_button).performClick();
        assertEquals("https://facebook.example/maritime", nextStarted().getDataString());
        details.findViewById(R.id.map_button).performClick();
        // The map intent carries the item's latitude and longitude with six decimals each,
        // latitude first.
        assertTrue(nextStarted().getDataString().contains("-41.286100,174.779000"));
        ((ViewGroup) details.findViewById(R.id.potential_actions_container)).getChildAt(0).performClick();
        assertEquals("https://server.example/objects/1101", nextStarted().getStringExtra("link_extra"));
    }

    @Test
    public void anImageOpensFullScreen() throws Exception {
        Activity details = openBell();
        TwoWayView images = (TwoWayView) details.findViewById(R.id.image_scroller);
        // Clicks the second image (position 1); the gallery must open on that same index, as
        // checked below.
        images.performItemClick(images.getChildAt(1), 1, 0);

        Intent intent = nextStarted();
        assertEquals(MYTImageGalleryActivity.class.getName(), intent.getComponent().getClassName());
        Activity gallery = Robolectric.buildActivity(MYTImageGalleryActivity.class, intent).setup().get();
        // Tests the FLAG_FULLSCREEN bit of the window flags; any other flags may also be set.
        assertTrue((gallery.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(1, ((ViewPager) gallery.findViewById(R.id.photo_viewpager)).getCurrentItem());
    }

    @Config(qualifiers = "xlarge-land")
    @Test
    public void tabletPagerPagesBetweenItems() throws Exception {
        // Opens the pager at item 1102 (Brass Sextant) of collection 11.
        Intent intent = MYTCollectionDetailsPagerActivity.startActivity(mHome, 11, 1102, 1, "", null);
        Activity pagerActivity = Robolectric.buildActivity(MYTCollectionDetailsPagerActivity.class, intent).setup().get();
        ViewPager pager = (ViewPager) pagerActivity.findViewById(R.id.viewPager);
        // page returns null until the current page's fragment has a view, so the poll waits for
        // both the three pages and that view.
        waitFor(() -> pager.getAdapter().getCount() == 3 && page(pager) != null);
        assertEquals("Brass Sextant", page(pager));

        // The right panel moves to the next item. Ship's Bell is the last of the three, so the
        // panel is then hidden but keeps its space (INVISIBLE).
        pagerActivity.findViewById(R.id.right_panel).performClick();
        waitFor(() -> page(pager) != null);
        assertEquals("Ship's Bell", page(pager));
        assertEquals(View.INVISIBLE, pagerActivity.findViewById(R.id.right_panel).getVisibility());
    }

    private Activity openBell() throws Exception {
        // Only the id and name are set; the description, address, categories and images asserted
        // later must come from the loaded collection.
        MYTDbCollectionItem item = new MYTDbCollectionItem();
        item.setId(1101);
        item.setName("Ship's Bell");
        Intent intent = MYTCollectionDetailsActivity.startActivity(mHome, item, "Maritime Objects");
        Activity details = Robolectric.buildActivity(MYTCollectionDetailsActivity.class, intent).setup().get();
        TwoWayView images = (TwoWayView) details.findViewById(R.id.image_scroller);
        // Callers rely on both images being present; anImageOpensFullScreen clicks the second.
        waitFor(() -> images.getCount() == 2);
        return details;
    }

    public static String page(ViewPager pager) {
        // Asks the adapter for the fragment at the current position. The method returns null while
        // that fragment has no view, so callers can poll it with waitFor.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return page.getView() == null ? null : ((TextView) page.getView().findViewById(R.id.name_textview)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
