/*
 * Displays one geofence supplied by the host activity, coloured with the app-wide palette.
 * onAttach keeps the activity as the FragmentListener, and onActivityCreated, which runs after
 * onCreateView has inflated the layout, asks it for the geofence and fills the title, HTML body
 * and location views. Tapping the location opens the geofence's coordinates in maps with its
 * title. A screen view is reported to analytics only when the fragment is first created, not when
 * it is restored.
 */
package com.alsanix.android.ui.geofences;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTGoogleAnalyticsUtil;
import com.alsanix.android.util.MYTMapUtil;

/**
 * Shows an app geofence: its title, its HTML body and its place, which opens in maps.
 */
public class MYTGeoFenceFragment extends Fragment
{
    private FragmentListener mFragmentListener;

    public interface FragmentListener
    {
        MYTGeoFence getGeoFence();
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The cast throws ClassCastException at attach time if the host does not implement
        // FragmentListener, so a wrong host fails at once rather than at first use.
        mFragmentListener = (FragmentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.geofence_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Final so the location click listener can still reach this geofence when it is tapped
        // later.
        final MYTGeoFence geoFence = mFragmentListener.getGeoFence();
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
        View view = getView();
        view.setBackgroundColor(colorPalette.getBackgroundColor());

        TextView titleTextView = (TextView) view.findViewById(R.id.title_textview);
        titleTextView.setText(geoFence.getTitle());
        titleTextView.setTextColor(colorPalette.getTextColor());

        TextView bodyTextView = (TextView) view.findViewById(R.id.body_textview);
        bodyTextView.setTextColor(colorPalette.getTextColor());
        bodyTextView.setLinkTextColor(colorPalette.getLinkColor());
        // Without LinkMovementMethod the links in the HTML body would be coloured but would not
        // respond to taps.
        bodyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // Html.fromHtml turns the body's markup into styled text, which is where the link spans
        // come from.
        bodyTextView.setText(Html.fromHtml(geoFence.getGeofenceBody()));

        TextView locationTextView = (TextView) view.findViewById(R.id.location_textview);
        locationTextView.setTextColor(colorPalette.getLinkColor());
        locationTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MYTMapUtil.openInGoogleMaps(getActivity(), geoFence.getGeofenceLatitude(), geoFence.getGeofenceLongitude(), geoFence.getTitle());
            }
        });

        // savedInstanceState is null only on first creation, so a rotation or restore does not
        // report the same screen again.
        if (savedInstanceState == null)
        {
            // The screen name is GEOFENCE_VIEW filled in with the app id and then the geofence's
            // unique id, in that order.
            MYTGoogleAnalyticsUtil.sendScreen(String.format(MYTGoogleAnalyticsUtil.GEOFENCE_VIEW, getString(R.string.app_id), geoFence.getUniqueId()));
        }
    }
}
