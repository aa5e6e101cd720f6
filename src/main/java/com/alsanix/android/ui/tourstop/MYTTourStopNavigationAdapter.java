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
import com.alsanix.android.ui.MYTTourStopActivity;
import com.alsanix.android.util.MYTColorPalette;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;
import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

/**
 * Adapter for the tour stop navigation list; the sub stops of the selected
 * stop are shown directly after it.
 *
 */
public class MYTTourStopNavigationAdapter extends JSACustomArrayAdapter<MYTTourStop, MYTTourStopNavigationAdapter.SectionWrapper>
{
	/**
	 * The same list is passed to the superclass; positions in getItem and getCount are relative to
	 * it.
	 */
	private List<MYTTourStop> mStops;
	private MYTColorPalette mColorPalette;
	private final ImageLoader mImageLoader;
	private MYTTourStop mSelectedSubStop;

	
//==============================================================================
// Constructors
//==============================================================================

	/**
	 * Public constructor.
	 * 
	 * @param context The context
	 * @param sections The list of top level stops
	 */
	public MYTTourStopNavigationAdapter(Context context, List<MYTTourStop> sections)
	{
		// There are two row layouts, so getItemViewType has to return the index of each layout in
		// this array.
		super(SectionWrapper.class, context, new int[]{R.layout.tourstop_navigation_row, R.layout.tourstop_navigation_sub_row}, sections);
		mStops = sections;
		mImageLoader = MYTApplication.getImageLoader();
		mColorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
		if (mColorPalette == null)
		{
			mColorPalette = new MYTColorPalette();
		}
	}

//==============================================================================
// Subclass Methods
//==============================================================================

	/**
	 * Sets the data in the fields based on the values of the given tour stop
	 * @param rowWrapper The SectionWrapper to set the data in
	 * @param tourStop The tour stop whose values are to be set
	 */
	@Override
	protected void updateRow(SectionWrapper rowWrapper, MYTTourStop tourStop)
	{
		// This is logged at error level for every row that is bound.
		JSALogUtil.e("MYTTourStopNavigationAdapter.updateRow - " + tourStop.getName());
		rowWrapper.getStopNameTextView().setText(tourStop.getName());
		
		//remove image view and foreground selector
		rowWrapper.getStopImageView().setImageDrawable(null);
		rowWrapper.getStopImageView().setBackgroundColor(Color.TRANSPARENT);
		rowWrapper.getTourFrameLayout().setForeground(null);
		if(!JSAArrayUtil.isEmpty(tourStop.getTourStopImages()))
		{
			//show the first image of the stop
			MYTTourStopAttachment imageAttachment = tourStop.getTourStopImages().get(0);
			String filePath = tourStop.getFilePathUIL(imageAttachment);
			mImageLoader.displayImage(filePath, rowWrapper.getStopImageView());
			rowWrapper.getTourFrameLayout().setForeground(mColorPalette.getImageViewForegroundSelector());
		}
		
		//get view type of this item
		if(tourStop.isSubStop())
		{
			
			//hide dot image
			rowWrapper.getStopDotImage().setVisibility(View.GONE);
			
			// Sub stops are matched by name, so two sub stops with the same name both show the
			// dot.
			if(mSelectedSubStop != null && mSelectedSubStop.getName().equals(tourStop.getName()))
			{
				//if there's a selected substop set correct visibility based on active state
				boolean isSelected = ((MYTTourStopActivity)getContext()).isShowingSubStops();
				rowWrapper.getStopDotImage().setVisibility(isSelected ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Returns an integer representing the current item's view type
	 * @return An int with the item view type
	 */
	@Override
	public int getItemViewType(int position)
	{
		MYTTourStop currentSection = getItem(position);
		//check the item's view type
		int viewType = currentSection.isSubStop() ? getItemViewTypeIds().indexOf(R.layout.tourstop_navigation_sub_row) : getItemViewTypeIds().indexOf(R.layout.tourstop_navigation_row);		
		return viewType;
	}

	/**
	 * Returns the current item object
	 * @param position the currently selected position
	 * @return the current MYTTourStop item in the adapter
	 */
	@Override
	public MYTTourStop getItem(int position)
	{
		// Display position maps to data: with stop 2 selected and 3 sub stops, positions 3 to 5
		// are those sub stops and position 6 is stop 3.
		MYTTourStop returnItem = null;

		//check if there's a section selected
		int selectedIndex = getSelectedIndex();
		if(selectedIndex < 0)
		{
			//there's no selection
			returnItem = super.getItem(position);
		}
		else
		{
			//there's a selection, set item based on substops
			MYTTourStop selectedSection = this.mStops.get(selectedIndex);
			// Sub stops fill the positions directly after the selected stop.
			if(position > selectedIndex && position <= selectedIndex + selectedSection.getSubStops().size())
			{
				//item is a substop, get substop index and return sub stop at item position
				returnItem = selectedSection.getSubStops().get(position - selectedIndex - 1);
			}
			else
			{
				//item is not a substop but after the current selected section
				if(position > selectedIndex)
				{
					//item is a section that comes after the currently selected section, change index to match substops
					returnItem = super.getItem(position - selectedSection.getSubStops().size());
				}
				else
				{
					//item is a normal section, return correct item
					returnItem = super.getItem(position);
				}
			}
		}
		return returnItem;
	}

	/**
	 * Returns the amount of items in the collection
	 * @return The int amount of items
	 */
	@Override
	public int getCount()
	{
		// The sub stops of the selected stop are added to the top-level count; other stops stay
		// collapsed.
		int count = super.getCount();

		int selectedIndex = getSelectedIndex();

		//check if there's anything selected
		if(selectedIndex >= 0)
		{
			MYTTourStop currentSection = this.mStops.get(selectedIndex);
			
			//add substops to count
			count += (currentSection != null ? currentSection.getSubStops().size() : 0);
		}

		return count;
	}

	/**
	 * Returns the calculated index for the current selectedItem
	 * @param index The selectedItem
	 * @return The index of the selectedItem
	 */
	public int calculateSelectedIndex(int index)
	{
		// Converts a display position back into a top-level index by removing the expanded
		// sub-stop rows before it.
		int selectedIndex = getSelectedIndex();

		JSALogUtil.currentMethod("NavigationAdapter: Current index: [" + selectedIndex + "]   New index: [" + index + "]");

		//check if there's a section selected. If so, check if the new index is > currentIndex
		if(selectedIndex >= 0)
		{
			if(index > selectedIndex)
			{
				//new index is greater than selected index
				MYTTourStop selectedSection = this.mStops.get(selectedIndex);
				// Example: selected 2 with 3 sub stops, so display position 6 becomes index 3.
				index = index - selectedSection.getSubStops().size();
				JSALogUtil.currentMethod("next top level stop selected:" + index);
			}
		}

		return index;
	}
	
	/**
	 * Returns the sub stop at the given display position, or null, and records it as the selected
	 * sub stop.
	 */
	public MYTTourStop checkIfSubStopClicked(int index)
	{
		MYTTourStop returnSubStop = null;		
		
		int selectedIndex = getSelectedIndex();
		
		//check if there's a selected index
		if(selectedIndex >= 0)
		{
				MYTTourStop selectedSection = this.mStops.get(selectedIndex);

				List<MYTTourStop> subStops = selectedSection.getSubStops();
				
				if(subStops.size() == 0)
				{
					mSelectedSubStop = null;
				}
								
				// An offset from 1 up to the sub-stop count means a sub stop was clicked; 0 is the
				// selected stop itself.
				int subStopIndex = index - selectedIndex;
				if((subStopIndex > 0) && (subStopIndex <= selectedSection.getSubStops().size()))
				{
					//substop is clicked
					returnSubStop = subStops.get(subStopIndex-1);
					mSelectedSubStop = returnSubStop;
				}
				else
				{
					mSelectedSubStop = null;
				}
		}
		
		return returnSubStop;
	}
	
	public void setSelectedSubStop(MYTTourStop subStop)
	{
		mSelectedSubStop = subStop;
	}


	//==============================================================================
	// Inner Classes
	//==============================================================================

	/**
	 * Wrapper to hold tour stop data in rows.
	 *
	 */
	public static class SectionWrapper extends JSACustomRowWrapper
	{
		private TextView mStopNameTextView;
		private ImageView mStopImageView;
		private ImageView mStopImageDot;
		private FrameLayout mStopFrameLayout;

		/**
		 * Custom constructor.
		 * 
		 * @param row The layout for the row
		 */
		public SectionWrapper(View row)
		{
			super(row);
			mStopNameTextView = (TextView) getRow().findViewById(R.id.navigation_textview);
			mStopImageView = ((ImageView) getRow().findViewById(R.id.navigation_imageview));
			// The dot view can be missing from one of the two layouts, which is why the null check
			// below is needed.
			mStopImageDot = ((ImageView) getRow().findViewById(R.id.navigation_dot));
			mStopFrameLayout = ((FrameLayout) getRow().findViewById(R.id.tour_framelayout));

			//get palette and set style according to its values
			MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
			if (colorPalette == null)
			{
				colorPalette = new MYTColorPalette();
			}
			row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
			int pixels = JSADimensionUtil.getPixelsForDips(16, MYTApplication.getContext());
			row.setPadding(pixels, pixels, pixels, pixels);
			mStopNameTextView.setTextColor(colorPalette.getTextColor());
			
			//check for image dot view existing
			if(mStopImageDot != null)
			{
				mStopImageDot.setImageDrawable(colorPalette.getCurrentSubStopDot());
			}
		}

		/**
		 * Gets the TextView with stop's name
		 * @return The Textview for the section's name
		 */
		public TextView getStopNameTextView()
		{
			// Each getter looks the view up again if it was not found in the constructor, and
			// still returns null if the layout lacks it.
			if(mStopNameTextView == null)
			{
				mStopNameTextView = (TextView) getRow().findViewById(R.id.navigation_textview);
			}
			return this.mStopNameTextView;
		}

		/**
		 * Gets the ImageView for the given section
		 * @return The ImageView for the section
		 */
		public ImageView getStopImageView()
		{
			if(mStopImageView == null)
			{
				mStopImageView = (ImageView) getRow().findViewById(R.id.navigation_imageview);
			}
			return mStopImageView;
		}

		/**
		 * Gets the FrameLayout for the tour stop row
		 * @return The FrameLayout
		 */
		public FrameLayout getTourFrameLayout()
		{
			if(mStopFrameLayout == null)
			{
				// This fallback looks up a different id than the constructor's tour_framelayout.
				mStopFrameLayout = (FrameLayout) getRow().findViewById(R.id.navigation_framelayout);
			}
			return mStopFrameLayout;
		}
		
		/**
		 * Gets the ImageView for the dot for sub tour stops
		 * @return The ImageView dot for this section
		 */
		public ImageView getStopDotImage()
		{
			if(mStopImageDot == null)
			{
				mStopImageDot = (ImageView) getRow().findViewById(R.id.navigation_dot);
			}
			return mStopImageDot;
		}
	}
}
