package com.alsanix.android.ui.tourstop;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSALogUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

import org.lucasr.twowayview.TwoWayView;

/**
 * The adapter to display the list of images for the scrolling image container in each unit.
 * 
 * 
 */
public class MYTTourStopImageScrollerAdapter extends JSACustomArrayAdapter<MYTTourStopAttachment, MYTTourStopImageScrollerAdapter.ImageWrapper>
{
	/**
	 * The tour stop must be set before rows are bound, because file paths are resolved through it.
	 */
	private MYTTourStop mTourStop; //needed to calculate images file path
	
	private final ImageLoader mImageLoader;

//==============================================================================
// Constructors
//==============================================================================

	/**
	 * Public construtor.
	 * @param context The context
	 * @param images The list of images
	 * @param tourStop The tour stop the images belong to
	 */
	public MYTTourStopImageScrollerAdapter(Context context, List<MYTTourStopAttachment> images, MYTTourStop tourStop)
	{
		super(ImageWrapper.class, context, R.layout.tourstop_image_row, images);
		mTourStop = tourStop;
		mImageLoader = MYTApplication.getImageLoader();
	}


//==============================================================================
// Subclass Methods
//==============================================================================

@Override
protected void updateRow(ImageWrapper rowWrapper, MYTTourStopAttachment image)
{
	if(MYTApplication.isDebugging())
	{
		JSALogUtil.i("MYTTourStopImageScrollerAdapter.updateRow");
	}
	
	//set current photo and photo coordinates
	float size = image.getHeight();
	// An image height of zero gives an infinite or NaN ratio; the check below falls back to
	// wrap_content in that case.
	float ratio = image.getWidth() / size;
	int maxHeight = (int) getContext().getResources().getDimension(R.dimen.tour_coverimageview_height);
	// Example: a height limit of 200px with an 800x600 image gives a width of 266px.
	int maxWidth = (int) (maxHeight * ratio);
	
	//if there's no image width or height, show as wrap_content
	if(image.getWidth() == 0 || size <= 0)
	{
		maxWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
	}

	//resize image properly
	rowWrapper.mImageView.setImageBitmap(null);
	// Setting the size on the row keeps the horizontal list from remeasuring as images arrive.
	TwoWayView.LayoutParams params = new TwoWayView.LayoutParams(maxWidth, maxHeight);
	rowWrapper.mParentView.setLayoutParams(params);
	rowWrapper.mParentView.requestLayout();

	
	//load into image view
    String filePath = mTourStop.getFilePathUIL(image);
    mImageLoader.displayImage(filePath, rowWrapper.mImageView);
    
    //make play button visible
    rowWrapper.mPlayVideoImageView.setVisibility(image.isLocalVideo() || image.isYoutubeVideo() ? View.VISIBLE : View.GONE);
}

	/**
	 * Public method to set the tour stop reference.
	 * @param tourStop
	 */
	public void setTourStop(MYTTourStop tourStop)
	{
		mTourStop = tourStop;
	}
	

//==============================================================================
// Inner Classes
//==============================================================================

	/**
	 * JSACustomRowWrapper subclass for images row data.
	 *
	 */
	public static class ImageWrapper extends JSACustomRowWrapper
	{
		private final FrameLayout mParentView;
		private final ImageView mImageView;
		private final ImageView mPlayVideoImageView;

		/**
		 * Public constructor.
		 * @param row The view that represents your custom row
		 */
		public ImageWrapper(View row)
		{
			super(row);
			// The row root itself is the FrameLayout whose size is set in updateRow.
			mParentView = (FrameLayout) row;
			mImageView = (ImageView) row.findViewById(R.id.imageview);
			mPlayVideoImageView = (ImageView) row.findViewById(R.id.play_video_imageview);
		}
	}
}
