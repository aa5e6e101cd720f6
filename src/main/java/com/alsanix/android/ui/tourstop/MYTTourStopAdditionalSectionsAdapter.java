/*
 * Binds each sub stop of a tour stop to a list row that shows its name and, when it has images,
 * its first image with the tour palette's foreground selector. SectionWrapper finds and styles the
 * row's views once when the row is created, and updateRow then fills them for each item bound to
 * that row. Rows are recycled, so updateRow clears the previous item's image, background and
 * foreground before loading anything new.
 */
package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * An adapter for the additional sections of a tour stop.
 *
 */
public class MYTTourStopAdditionalSectionsAdapter extends JSACustomArrayAdapter<MYTTourStop, MYTTourStopAdditionalSectionsAdapter.SectionWrapper>
{
    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mDefaultOptions;
    /**
     * Not final, because a default palette replaces it when the application model returns none.
     */
    private MYTColorPalette mColorPalette;

    public MYTTourStopAdditionalSectionsAdapter(Context context, List<MYTTourStop> subStops)
    {
        super(SectionWrapper.class, context, R.layout.tourstop_sections_row, subStops);
        mImageLoader = MYTApplication.getImageLoader();
        // Built once with default settings and reused for every row's image load.
        mDefaultOptions = new DisplayImageOptions.Builder().build();
        mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        if (mColorPalette == null)
        {
            mColorPalette = new MYTColorPalette();
        }
    }

//==============================================================================
// Subclass Methods
//==============================================================================

	@Override
	protected void updateRow(SectionWrapper rowWrapper, MYTTourStop subStop)
	{
		rowWrapper.mTextView.setText(subStop.getName());
		
		//remove image view and foreground selector
		rowWrapper.mImageView.setImageDrawable(null);
		// Recycled rows may still hold the previous stop's image, background and foreground, so
		// all three are cleared first.
		rowWrapper.mImageView.setBackgroundColor(Color.TRANSPARENT);
		rowWrapper.mFrameLayout.setForeground(null);
        // Cancels any load still pending for this image view, so an earlier bind cannot finish
        // into the row after it shows a different stop.
        mImageLoader.cancelDisplayTask(rowWrapper.mImageView);
		// A stop with no images keeps the cleared image view and gets no foreground selector.
		if(!JSAArrayUtil.isEmpty(subStop.getTourStopImages()))
		{
			//show the first image of the sub stop
			MYTTourStopAttachment imageAttachment = subStop.getTourStopImages().get(0);
			String filePath = subStop.getFilePathUIL(imageAttachment);
			mImageLoader.displayImage(filePath, rowWrapper.mImageView, mDefaultOptions);
			// The selector is only applied over a shown image, so rows without one have no pressed
			// overlay.
			rowWrapper.mFrameLayout.setForeground(mColorPalette.getImageViewForegroundSelector());
		}
		
	}

//==============================================================================
// Inner Classes
//==============================================================================

	/**
	 * Wrapper to hold sub tour stop data in rows.
	 *
	 */
	public static class SectionWrapper extends JSACustomRowWrapper
	{
		/**
		 * Found once in the constructor and reused on every bind of this row.
		 */
		private TextView mTextView;
		private ImageView mImageView;
		private FrameLayout mFrameLayout;
		
		/**
		 * Custom constructor.
		 * 
		 * @param row A sub tour stop row from a tour
		 */
		public SectionWrapper(View row)
		{
			super(row);
			mTextView = (TextView) row.findViewById(R.id.sections_textview);
			mImageView = (ImageView) row.findViewById(R.id.sections_left_imageview);
			mFrameLayout = (FrameLayout) row.findViewById(R.id.sections_framelayout);
			//set colors
			MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
			if (colorPalette == null)
			{
				colorPalette = new MYTColorPalette();
			}
			mTextView.setTextColor(colorPalette.getTextColor());
			row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
			// Converts 16 dp to pixels for the device density and uses it as equal padding on all
			// four sides.
			int pixels = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
			row.setPadding(pixels, pixels, pixels, pixels);
		}
	}

}
