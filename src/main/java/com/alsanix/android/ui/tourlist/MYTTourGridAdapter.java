/*
 * Binds MYTTour items to grid rows, using one row layout for groups and another for single tours,
 * and getItemViewType chooses between them. RowWrapper looks up a row's views and applies the
 * colour palette's colours, icons, background and padding when the wrapper is created. updateRow
 * then sets the per-item text, image and visibility each time a row is bound. The first bound tour
 * row sets mIsRTL, which fixes the side for the distance and tour-type icons in every later row.
 * Thumbnails load through the application's ImageLoader with fade-in options.
 */
package com.alsanix.android.ui.tourlist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.ui.widgets.MYTImageViewWithAspectRatio;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTTourGridAdapter extends JSACustomArrayAdapter<MYTTour, MYTTourGridAdapter.RowWrapper> {
    /**
     * Loader, options and palette are fetched once in the constructor, so binding a row does no
     * application lookups.
     */
    private final ImageLoader mImageLoader;
    private final DisplayImageOptions mFadeInOptions;
    private final MYTColorPalette mColorPalette;
    private final int mRotationY;
    /**
     * Null until the first tour row is bound, then kept for the adapter's lifetime; it is a
     * Boolean, not a boolean, so the unset state can be told apart from false.
     */
    private Boolean mIsRTL; // true when the row layout places its icons on the right
    
    public MYTTourGridAdapter(Context context, List<? extends MYTTour> objects, int rotationY) {
        // getItemViewType looks up both of these layout ids, so each must stay in this array, or
        // indexOf would return -1 for that kind of row.
        super(RowWrapper.class, context, new int[] {R.layout.tourgrid_tour_row, R.layout.tourgrid_group_row}, objects);

        mImageLoader = MYTApplication.getImageLoader();
        mFadeInOptions = MYTApplication.getFadeInImageLoaderOptions();
        mColorPalette = MYTApplication.getApplicationModel().getColorPalette();
        mRotationY = rotationY;
    }
    
    /**
     * Group rows get the name, image and tour count; tour rows also get point count, duration,
     * price, downloaded mark, distance and tour type; an item that is neither gets only the name
     * and image.
     */
    @Override
    protected void updateRow(RowWrapper rowWrapper, MYTTour tour) {
        rowWrapper.getTourNameTextView().setText(tour.mName);
        
        // Image, background and foreground are cleared first, so a row bound to a tour with no
        // thumbnail shows nothing left over from an earlier item.
        rowWrapper.getTourImageView().setImageBitmap(null);
        rowWrapper.getTourImageView().setBackgroundColor(0); // transparent
        rowWrapper.getTourFrameLayout().setForeground(null);
        // The palette's foreground selector is added only when there is a thumbnail to show, so
        // rows without an image stay plain.
        if (tour.mThumbImageLarge != null){
            mImageLoader.displayImage(tour.mThumbImageLarge, rowWrapper.getTourImageView(), mFadeInOptions);
            rowWrapper.getTourFrameLayout().setForeground(mColorPalette.getImageViewForegroundSelector());
        }
        
        if (tour.isGroup()){
            // The text is the group's tour-list size followed by " Tours"; for example, a group
            // holding 3 tours shows "3 Tours".
            rowWrapper.getTourCountTextView().setText(String.valueOf(tour.getTours().size() + " Tours"));
        } else if (tour.isTour()){
            // point count
            rowWrapper.getPointCountTextView().setText(String.valueOf(tour.mPointCount));
            // tour duration
            String durationText = tour.getFormattedTourDurationRange();
            rowWrapper.getDurationTextView().setText(durationText);
            // An empty duration range hides the view, so the row does not show the duration icon
            // with no text beside it.
            rowWrapper.getDurationTextView().setVisibility(durationText.equals("") ? View.GONE : View.VISIBLE);
            // tour price
            rowWrapper.getPriceTextView().setText(tour.getFormattedPrice());
            // Price shows only for a purchasable tour that is not downloaded, not purchased and
            // has no used coupons; for example, a purchasable tour that is already downloaded
            // hides its price.
            boolean isVisible = tour.isPurchasable() && !tour.isDownloaded() && !tour.isPurchased() && !tour.mUsedCoupons;
            // The frame check below reads this result and hides the price frame only when both the
            // price text and the downloaded icon are gone.
            rowWrapper.getPriceTextView().setVisibility(isVisible ? View.VISIBLE : View.GONE);
            // tour downloaded
            rowWrapper.getDownloadedImageView().setVisibility(tour.isDownloaded() ? View.VISIBLE : View.GONE);
            // price framelayout
            rowWrapper.getPriceFrameLayout().setVisibility((rowWrapper.getDownloadedImageView().getVisibility() == View.GONE) && (rowWrapper.getPriceTextView().getVisibility() == View.GONE) ? View.GONE : View.VISIBLE);
            // tour distance
            if (mIsRTL == null){
                // Read only once because the compound drawables below replace whatever the layout
                // defined; checking a row after it had been bound would see the drawables set here
                // instead of the layout's own.
                mIsRTL = (rowWrapper.getDistanceTextView().getCompoundDrawables()[2] != null); // drawableRight
            }
            double distance = tour.getDistance();
            // isMetric is true only for METRIC, so any other default unit formats the distance as
            // non-metric.
            MYTUtil.DistanceUnits distanceUinits = MYTUtil.getDefaultDistanceUnits();
            boolean isMetric = distanceUinits.equals(MYTUtil.DistanceUnits.METRIC);
            String formattedDistance = tour.getFormattedDistance(isMetric);
            rowWrapper.getDistanceTextView().setText(formattedDistance);
            // Only an exact distance of 0 hides the text; any non-zero value, however small, is
            // shown.
            rowWrapper.getDistanceTextView().setVisibility(distance == 0 ? View.GONE : View.VISIBLE);
            // tour distance icon
            Drawable oneWayIcon = tour.isDistanceIsReturn() ? mColorPalette.getDistanceReturnIcon() : mColorPalette.getDistanceOneWayIcon();
            // All four compound drawables are replaced, keeping the return or one-way icon on the
            // side chosen by mIsRTL.
            if (mIsRTL){
                // show the icon on the right
                rowWrapper.getDistanceTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, oneWayIcon, null);
            } else {
                // show the icon on the left (default)
                rowWrapper.getDistanceTextView().setCompoundDrawablesWithIntrinsicBounds(oneWayIcon, null, null, null);
            }
            // tour type
            MYTUtil.TourType tourtype = tour.getTourType();
            // A tour with no type hides the type view completely; its icon and text are left as
            // they were.
            if (tourtype == null){
                rowWrapper.getTourTypeTextView().setVisibility(View.GONE);
            } else {
                rowWrapper.getTourTypeTextView().setVisibility(View.VISIBLE);
                // Text is cleared so that a row last bound to a tour with a sub type does not keep
                // the old grade text when this tour has none.
                rowWrapper.getTourTypeTextView().setText(null);
                Drawable icon = mColorPalette.getTourTypeIcon(tourtype);
                // tour sub type (when one exist)
                MYTUtil.WalkingTourSubType walkingTourSubType = tour.getTourSubType();
                // A sub type replaces the type icon with the sub-type icon and adds grade text.
                // For example, if grade_s held "Grade %s" and the grade value string were "Easy",
                // the view would read "Grade Easy".
                if (walkingTourSubType != null){
                    icon = mColorPalette.getTourSubTypeIcon(walkingTourSubType);
                    String gradeFormat = getContext().getString(R.string.grade_s);
                    String gradeValue = getContext().getString(walkingTourSubType.getGradeValue());
                    String gradeText = String.format(gradeFormat, gradeValue);
                    rowWrapper.getTourTypeTextView().setText(gradeText);
                }
                
                // Uses the same cached side as the distance icon, so both icons line up within a
                // row.
                if (mIsRTL){
                    // show the icon on the right
                    rowWrapper.getTourTypeTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                } else {
                    // show the icon on the left (default)
                    rowWrapper.getTourTypeTextView().setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }
            }
        }
    }
    
    /**
     * Returns the position of the group or tour layout id in getItemViewTypeIds(), so rows of the
     * two kinds are never handed each other's views.
     */
    @Override
    public int getItemViewType(final int position) {
        MYTTour tour = getItem(position);
        return (tour.isGroup()) ? getItemViewTypeIds().indexOf(R.layout.tourgrid_group_row) : getItemViewTypeIds().indexOf(R.layout.tourgrid_tour_row);
    }
    
    /**
     * Styling applied in the constructor runs only when a wrapper is created, while per-item
     * values come from updateRow.
     */
    public static class RowWrapper extends JSACustomRowWrapper {
        /**
         * Java runs field initializers right after super(row) returns and before the constructor
         * body, so these three views are already looked up when setThumbLargeRatio is called.
         */
        private TextView mTourNameTextView = (TextView) getRow().findViewById(R.id.tour_name_textview);
        private FrameLayout mTourFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_framelayout);
        private MYTImageViewWithAspectRatio mTourImageView = (MYTImageViewWithAspectRatio) getRow().findViewById(R.id.tour_imageview);
        
        /**
         * Each row layout may lack some of these views, in which case the field stays null.
         */
        private TextView mPointCountTextView;
        private TextView mDurationTextView;
        private TextView mDistanceTextView;
        private TextView mTourTypeTextView;
        private ImageView mDownloadedImageView;
        private TextView mPriceTextView;
        private FrameLayout mPriceFrameLayout;
        
        private TextView mTourCountTextView;
        
        public RowWrapper(View row) {
            super(row);
            
            // The image view's ratio is set once per wrapper, before any thumbnail is loaded into
            // it.
            mTourImageView.setThumbLargeRatio();
            
            mPointCountTextView = (TextView) getRow().findViewById(R.id.point_count_textview);
            mDurationTextView = (TextView) getRow().findViewById(R.id.duration_textview);
            mDistanceTextView = (TextView) getRow().findViewById(R.id.distance_textview);
            mTourTypeTextView = (TextView) getRow().findViewById(R.id.tour_type_textview);
            mPriceFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_price_framelayout);
            mPriceTextView = (TextView) getRow().findViewById(R.id.tour_price_textview);
            mDownloadedImageView = (ImageView) getRow().findViewById(R.id.tour_downloaded_imageview);
            
            mTourCountTextView = (TextView) getRow().findViewById(R.id.tour_count_textview);
            
            // Text colour and background selector come from the application palette, so every row
            // follows the same colours regardless of the tour it shows.
            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            mTourNameTextView.setTextColor(colorPalette.getTextColor());
            row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            
            // The pixel value JSADimensionUtil gives for 16 dips is applied as equal padding on
            // all four sides of the row.
            int individualPadding = JSADimensionUtil.getPixelsForDips(16f, MYTApplication.getContext());
            // set padding
            row.setPadding(individualPadding, individualPadding, individualPadding, individualPadding);
            
            // views below may be missing depending on the row layout
            boolean isRTL = false;
            // The layout's own drawableRight on the point count view decides the side. If this
            // view is absent, isRTL stays false and the icons below go on the left.
            if (mPointCountTextView != null){
                // check if RTL
                isRTL = (mPointCountTextView.getCompoundDrawables()[2] != null); // drawableRight
                if (isRTL){
                    // show the icon on the right
                    mPointCountTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorPalette.getPointCountIcon(), null);
                } else {
                    // show the icon on the left (default)
                    mPointCountTextView.setCompoundDrawablesWithIntrinsicBounds(colorPalette.getPointCountIcon(), null, null, null);
                }
                // change color
                mPointCountTextView.setTextColor(colorPalette.getSecondaryColor());
            }
            
            // Reuses the side found from the point count view, so duration and point count icons
            // sit on the same side.
            if (mDurationTextView != null){
                if (isRTL){
                    // show the icon on the right
                    mDurationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorPalette.getDurationIcon(), null);
                } else {
                    // show the icon on the left (default)
                    mDurationTextView.setCompoundDrawablesWithIntrinsicBounds(colorPalette.getDurationIcon(), null, null, null);
                }
                // change color
                mDurationTextView.setTextColor(colorPalette.getSecondaryColor());
            }
            
            // The null checks from here to the end skip views the current row layout does not
            // contain.
            if (mDownloadedImageView != null){
                mDownloadedImageView.setImageDrawable(colorPalette.getTourDownloadedIcon());
            }
            
            if (mPriceTextView != null){
                mPriceTextView.setTextColor(colorPalette.getSecondaryColor());
            }
            
            if (mTourCountTextView != null){
                mTourCountTextView.setTextColor(colorPalette.getSecondaryColor());
            }
            
            if (mDistanceTextView != null){
                mDistanceTextView.setTextColor(colorPalette.getSecondaryColor());
            }
            
            if (mTourTypeTextView != null){
                mTourTypeTextView.setTextColor(colorPalette.getSecondaryColor());
            }
        }
        
        /**
         * Each getter repeats the lookup only while its field is null; for a view the layout
         * lacks, every call searches again and returns null, so callers must ask only for views of
         * their row kind, as updateRow does by branching on isGroup and isTour.
         */
        public TextView getTourNameTextView(){
            if (mTourNameTextView == null){
                mTourNameTextView = (TextView) getRow().findViewById(R.id.tour_name_textview);
            }
            return mTourNameTextView;
        }
        
        public ImageView getTourImageView(){
            if (mTourImageView == null){
                mTourImageView = (MYTImageViewWithAspectRatio) getRow().findViewById(R.id.tour_imageview);
            }
            return mTourImageView;
        }
        
        public FrameLayout getTourFrameLayout(){
            if (mTourFrameLayout == null){
                mTourFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_framelayout);
            }
            return mTourFrameLayout;
        }
        
        public TextView getPointCountTextView() {
            if (mPointCountTextView == null) {
                mPointCountTextView = (TextView) getRow().findViewById(R.id.point_count_textview);
            }
            return mPointCountTextView;
        }
        
        public TextView getDurationTextView() {
            if (mDurationTextView == null) {
                mDurationTextView = (TextView) getRow().findViewById(R.id.duration_textview);
            }
            return mDurationTextView;
        }
        
        public TextView getDistanceTextView() {
            if (mDistanceTextView == null) {
                mDistanceTextView = (TextView) getRow().findViewById(R.id.distance_textview);
            }
            return mDistanceTextView;
        }
        
        public TextView getTourTypeTextView() {
            if (mTourTypeTextView == null) {
                mTourTypeTextView = (TextView) getRow().findViewById(R.id.tour_type_textview);
            }
            return mTourTypeTextView;
        }
        
        public ImageView getDownloadedImageView() {
            if (mDownloadedImageView == null) {
                mDownloadedImageView = (ImageView) getRow().findViewById(R.id.tour_downloaded_imageview);
            }
            return mDownloadedImageView;
        }
        
        public TextView getPriceTextView() {
            if (mPriceTextView == null) {
                mPriceTextView = (TextView) getRow().findViewById(R.id.tour_price_textview);
            }
            return mPriceTextView;
        }
        
        public FrameLayout getPriceFrameLayout() {
            if (mPriceFrameLayout == null) {
                mPriceFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_price_framelayout);
            }
            return mPriceFrameLayout;
        }
        
        public TextView getTourCountTextView() {
            if (mTourCountTextView == null) {
                mTourCountTextView = (TextView) getRow().findViewById(R.id.tour_count_textview);
            }
            return mTourCountTextView;
        }
    }
}
