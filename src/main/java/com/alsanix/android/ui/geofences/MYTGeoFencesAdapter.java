/*
 * Shows geofences as list rows, each holding the geofence's title and a right arrow icon, coloured
 * from the application's colour palette. The constructor hands the base adapter the row layout,
 * the wrapper class and the list. The wrapper constructor does all of the styling. Only the title
 * changes each time a row is bound.
 */
package com.alsanix.android.ui.geofences;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTGeoFencesAdapter extends JSACustomArrayAdapter<MYTGeoFence, MYTGeoFencesAdapter.SectionWrapper>
{
    /*************************************************
     * Constructor
     *************************************************/
    public MYTGeoFencesAdapter(Context context, List<MYTGeoFence> appPages)
    {
        // The wrapper class is passed in along with the layout so that each row's view references
        // are held in a SectionWrapper.
        super(SectionWrapper.class, context, R.layout.geofence_row, appPages);
    }

    /*************************************************
    * JSACustomArrayAdapter override methods
    *************************************************/
    @Override
    protected void updateRow(SectionWrapper wrapper, MYTGeoFence page)
    {
        // Colours, padding and the arrow icon were set when the wrapper was built and are not
        // touched here, so binding a row only rewrites its title.
        wrapper.mTextView.setText(page.getTitle());
    }


    /*************************************************
     * Inner Classes
     *************************************************/

    public static class SectionWrapper extends JSACustomRowWrapper
    {
        private final TextView mTextView;
        private final ImageView mRightImageView;

        public SectionWrapper(View row)
        {
            super(row);

            mTextView = (TextView)row.findViewById(R.id.title_textview);
            mRightImageView = (ImageView)row.findViewById(R.id.right_imageview);

            // The palette is read once per wrapper, so a row keeps the colours it was built with
            // for as long as the wrapper lives.
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            mTextView.setTextColor(colorPalette.getTextColor());
            row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            // The same 16 dp value is converted to pixels for the device and used on all four
            // sides of the row.
            int padding = JSADimensionUtil.getPixelsForDips(16.0f, MYTApplication.getContext());
            row.setPadding(padding, padding, padding, padding);

            mRightImageView.setImageDrawable(colorPalette.getRightArrowIcon());
        }
    }
}
