/*
 * Fills the rows of a map selection dialog, for either tours or stops, with a title and either an
 * image loaded through the shared ImageLoader or a plain colour swatch when there is no image URL.
 * The constructor stores the isTours flag in a static field. The static RowWrapper has no link to
 * an adapter instance, so it reads that flag to pick a palette: the general palette for tours, and
 * the tour palette otherwise.
 */
package com.alsanix.android.ui.home;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTMapUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTMapTourSelectionDialogAdapter extends JSACustomArrayAdapter<MYTMapUtil.MyItem, MYTMapTourSelectionDialogAdapter.RowWrapper>
{
    private final ImageLoader mImageLoader = MYTApplication.getImageLoader();
    private final DisplayImageOptions mDefaultOptions = new DisplayImageOptions.Builder().build();
    /**
     * This field is static, so it holds the flag of the most recently constructed adapter of this
     * type. It is false until one is constructed.
     */
    private static boolean mIsTours = false;


    /*************************************************
     * Constructor
     *************************************************/
    public MYTMapTourSelectionDialogAdapter(Context context, List<MYTMapUtil.MyItem> objects, boolean isTours)
    {
        super(RowWrapper.class, context, R.layout.dialog_tour_selection_row, objects);

        // The flag is written after the base constructor returns; wrappers built from then on read
        // this value to choose their palette.
        mIsTours = isTours;
    }


    /*************************************************
     * JSACustomArrayAdapter override methods
     *************************************************/
    @Override
    protected void updateRow(RowWrapper wrapper, MYTMapUtil.MyItem item)
    {
        wrapper.mTitleTextView.setText(item.mName);
        // Clearing both the drawable and the background first means a row bound again shows
        // nothing from its previous item, whichever branch below runs.
        wrapper.mImageView.setImageDrawable(null);
        wrapper.mImageView.setBackgroundColor(Color.TRANSPARENT);

        if (item.mImageURL != null)
        {
            // Remove any old image
            wrapper.mImageView.setImageBitmap(null);

            // Load the image - tour items use the image loader's default configuration, other items the default
            // display options
            if (item.isTourItem())
            {
                // Tour items use the loader's own configured defaults. Other items pass
                // mDefaultOptions, which is a builder with nothing changed.
                mImageLoader.displayImage(item.mImageURL, wrapper.mImageView);
            }
            else
            {
                mImageLoader.displayImage(item.mImageURL, wrapper.mImageView, mDefaultOptions);
            }
        }
        else
        {
            // No image, so show the default image color instead
            int defaultColor = getContext().getResources().getColor(R.color.default_image_color);
            // The colour goes on the background while the drawable stays empty, so the swatch
            // fills the image area.
            wrapper.mImageView.setBackgroundColor(defaultColor);
        }
    }


    /*************************************************
     * Inner Classes
     *************************************************/

    public static class RowWrapper extends JSACustomRowWrapper
    {
        private final ImageView mImageView;
        private final TextView mTitleTextView;

        public RowWrapper(View row)
        {
            super(row);

            mImageView = (ImageView)row.findViewById(R.id.imageview);
            mTitleTextView = (TextView)row.findViewById(R.id.title);

            // Get the correct color palette
            MYTColorPalette colorPalette = mIsTours ? MYTApplication.getApplicationModel().getColorPalette() : MYTApplication.getApplicationModel().getTourColorPalette(false);

            row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            // Rows get 16 dp of padding on the left and right and 8 dp on the top and bottom, each
            // converted to pixels for the device.
            int padding16Dips = JSADimensionUtil.getPixelsForDips(16.0f, MYTApplication.getContext());
            int padding8Dips = JSADimensionUtil.getPixelsForDips(8.0f, MYTApplication.getContext());
            row.setPadding(padding16Dips, padding8Dips, padding16Dips, padding8Dips);

            mTitleTextView.setTextColor(colorPalette.getTextColor());
        }
    }
}
