/*
 * Robolectric tests of the home screen's map. startHome launches MYTHomeActivity with no network
 * and waits until the tour model and the first fragment have loaded. Each test then opens the map
 * from the menu and drains the main looper. The phone test clicks the single cluster marker,
 * checks its info window, opens the tour selection dialog and follows one tour to its overview.
 * The tablet test checks that the map sits in the tab's child fragment manager and that back
 * removes it without finishing the activity.
 */
package com.alsanix.android.ui.home;

import static com.alsanix.android.TestSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.MYTHomeActivity;
import com.alsanix.android.ui.MYTTourOverviewActivity;
import com.alsanix.android.ui.dialog.MYTMapTourSelectionDialogFragment;
import com.alsanix.android.util.MYTMapUtil;
import com.google.android.gms.maps.GoogleMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The home screen's map of the packaged tours, which all start at the harbour.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTHomeMapTest
{
    @Test
    public void theMapHoldsTheToursAndAClusterOffersItsTours() throws Exception
    {
        MYTHomeActivity home = startHome();
        shadowOf(home).clickMenuItem(R.id.menu_map);
        // Fragment transactions are committed asynchronously; without draining the looper,
        // findFragmentById would still see the previous fragment.
        shadowOf(Looper.getMainLooper()).idle();
        final GoogleMap map = ((MYTMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.parent_container)).getMap();
        // Markers are added after the map is ready, so the test polls until the single cluster
        // marker appears.
        waitFor(() -> map.getMarkers().size() == 1);

        map.performMarkerClick(map.getMarkers().get(0));
        ViewGroup window = (ViewGroup) map.getInfoWindowView();
        // Four children are three tour rows plus the "more" row; with 2 more tours that makes the
        // 5 tours the dialog lists below.
        assertEquals(4, window.getChildCount());
        assertEquals(String.format(home.getString(R.string.and_x_more_tours), 2), ((TextView) window.getChildAt(3).findViewById(R.id.more_textview)).getText().toString());

        map.performInfoWindowClick();
        shadowOf(Looper.getMainLooper()).idle();
        MYTMapTourSelectionDialogFragment dialog = (MYTMapTourSelectionDialogFragment) home.getSupportFragmentManager().findFragmentByTag(MYTMapTourSelectionDialogFragment.TAG);
        ListView tours = (ListView) dialog.getView().findViewById(R.id.listview);
        assertEquals(5, tours.getCount());
        int modernWing = 0;
        // The test does not fix the dialog's order, so the row is found by its name.
        while (!"Modern Wing".equals(((MYTMapUtil.MyItem) tours.getItemAtPosition(modernWing)).mName))
        {
            modernWing++;
        }
        // A null view is enough for performItemClick to reach the list's item click listener.
        tours.performItemClick(null, modernWing, 0);
        Intent overview = shadowOf(home).getNextStartedActivity();
        assertEquals(MYTTourOverviewActivity.class.getName(), overview.getComponent().getClassName());
        // The overview must be started for tour version group 206, the Modern Wing tour.
        assertEquals(206, overview.getIntExtra("tour_version_group_id_extra", -1));
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void onATabletTheMapOpensInsideTheTabAndBackClosesIt() throws Exception
    {
        MYTHomeActivity home = startHome();
        shadowOf(home).clickMenuItem(R.id.menu_map);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment tab = home.getSupportFragmentManager().findFragmentById(R.id.parent_container);
        assertTrue(tab.getChildFragmentManager().findFragmentById(R.id.home_container) instanceof MYTMapFragment);

        // On a tablet, back is expected to pop the nested map rather than leave the activity.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tab.getChildFragmentManager().findFragmentById(R.id.home_container) instanceof MYTMapFragment);
        assertFalse(home.isFinishing());
    }

    private static MYTHomeActivity startHome() throws InterruptedException
    {
        Context context = RuntimeEnvironment.getApplication();
        // With every network removed, the home screen has to work from the tours it already holds.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).clearAllNetworks();
        final MYTHomeActivity home = Robolectric.buildActivity(MYTHomeActivity.class).setup().get();
        // Both the model's tours and the container's fragment arrive asynchronously, so both are
        // awaited.
        waitFor(() -> MYTApplication.getApplicationModel().getTours() != null && home.getSupportFragmentManager().findFragmentById(R.id.parent_container) != null);
        return home;
    }
}
