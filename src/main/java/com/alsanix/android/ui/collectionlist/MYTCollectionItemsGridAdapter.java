/*
 * Fills a grid of collections from a Cursor, reading the "name" and "collection_list_url" columns
 * for each row. updateRow sets the name and clears the image and its overlay. When a url is
 * present, it hands the image view to the shared image loader with fade-in options and adds a
 * foreground selector. RowWrapper finds and styles the views when a row view is first wrapped, and
 * its getters look a view up again only if its field is still null.
 */
package com.alsanix.android.ui.collectionlist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.ui.widgets.MYTImageViewWithAspectRatio;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomCursorAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTCollectionItemsGridAdapter extends JSACustomCursorAdapter<MYTCollectionItemsGridAdapter.RowWrapper> {
    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mFadeInOptions;
    private final MYTColorPalette mColorPalette;

    public MYTCollectionItemsGridAdapter(Context context, Cursor cursor) {
        super(RowWrapper.class, context, cursor, R.layout.collections_row);

        // The image loader, fade-in options and palette are fetched once here and shared by every
        // row this adapter fills.
        mImageLoader = MYTApplication.getImageLoader();
        mFadeInOptions = MYTApplication.getFadeInImageLoaderOptions();
        mColorPalette = MYTApplication.getApplicationModel().getColorPalette();
    }

    @Override
    protected void updateRow(RowWrapper rowWrapper, Cursor cursor) {
        // The cursor must include a "name" column and a "collection_list_url" column.
        // getColumnIndex gives -1 for a missing column, which getString cannot read.
        String name = cursor.getString(cursor.getColumnIndex("name"));
        rowWrapper.getNameTextView().setText(name);

        // Image
        rowWrapper.getImageView().setImageBitmap(null);
        rowWrapper.getImageView().setBackgroundColor(Color.TRANSPARENT);
        rowWrapper.getFrameLayout().setForeground(null);
        String url = cursor.getString(cursor.getColumnIndex("collection_list_url"));
        if (url != null) {
            mImageLoader.displayImage(url, rowWrapper.getImageView(), mFadeInOptions);
            // Only rows that get an image also get the foreground selector. Rows without a url
            // keep the null set above.
            rowWrapper.getFrameLayout().setForeground(mColorPalette.getImageViewForegroundSelector());
        }
    }

    public static class RowWrapper extends JSACustomRowWrapper {
        private TextView mNameTextView;
        private FrameLayout mFrameLayout;
        private MYTImageViewWithAspectRatio mImageView;

        public RowWrapper(View row) {
            super(row);

            mNameTextView = (TextView) getRow().findViewById(R.id.collections_name_textview);
            mFrameLayout = (FrameLayout) getRow().findViewById(R.id.collections_framelayout);
            mImageView = (MYTImageViewWithAspectRatio) getRow().findViewById(R.id.collections_imageview);
            mImageView.setThumbLargeRatio();

            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();

            mNameTextView.setTextColor(colorPalette.getTextColor());

            // Padding is the value getPixelsForDips returns for 16, used on all four sides.
            row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            int value = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
            row.setPadding(value, value, value, value);
        }

        // Name
        public TextView getNameTextView() {
            // The constructor has already looked this view up, so a second lookup happens only if
            // that first findViewById returned null.
            if (mNameTextView == null) {
                mNameTextView = (TextView) getRow().findViewById(R.id.collections_name_textview);
            }

            return mNameTextView;
        }

        // Image
        public ImageView getImageView() {
            if (mImageView == null) {
                mImageView = (MYTImageViewWithAspectRatio) getRow().findViewById(R.id.collections_imageview);
            }

            return mImageView;
        }

        // FrameLayout
        public FrameLayout getFrameLayout() {
            if (mFrameLayout == null) {
                mFrameLayout = (FrameLayout) getRow().findViewById(R.id.collections_framelayout);
            }

            return mFrameLayout;
        }
    }
}
