/*
 * Feeds a category spinner, putting a built-in "all categories" item with id -1 in front of the
 * given categories. getView builds the closed spinner face from categories_spinner_closed with an
 * arrow drawable, and getDropDownView builds categories_row rows with a tick on the selected
 * entry. Both inflate and style a view only when none is passed in, then fill its name from
 * getItem. The category list and the selection are shared state: setCategories refills the list in
 * place and notifies observers, while setSelectedCategory only changes what the next drop-down
 * rows show.
 */
package com.alsanix.android.ui.collectionlist;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.database.model.MYTDbCategory;
import com.alsanix.android.util.MYTColorPalette;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;

public class MYTCategoriesSpinnerAdapter implements SpinnerAdapter {

    private final Context mContext;
    private final List<MYTDbCategory> mCategories;
    private final MYTDbCategory mAllCategories;
    private MYTDbCategory mSelectedCategory;
    private final DataSetObservable mDataSetObservable = new DataSetObservable();
    
    public MYTCategoriesSpinnerAdapter(Context context, List<MYTDbCategory> categories, MYTDbCategory selectedCategory) {
        mContext = context;
        // The list is kept by reference, so setCategories clears and refills the caller's own list
        // object, which must therefore support clear and addAll.
        mCategories = categories;
        mSelectedCategory = selectedCategory;
        
        // The built-in item is created here with id -1, so getItemId(0) returns -1 and no real
        // category row is needed for it.
        mAllCategories = new MYTDbCategory(context.getString(R.string.all_categories));
        mAllCategories.setId(-1);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        
        // Styling happens only for a new view. A reused view keeps its padding and colors, while
        // the name and tick below are set on every call.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.categories_row, null);
            
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            
            rowView.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            int paddingEdges = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
            int paddingTopBottom = JSADimensionUtil.getPixelsForDips(8, MYTApplication.getContext());
            rowView.setPadding(paddingEdges, paddingTopBottom, paddingEdges, paddingTopBottom);
            
            // Name
            TextView nameTextView = (TextView)rowView.findViewById(R.id.title);
            nameTextView.setTextColor(colorPalette.getTextColor());
            
            // Tick
            ImageView tickImageView = (ImageView)rowView.findViewById(R.id.imageview);
            tickImageView.setImageDrawable(colorPalette.getTourDownloadedIcon());
        }
        
        // Name
        TextView nameTextView = (TextView)rowView.findViewById(R.id.title);
        // With three categories, position 0 gives the built-in item and position 3 gives
        // mCategories.get(2).
        MYTDbCategory category = (MYTDbCategory)getItem(position);
        nameTextView.setText(category.getName());
        
        // Selected
        ImageView selectedImageView = (ImageView)rowView.findViewById(R.id.imageview);
        
        // Null selection ticks the row named like all_categories. If the selection is the item
        // taken from position 0, its id of -1 matches that row by id instead.
        if (mSelectedCategory == null && category.getName().equals(mContext.getString(R.string.all_categories))) {
            selectedImageView.setVisibility(View.VISIBLE);
        } else if (mSelectedCategory != null && category.getId().equals(mSelectedCategory.getId())) {
            selectedImageView.setVisibility(View.VISIBLE);
        } else {
            selectedImageView.setVisibility(View.GONE);
        }
        
        
        return rowView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        
        // The closed face uses its own layout with an arrow drawable on the right of the title,
        // added only when the view is first inflated.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.categories_spinner_closed, null);
            
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            
            rowView.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            int paddingEdges = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
            int paddingTopBottom = JSADimensionUtil.getPixelsForDips(8, MYTApplication.getContext());
            rowView.setPadding(paddingEdges, paddingTopBottom, paddingEdges, paddingTopBottom);
            
            // Name
            TextView nameTextView = (TextView)rowView.findViewById(R.id.title);
            nameTextView.setTextColor(colorPalette.getTextColor());
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorPalette.getCategoriesArrowIcon(), null);
            
        }
        
        // Name
        TextView nameTextView = (TextView)rowView.findViewById(R.id.title);
        MYTDbCategory category = (MYTDbCategory)getItem(position);
        nameTextView.setText(category.getName());

        return rowView;
    }

    /**
     * Observers are told of changes from setCategories; changes from setSelectedCategory are only
     * seen when the spinner asks for views again.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    @Override
    public int getCount() {
        int count = mCategories.size();
        
        // The extra row is the "all categories" entry at position 0
        if (count == 0) {
            // No categories gives a count of 0 rather than 1, so the built-in item is not shown on
            // its own. This agrees with isEmpty.
            return 0;
        }
        
        return count + 1;
    }

    @Override
    public Object getItem(int position) {
        if (position == 0) {
            return mAllCategories;
        }
        
        // Positions run from 0 to mCategories.size(); any higher position makes the list's get
        // throw.
        return mCategories.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        long retInt = 0;
        try {
            // The id of the row's item, so position 0 gives the "all categories" id.
            retInt = ((MYTDbCategory) getItem(position)).getId().intValue();
        } catch (Exception e) {
            // If the id is null or the item is not a category, the trace is printed and 0 is
            // returned.
            e.printStackTrace();
        }
        
        return retInt;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.categories_row;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean isEmpty() {
        return mCategories.isEmpty();
    }
    
    public void setSelectedCategory(MYTDbCategory selectedCategory) {
        mSelectedCategory = selectedCategory;
    }

    public void setCategories(List<MYTDbCategory> categories) {
        mCategories.clear();
        mCategories.addAll(categories);
        // Observers are notified after the list is refilled, so they see the new count, which is
        // the new size plus one.
        mDataSetObservable.notifyChanged();
    }

}
