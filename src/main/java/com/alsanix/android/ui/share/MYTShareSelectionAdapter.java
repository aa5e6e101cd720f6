/*
 * Adapts a list of MYTShareSelectionDialogFragment.ShareItem entries into rows built from
 * share_selection_row. SectionWrapper finds the row's title TextView once, and updateRow fills
 * that single view with each item's name, icon and colour.
 */
package com.alsanix.android.ui.share;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;

import java.util.List;

import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTShareSelectionAdapter extends JSACustomArrayAdapter<MYTShareSelectionDialogFragment.ShareItem, MYTShareSelectionAdapter.SectionWrapper> {
    
    public MYTShareSelectionAdapter(final Context context, final List<MYTShareSelectionDialogFragment.ShareItem> objects){
        super(SectionWrapper.class, context, R.layout.share_selection_row, objects);
    }
    
    @Override
    protected void updateRow(final SectionWrapper rowWrapper, final MYTShareSelectionDialogFragment.ShareItem data) {
        // The row shows only the item's text, with its icon drawn left of the text and its colour
        // as the background.
        rowWrapper.mTextView.setText(data.mName);
        rowWrapper.mTextView.setCompoundDrawablesWithIntrinsicBounds(data.mIcon, 0, 0, 0);
        rowWrapper.mTextView.setBackgroundColor(data.mColor);
    }
    
    public static class SectionWrapper extends JSACustomRowWrapper {
        private TextView mTextView;
        public SectionWrapper(final View row) {
            super(row);
            this.mTextView = (TextView) row.findViewById(R.id.title);
        }
    }
}
