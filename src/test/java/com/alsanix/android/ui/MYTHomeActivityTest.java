/*
 * Robolectric tests of the home screen's first start. Each test begins with every network removed.
 * startHome builds the activity, and waitFor keeps idling the main looper and running started
 * collection-loading services until the action bar has three tabs. shown and list find the views
 * of whichever fragment holds the selected tab's content, and tourNames turns adapters and model
 * lists into name lists so they can be compared in order. Tests select tabs, click items, and
 * check either the list now shown or the intent of the next started activity; waitFor is also
 * imported statically by the other screen tests.
 */
package com.alsanix.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.ServiceRunner;
import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTAppPage;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.server.standin.MYTStandInServer;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * The launcher's first start from the packaged content: its tabs and what each tab opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTHomeActivityTest
{
    @Before
    public void setUp()
    {
        // Offline, so the first load copies the packaged content.
        Context context = RuntimeEnvironment.getApplication();
        // Clearing every network on the shadow ConnectivityManager runs before each test, so a
        // test that wants server content must start MYTStandInServer itself, as the tablet test
        // does.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
    }

    /** Launches the home screen and lets the first load, with the services it starts, finish. */
    static MYTHomeActivity startHome() throws InterruptedException
    {
        // setup() drives the activity through create, start, postCreate, resume and visible;
        // loaded then waits for the content to arrive.
        return loaded(Robolectric.buildActivity(MYTHomeActivity.class).setup().get());
    }

    private static MYTHomeActivity loaded(final MYTHomeActivity activity) throws InterruptedException
    {
        // The first load is treated as finished once the action bar holds its three tabs; waitFor
        // fails the test if they never appear.
        waitFor(() -> activity.getSupportActionBar().getTabCount() == 3);
        return activity;
    }

    /**
     * Shared by the other screen tests, this polls any condition, including ones that depend on
     * work the app hands to services.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // The condition is checked before each round, so nothing sleeps if it already holds;
        // otherwise there are at most 3000 rounds of a 10 ms sleep, roughly 30 seconds plus the
        // work done. Each round idles the main looper so posted callbacks run, then has
        // ServiceRunner run any started LoadCollectionsIntentService, which would otherwise sit
        // queued.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            ServiceRunner.runStarted(MYTLocalJobUtil.LoadCollectionsIntentService.class);
        }
        // A timeout ends in a failed assertion here instead of letting the test go on with a
        // condition that never held.
        assertTrue(condition.getAsBoolean());
    }

    /** The fragment showing the selected tab's content (on a tablet, inside the tab's home fragment). */
    private static View shown(MYTHomeActivity activity)
    {
        // Idling first applies the fragment transactions queued by a tab select or item click
        // before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.parent_container);
        Fragment child = fragment.getChildFragmentManager().findFragmentById(R.id.home_container);
        // On a tablet the content sits in a child of the parent fragment under home_container; on
        // a phone there is no such child, so the parent fragment's own view is used.
        return (child != null ? child : fragment).getView();
    }

    private static ListView list(MYTHomeActivity activity)
    {
        return (ListView) shown(activity).findViewById(R.id.listview);
    }

    private static List<String> tourNames(AdapterView<?> view)
    {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < view.getCount(); i++)
        {
            // Every item is cast to MYTTour, so this only suits adapters that hold tours.
            names.add(((MYTTour) view.getItemAtPosition(i)).mName);
        }
        return names;
    }

    /**
     * This overload turns the model's list into names, so both sides of an assertion compare plain
     * strings in the same order.
     */
    private static List<String> tourNames(List<MYTTour> tours)
    {
        List<String> names = new ArrayList<>();
        for (MYTTour tour : tours)
        {
            names.add(tour.mName);
        }
        return names;
    }

    private static int firstGroup(AdapterView<?> view)
    {
        int position = 0;
        // There is no end bound: the walk relies on the packaged tours holding at least one group.
        while (!((MYTTour) view.getItemAtPosition(position)).isGroup())
        {
            position++;
        }
        return position;
    }

    private static void assertTabsShowPackagedContent(MYTHomeActivity activity) throws InterruptedException
    {
        ActionBar actionBar = activity.getSupportActionBar();
        // Tabs are expected in a fixed order: tours, collections, then information.
        assertEquals(activity.getString(R.string.tours), actionBar.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.collections), actionBar.getTabAt(1).getText());
        assertEquals(activity.getString(R.string.information), actionBar.getTabAt(2).getText());

        List<String> tours = tourNames(MYTApplication.getApplicationModel().getTours());
        // With more than one tour, the comparison below also checks their order, not only a single
        // name.
        assertTrue(tours.size() > 1);
        assertEquals(tours, tourNames(list(activity)));

        actionBar.getTabAt(1).select();
        final GridView collections = (GridView) shown(activity).findViewById(R.id.collections_gridview);
        // Collections arrive asynchronously, so the count is polled until the grid holds exactly
        // the two packaged ones.
        waitFor(() -> collections.getCount() == 2);

        actionBar.getTabAt(2).select();
        // Information pages are fetched in the preferred info-page language, the same one the tab
        // is expected to show.
        List<MYTAppPage> pages = MYTApplication.getApplicationModel().getAppPages(MYTUtil.getPreferredInfoPageLanguage());
        ListView pagesView = list(activity);
        assertEquals(pages.size(), pagesView.getCount());
        // Each row item of the pages list is the page's title string itself, not the page object.
        assertEquals(pages.get(0).mTitle, pagesView.getItemAtPosition(0));
    }

    @Test
    public void phoneStartShowsThreeTabsWithPackagedContent() throws InterruptedException
    {
        // Checked before the main looper runs, which a quick start's load may already have ended.
        ActivityController<MYTHomeActivity> controller = Robolectric.buildActivity(MYTHomeActivity.class).create();
        // The loading image is looked up on the created but not yet started activity.
        final ImageView loading = (ImageView) controller.get().findViewById(R.id.loading_imageview);
        assertEquals(View.VISIBLE, loading.getVisibility());
        MYTHomeActivity activity = controller.start().postCreate(null).resume().visible().get();
        // The image is expected to hide once loading ends, while still keeping its drawable.
        waitFor(() -> loading.getVisibility() == View.GONE);
        assertTrue(loading.getDrawable() != null);
        // loaded also waits for the three tabs before the shared tab checks run.
        assertTabsShowPackagedContent(loaded(activity));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletStartShowsToursGridBesideListAndAGroupOpensBeside() throws Exception
    {
        // Online: the update brings the server's header, a 160x90 image, in place of the packaged 128x32 banner.
        MYTStandInServer server = TestSetup.startServer(new MYTStandInServer());
        final MYTHomeActivity activity = startHome();
        final ImageView header = (ImageView) activity.findViewById(R.id.header_imageview);
        // The height-to-width test tells the two headers apart: 90 * 2 = 180 > 160 for the server
        // image, while 32 * 2 = 64 < 128 for the packaged banner, so this waits until the update
        // has replaced it.
        waitFor(() -> header.getDrawable() != null && header.getDrawable().getIntrinsicHeight() * 2 > header.getDrawable().getIntrinsicWidth());
        shadowOf(Looper.getMainLooper()).idle();
        // The server is stopped only after the looper has settled, so the tab checks below run
        // against content that has already loaded.
        TestSetup.stopServer(server);
        GridView grid = (GridView) activity.findViewById(R.id.tour_gridview);
        // On the xlarge-land layout, the tours grid takes at least half of the content area's
        // height.
        assertTrue(grid.getHeight() * 2 >= activity.findViewById(android.R.id.content).getHeight());
        assertEquals(tourNames(MYTApplication.getApplicationModel().getTours()), tourNames(grid));

        int position = firstGroup(grid);
        MYTTour group = (MYTTour) grid.getItemAtPosition(position);
        // Clicking a group in the grid fills the list beside it with that group's tours.
        grid.performItemClick(null, position, 0);
        assertEquals(tourNames(group.getTours()), tourNames(list(activity)));
        activity.onBackPressed();
        // Back leaves the group, so the list beside the grid shows the same top-level tours as the
        // grid again.
        assertEquals(tourNames(grid), tourNames(list(activity)));

        assertTabsShowPackagedContent(activity);
    }

    @Test
    public void groupOpensItsToursAndBackReturns() throws InterruptedException
    {
        MYTHomeActivity activity = startHome();
        ListView tours = list(activity);
        int position = firstGroup(tours);
        MYTTour group = (MYTTour) tours.getItemAtPosition(position);
        // The item click on the tours list opens the group in place of the top-level list.
        tours.performItemClick(null, position, 0);

        List<String> groupTours = tourNames(group.getTours());
        // More than one tour in the group keeps the list comparison from passing on a single
        // matching row.
        assertTrue(groupTours.size() > 1);
        assertEquals(groupTours, tourNames(list(activity)));

        MYTTour tour = (MYTTour) list(activity).getItemAtPosition(0);
        // A plain tour, unlike a group, starts MYTTourOverviewActivity instead of changing the
        // list.
        list(activity).performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MYTTourOverviewActivity.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison, unless the tour's id were
        // itself -1.
        assertEquals(tour.mVersionGroupID, intent.getIntExtra("tour_version_group_id_extra", -1));

        // Leaving the tab closes the group; the tours tab then shows the top level again.
        activity.getSupportActionBar().getTabAt(1).select();
        activity.getSupportActionBar().getTabAt(0).select();
        // The comparison is against the ListView reference taken before the group was opened.
        assertEquals(tourNames(tours), tourNames(list(activity)));
    }

    @Test
    public void newAppColoursRecolourTheOpenActionBar() throws InterruptedException
    {
        MYTHomeActivity activity = startHome();
        // The action bar container has a framework id, so it is looked up by name in the system
        // resources.
        View barContainer = activity.findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        MYTColorPalette loaded = MYTApplication.getApplicationModel().getColorPalette();
        // barColour reads the container's private mBackground by reflection, since the view
        // exposes no colour getter.
        assertEquals(loaded.getTitleBarColor(), barColour(barContainer));

        MYTColorPalette palette = new MYTColorPalette();
        MYTApplication.getApplicationModel().setColorPalette(palette);
        // Idling lets the palette change reach the open activity and recolour the bar.
        shadowOf(Looper.getMainLooper()).idle();
        // This makes sure the default palette differs from the loaded one, so the final assertion
        // shows an actual change.
        assertTrue(palette.getTitleBarColor() != loaded.getTitleBarColor());
        assertEquals(palette.getTitleBarColor(), barColour(barContainer));
    }

    @Test
    public void appColoursWrittenWithAnAlphaColourTheTabs() throws InterruptedException
    {
        MYTHomeActivity activity = startHome();
        MYTAppData colours = new MYTAppData();
        colours.mTitleBarColor = "#FF2E7D32";
        colours.mTextColor = "#FF102030";

        MYTApplication.getApplicationModel().setColorPalette(new MYTColorPalette(colours));
        shadowOf(Looper.getMainLooper()).idle();
        View barContainer = activity.findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        // The tabs row's stacked background is expected to keep the title bar's RGB of 2E7D32 but
        // with an alpha of CC instead of the FF it was written with.
        assertEquals(0xCC2E7D32, ((ColorDrawable) ReflectionHelpers.getField(barContainer, "mStackedBackground")).getColor());
    }

    private static int barColour(View barContainer)
    {
        return ((ColorDrawable) ReflectionHelpers.getField(barContainer, "mBackground")).getColor();
    }

    @Test
    public void collectionOpensItsItemsScreen() throws InterruptedException
    {
        MYTHomeActivity activity = startHome();
        activity.getSupportActionBar().getTabAt(1).select();
        final GridView grid = (GridView) shown(activity).findViewById(R.id.collections_gridview);
        // Collections load asynchronously, so the grid is polled until it has at least one item to
        // click.
        waitFor(() -> grid.getCount() > 0);
        MYTDbCollection collection = (MYTDbCollection) grid.getItemAtPosition(0);
        grid.performItemClick(null, 0, 0);

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MYTCollectionItemsGridActivity.class.getName(), intent.getComponent().getClassName());
        // The collection id is cast to int because the intent extra is read as an int.
        assertEquals((int) collection.getId(), intent.getIntExtra("COLLECTION_ID_EXTRA", -1));
        assertEquals(collection.getName(), intent.getStringExtra("COLLECTION_NAME_EXTRA"));
    }

    @Test
    public void informationPageOpensWithItsChildPage() throws InterruptedException
    {
        MYTHomeActivity activity = startHome();
        activity.getSupportActionBar().getTabAt(2).select();
        ListView pages = list(activity);
        int position = 0;
        List<MYTAppPage> appPages = MYTApplication.getApplicationModel().getAppPages(MYTUtil.getPreferredInfoPageLanguage());
        // The walk has no bound: it relies on at least one packaged information page having child
        // pages.
        while (appPages.get(position).getChildPages().isEmpty())
        {
            position++;
        }
        MYTAppPage page = appPages.get(position);
        pages.performItemClick(null, position, 0);

        ListView pageView = list(activity);
        // Row 0 is a header view built by the adapter, holding the page's own title and body, so
        // it is inflated directly.
        View header = pageView.getAdapter().getView(0, null, pageView);
        assertEquals(page.mTitle, ((TextView) header.findViewById(R.id.title_textview)).getText().toString());
        assertTrue(((TextView) header.findViewById(R.id.body_textview)).getText().length() > 0);
        assertEquals("Opening Hours", pageView.getItemAtPosition(1)); // by position, though it arrives second
        // Child pages follow the header from position 1 onward.
        assertEquals("Getting Here", pageView.getItemAtPosition(2));
    }
}
