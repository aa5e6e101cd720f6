/*
 * One Robolectric test of the map in the items grid for collection 11, "Maritime Objects". After
 * loading, the anchor's description is set to null in the database, so the filtering runs over an
 * item without one. The map stays hidden until its button is pressed. After that, its markers
 * follow the search text and the category just as the grid does, and an info window click starts
 * the details screen. names reads what the map shows by clicking each marker and reading its info
 * window rows.
 */
package com.alsanix.android.ui.collectionmap;

import static com.alsanix.android.TestSetup.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.ServiceRunner;
import com.alsanix.android.TestSetup;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollectionItem;
import com.alsanix.android.local.MYTLocalJobUtil;
import com.alsanix.android.ui.MYTCollectionDetailsActivity;
import com.alsanix.android.ui.MYTCollectionItemsGridActivity;
import com.alsanix.android.ui.dialog.MYTCategoriesDialogFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The map side of the packaged collection "Maritime Objects", whose three items have places; one
 * has no description.
 */
@RunWith(RobolectricTestRunner.class)
public class MYTCollectionMapTest
{
    @Test
    public void theMapFollowsTheSearchAndCategoryAndAnItemsWindowOpensIt() throws Exception
    {
        TestSetup.loadConfig();
        ServiceRunner.runStarted(MYTLocalJobUtil.LoadCollectionsIntentService.class);
        // Row 1103 is the anchor; with its description null, only the bell can match "steamer"
        // below.
        MYTApplication.getDbHelper().getTable(MYTDbCollectionItem.class)
                .updateRaw("UPDATE COLLECTION_ITEM_TABLE SET description = NULL WHERE _id = ?", "1103"); // the anchor's
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        MYTCollectionItemsGridActivity activity = Robolectric.buildActivity(MYTCollectionItemsGridActivity.class,
                MYTCollectionItemsGridActivity.startActivity(home, 11, "Maritime Objects")).setup().get();
        View mapView = activity.findViewById(R.id.map_fragment);
        // The map view is gone until the show-map button is pressed.
        assertEquals(View.GONE, mapView.getVisibility());
        activity.findViewById(R.id.show_map_button).performClick();
        assertEquals(View.VISIBLE, mapView.getVisibility());
        final GoogleMap map = ((MYTCollectionMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map_fragment)).getMap();
        // Polls until the map shows all three items.
        waitFor(() -> names(map).size() == 3);

        EditText search = (EditText) activity.findViewById(R.id.search_textview);
        search.setText("brass");
        waitFor(() -> names(map).equals(Collections.singletonList("Brass Sextant")));
        // The marker click selects the marker, and the info window click then opens the item
        // behind it.
        map.performMarkerClick(map.getMarkers().get(0));
        map.performInfoWindowClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(MYTCollectionDetailsActivity.class.getName(), details.getComponent().getClassName());
        // 1102 is Brass Sextant, the only item left on the map.
        assertEquals(1102, ((MYTDbCollectionItem) details.getParcelableExtra(MYTCollectionDetailsActivity.COLLECTION_ITEM_EXTRA)).getId().intValue());
        // Clearing the search brings every item back before the category is chosen.
        search.setText("");

        activity.findViewById(R.id.categories_textview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MYTCategoriesDialogFragment dialog = (MYTCategoriesDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(MYTCategoriesDialogFragment.TAG);
        ((ListView) dialog.getView().findViewById(R.id.listview)).performItemClick(null, 3, 0); // All categories, Bronze, Navigation, Ships
        // Position 3 in the dialog is Ships, which leaves Anchor and Ship's Bell.
        waitFor(() -> names(map).equals(Arrays.asList("Anchor", "Ship's Bell")));
        search.setText("steamer"); // only in the bell's description
        waitFor(() -> names(map).equals(Collections.singletonList("Ship's Bell")));
    }

    /** The items on the map, read from each marker's info window (a row per item). */
    private static List<String> names(GoogleMap map)
    {
        List<String> names = new ArrayList<>();
        for (Marker marker : map.getMarkers())
        {
            // Clicking a marker makes its info window the one getInfoWindowView returns.
            map.performMarkerClick(marker);
            ViewGroup window = (ViewGroup) map.getInfoWindowView();
            // One marker's window can hold several rows; each row adds one title.
            for (int i = 0; i < window.getChildCount(); i++)
            {
                names.add(((TextView) window.getChildAt(i).findViewById(R.id.title)).getText().toString());
            }
        }
        // Sorting makes the result independent of marker order, so callers can compare it with a
        // fixed list.
        Collections.sort(names);
        return names;
    }
}
