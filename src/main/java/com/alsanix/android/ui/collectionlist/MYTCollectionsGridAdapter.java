/*
 * Fills a grid of collections from a list of MYTDbCollection, showing each collection's name and,
 * when it has a collection-list url, its image. updateRow clears the image and its foreground
 * overlay before every fill. It then asks the shared image loader to show the url's image with
 * fade-in options and sets a foreground selector. RowWrapper finds and styles the name, frame and
 * image views when a row view is first wrapped, and its getters look a view up again only if its
 * field is still null.
 */
package com.alsanix.android.ui.collectionlist;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCollection;
import com.alsanix.android.ui.widgets.MYTImageViewWithAspectRatio;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTCollectionsGridAdapter extends JSACustomArrayAdapter<MYTDbCollection, MYTCollectionsGridAdapter.RowWrapper> {
    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mFadeInOptions;
    private final MYTColorPalette mColorPalette;

    /**
     * Any list of MYTDbCollection subclasses is accepted, and the base adapter is given the
     * wrapper class and the collections_row layout.
     */
    public MYTCollectionsGridAdapter(Context context, List<? extends MYTDbCollection> tours) {
        super(RowWrapper.class, context, R.layout.collections_row, tours);

        // These are fetched once from MYTApplication and shared by every row this adapter fills.
        mImageLoader = MYTApplication.getImageLoader();
        mFadeInOptions = MYTApplication.getFadeInImageLoaderOptions();
        mColorPalette = MYTApplication.getApplicationModel().getColorPalette();
    }

    @Override
    protected void updateRow(RowWrapper rowWrapper, MYTDbCollection tour) {
        // Name
        rowWrapper.getTourNameTextView().setText(tour.getName());

        // Image
        rowWrapper.getTourImageView().setImageBitmap(null);
        rowWrapper.getTourImageView().setBackgroundColor(Color.TRANSPARENT);
        rowWrapper.getTourFrameLayout().setForeground(null);
        String url = tour.getCollectionListUrl();
        if (url != null) {
            mImageLoader.displayImage(url, rowWrapper.getTourImageView(), mFadeInOptions);
            // The overlay is set only when a load was started, so rows without an image keep the
            // null foreground set above.
            rowWrapper.getTourFrameLayout().setForeground(mColorPalette.getImageViewForegroundSelector());
        }
    }

    public static class RowWrapper extends JSACustomRowWrapper {
        private TextView mTourNameTextView;
        private FrameLayout mTourFrameLayout;
        private MYTImageViewWithAspectRatio mTourImageView;

        public RowWrapper(View row) {
            super(row);

            mTourNameTextView = (TextView) getRow().findViewById(R.id.collections_name_textview);
            mTourFrameLayout = (FrameLayout) getRow().findViewById(R.id.collections_framelayout);
            mTourImageView = (MYTImageViewWithAspectRatio) getRow().findViewById(R.id.collections_imageview);
            // The image view's ratio is set once here, when the row view is first wrapped, not on
            // each fill.
            mTourImageView.setThumbLargeRatio();

            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

            mTourNameTextView.setTextColor(colorPalette.getTextColor());

            row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            int value = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
            // One value, from getPixelsForDips for 16, pads all four sides of the row.
            row.setPadding(value, value, value, value);
        }

        // TourNameTextView
        public TextView getTourNameTextView() {
            // The constructor has already done this lookup, so it runs again only if that first
            // findViewById returned null.
            if (mTourNameTextView == null) {
                mTourNameTextView = (TextView) getRow().findViewById(R.id.collections_name_textview);
            }

            return mTourNameTextView;
        }

        // TourImageView
        public ImageView getTourImageView() {
            if (mTourImageView == null) {
                mTourImageView = (MYTImageViewWithAspectRatio) getRow().findViewById(R.id.collections_imageview);
            }

            return mTourImageView;
        }

        // TourFrameLayout
        public FrameLayout getTourFrameLayout() {
            if (mTourFrameLayout == null) {
                mTourFrameLayout = (FrameLayout) getRow().findViewById(R.id.collections_framelayout);
            }

            return mTourFrameLayout;
        }
    }
}
