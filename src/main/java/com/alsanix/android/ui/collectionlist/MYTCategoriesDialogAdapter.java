/*
 * Fills the rows of a category-picking list from a list of MYTDbCategory, showing each category's
 * name and a tick image on the selected row. The selection is fixed when the adapter is built.
 * RowWrapper looks up and styles the title and tick views once per row view, and updateRow then
 * sets the text and tick visibility for whichever category that row currently shows.
 */
package com.alsanix.android.ui.collectionlist;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTCategoriesDialogAdapter extends JSACustomArrayAdapter<MYTDbCategory, MYTCategoriesDialogAdapter.RowWrapper> {

    /**
     * Null means nothing specific is chosen, which updateRow treats as the "all categories" row
     * being selected.
     */
    private final MYTDbCategory mSelectedCategory;

    public MYTCategoriesDialogAdapter(Context context, List<MYTDbCategory> categories, MYTDbCategory selectedCategory) {
        // The base adapter is given the wrapper class and the row layout, and RowWrapper is built
        // from rows of that layout.
        super(RowWrapper.class, context, R.layout.categories_row, categories);
        
        mSelectedCategory = selectedCategory;
    }
    
    @Override
    protected void updateRow(RowWrapper rowWrapper, MYTDbCategory category) {
        rowWrapper.mTitleTextView.setText(category.getName());
        
        // With no selection the tick goes on any row whose name equals the all_categories string,
        // so the match is by text, not id. With a selection, ids are compared with equals, so each
        // row's getId must be non-null then.
        if (mSelectedCategory == null && category.getName().equals(getContext().getString(R.string.all_categories))) {
            rowWrapper.mSelectedImageView.setVisibility(View.VISIBLE);
        } else if (mSelectedCategory != null && category.getId().equals(mSelectedCategory.getId())) {
            rowWrapper.mSelectedImageView.setVisibility(View.VISIBLE);
        } else {
            // Each branch sets the visibility, so a row view reused for another category does not
            // keep an earlier tick.
            rowWrapper.mSelectedImageView.setVisibility(View.GONE);
        }
    }



    public static class RowWrapper extends JSACustomRowWrapper {

        private final TextView mTitleTextView;
        private final ImageView mSelectedImageView;

        public RowWrapper(View row) {
            super(row);
            
            mTitleTextView = (TextView)row.findViewById(R.id.title);
            mSelectedImageView = (ImageView)row.findViewById(R.id.imageview);
            
            // Colors and drawables come from the application's palette and are applied once, when
            // the wrapper is created for a new row view.
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            
            row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            int paddingEdges = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
            int paddingTopBottom = JSADimensionUtil.getPixelsForDips(8, MYTApplication.getContext());
            row.setPadding(paddingEdges, paddingTopBottom, paddingEdges, paddingTopBottom);
            
            // Title
            mTitleTextView.setTextColor(colorPalette.getTextColor());
            
            // Selected
            mSelectedImageView.setImageDrawable(colorPalette.getTourDownloadedIcon());
        }
    }
}
