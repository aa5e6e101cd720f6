/*
 * Fills the rows of the dialog that lets the user pick one item out of a map cluster. It builds on
 * JSACustomArrayAdapter with a RowWrapper holding each row's image and title views. The RowWrapper
 * constructor styles a row once, with palette colours, background selector and padding. updateRow
 * then puts a MyClusterItem's name and image, or a placeholder colour, into the row.
 */
package com.alsanix.android.ui.collectionmap;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * Rows of the collection item selection dialog: the item's image, or a plain colour block when
 * it has none, and its name.
 */
public class MYTMapCollectionItemSelectionDialogAdapter extends JSACustomArrayAdapter<MYTCollectionMapFragment.MyClusterItem, MYTMapCollectionItemSelectionDialogAdapter.RowWrapper>
{
    /**
     * The application-wide image loader, used to load item images into rows.
     */
    private final ImageLoader mImageLoader = MYTApplication.getImageLoader();

    public MYTMapCollectionItemSelectionDialogAdapter(Context context, ArrayList<MYTCollectionMapFragment.MyClusterItem> objects)
    {
        // Rows use the dialog_tour_selection_row layout, and RowWrapper.class is passed so the
        // base adapter can create the wrappers.
        super(RowWrapper.class, context, R.layout.dialog_tour_selection_row, objects);
    }

    @Override
    protected void updateRow(RowWrapper wrapper, MYTCollectionMapFragment.MyClusterItem item)
    {
        wrapper.mTitleTextView.setText(item.mName);
        // Image and background are cleared first, so nothing a row showed before carries over to
        // this item.
        wrapper.mImageView.setImageDrawable(null);
        wrapper.mImageView.setBackgroundColor(Color.TRANSPARENT);
        if (item.mImageUrl != null)
        {
            // Universal Image Loader loads the URL into the view asynchronously; the background
            // stays transparent behind it.
            mImageLoader.displayImage(item.mImageUrl, wrapper.mImageView);
        }
        else
        {
            // Items with no image URL show a block in R.color.default_image_color instead.
            wrapper.mImageView.setBackgroundColor(getContext().getResources().getColor(R.color.default_image_color));
        }
    }

    public static class RowWrapper extends JSACustomRowWrapper
    {
        private final ImageView mImageView;
        private final TextView mTitleTextView;

        public RowWrapper(View row)
        {
            super(row);
            mImageView = (ImageView) row.findViewById(R.id.imageview);
            mTitleTextView = (TextView) row.findViewById(R.id.title);

            // Assumes the application model already has a palette; its selector and text colour
            // are applied once per wrapper.
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            int padding16Dips = JSADimensionUtil.getPixelsForDips(16.0f, MYTApplication.getContext());
            int padding8Dips = JSADimensionUtil.getPixelsForDips(8.0f, MYTApplication.getContext());
            // Padding of 16 dips left and right and 8 dips top and bottom, converted to pixels.
            row.setPadding(padding16Dips, padding8Dips, padding16Dips, padding8Dips);
            mTitleTextView.setTextColor(colorPalette.getTextColor());
        }
    }
}
