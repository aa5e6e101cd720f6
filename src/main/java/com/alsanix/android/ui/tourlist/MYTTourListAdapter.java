/*
 * Binds each tour or tour-group item to a recycled list row. updateRow fills the row's views from
 * the tour through a RowWrapper, which looks up and styles those views once when the row is
 * created and keeps them for later binds. For single tours, updateRow then calls
 * calculateIconRowWidth, which measures the info icons against the screen width and, through
 * hideAllChildViews, hides the ones that do not fit. getItemViewType picks the group or tour
 * layout for each position so a recycled row always matches its item's kind. The image loader and
 * colour palette come from the application, and a text-direction flag is cached from the first
 * tour row bound.
 */
package com.alsanix.android.ui.tourlist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.util.MYTColorPalette;
import com.alsanix.android.util.MYTUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.widget.adapter.JSACustomArrayAdapter;
import nz.co.meldavia.android.widget.adapter.JSACustomRowWrapper;

public class MYTTourListAdapter extends JSACustomArrayAdapter<MYTTour, MYTTourListAdapter.RowWrapper> {
    public static final String TAG = MYTTourListAdapter.class.getSimpleName();

    /**
     * Fetched once per adapter from the application, so every row shares the same loader, fade-in
     * options and palette.
     */
    private final ImageLoader mImageLoader = MYTApplication.getImageLoader();
    private final DisplayImageOptions mFadeInOptions = MYTApplication.getFadeInImageLoaderOptions();
    private final MYTColorPalette mColorPalette = MYTApplication.getApplicationModel().getColorPalette();
    /**
     * Left null until the first tour row is bound, then fixed for the adapter's lifetime; it
     * decides whether distance and tour-type icons go on the right or the left of their text.
     */
    private Boolean mIsRTL;


    public MYTTourListAdapter(Context context, List<? extends MYTTour> tours) {
        // Both row layouts are registered here, and getItemViewType looks these ids up again to
        // choose a row type, so the two must stay in step.
        super(RowWrapper.class, context, new int[] {R.layout.tourlist_tour_row, R.layout.tourlist_group_row}, tours);
    }

    /**
     * Rows are recycled, so every view this method shows or hides for a tour is set explicitly on
     * each bind; otherwise a row could keep another tour's state.
     */
    @Override
    protected void updateRow(RowWrapper rowWrapper, MYTTour tour) {
        rowWrapper.getTourNameTextView().setText(tour.mName);
        rowWrapper.getTourImageView().setImageBitmap(null);     // Blank anything currently in the image, in case the recycled view hasn't been set to anything yet
        // The background and frame foreground are also cleared, so a tour without a thumbnail
        // shows no overlay left over from an earlier tour.
        rowWrapper.getTourImageView().setBackgroundColor(Color.TRANSPARENT);
        rowWrapper.getTourFrameLayout().setForeground(null);
        // The foreground selector is added only when there is an image to load; the loader fills
        // the image view later with a fade-in.
        if (tour.mThumbImageSmall != null) {
            mImageLoader.displayImage(tour.mThumbImageSmall, rowWrapper.getTourImageView(), mFadeInOptions);
            rowWrapper.getTourFrameLayout().setForeground(mColorPalette.getImageViewForegroundSelector());
        }

        if (tour.isGroup()) {
            // Only group items reach here; their count is the size of the group's tour list.
            rowWrapper.getTourCountTextView().setText(String.valueOf(tour.getTours().size() + " Tours"));
        }

        // The remaining fields exist only on the tour layout, so they are filled only for single
        // tours.
        if (tour.isTour()) {
            rowWrapper.getPointCountTextView().setText(String.valueOf(tour.mPointCount));
            rowWrapper.getPointCountTextView().setVisibility(View.VISIBLE);

            String tourDuration = tour.getFormattedTourDurationRange();
            rowWrapper.getDurationTextView().setText(tourDuration);
            // An empty duration string hides the duration view, so it takes no room in the icon
            // row.
            rowWrapper.getDurationTextView().setVisibility((tourDuration.equals("") ? View.GONE : View.VISIBLE));

            rowWrapper.getPriceTextView().setText(tour.getFormattedPrice());
            // The price shows only for a tour that can be bought and that is not yet downloaded,
            // purchased or unlocked by coupons. For example, a downloaded tour hides its price and
            // shows the downloaded icon instead.
            boolean showPrice = (tour.isPurchasable() && !tour.isDownloaded() && !tour.isPurchased() && !tour.mUsedCoupons);
            rowWrapper.getPriceTextView().setVisibility(showPrice ? View.VISIBLE : View.GONE);

            rowWrapper.getDownloadedImageView().setVisibility(tour.isDownloaded() ? View.VISIBLE : View.GONE);
            // The price frame is hidden only when both its children are hidden; if either the
            // price or the downloaded icon is visible, the frame stays visible.
            rowWrapper.getPriceFrameLayout().setVisibility((rowWrapper.getDownloadedImageView().getVisibility() == View.GONE) && (rowWrapper.getPriceTextView().getVisibility() == View.GONE) ? View.GONE : View.VISIBLE);

            if (mIsRTL == null) {
                // The layout's own distance view tells the direction: a drawable at index 2 of
                // getCompoundDrawables, the right-hand slot, marks a right-to-left layout. The
                // check must run before that drawable is replaced further down.
                mIsRTL = rowWrapper.getDistanceTextView().getCompoundDrawables()[2] != null;
            }

            double distance = tour.getDistance();
            boolean defaultsToMetric = MYTUtil.getDefaultDistanceUnits().equals(MYTUtil.DistanceUnits.METRIC);
            String formattedDistance = tour.getFormattedDistance(defaultsToMetric);
            rowWrapper.getDistanceTextView().setText(formattedDistance);
            // Only a distance of exactly 0 hides the view; any other value, however small, shows
            // the formatted text.
            rowWrapper.getDistanceTextView().setVisibility(distance == 0 ? View.GONE : View.VISIBLE);

            boolean isReturn = tour.isDistanceIsReturn();
            Drawable distanceDrawable = isReturn ? mColorPalette.getDistanceReturnIcon() : mColorPalette.getDistanceOneWayIcon();
            if (mIsRTL) {
                rowWrapper.getDistanceTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, distanceDrawable, null);
            } else {
                rowWrapper.getDistanceTextView().setCompoundDrawablesWithIntrinsicBounds(distanceDrawable, null, null, null);
            }

            // A null tour type hides the view. Otherwise the view's text is cleared first, so a
            // grade from a previous tour is not left on a tour that has no sub-type.
            MYTUtil.TourType tourType = tour.getTourType();
            if (tourType == null) {
                rowWrapper.getTourTypeTextView().setVisibility(View.GONE);
            } else {
                rowWrapper.getTourTypeTextView().setVisibility(View.VISIBLE);
                rowWrapper.getTourTypeTextView().setText(null);
                Drawable durationDrawable = mColorPalette.getTourTypeIcon(tourType);

                MYTUtil.WalkingTourSubType tourSubType = tour.getTourSubType();
                if (tourSubType != null) {
                    // When a sub-type exists, its icon replaces the type icon, and the grade
                    // string resource is filled with the sub-type's grade text.
                    durationDrawable = mColorPalette.getTourSubTypeIcon(tourSubType);
                    String gradeText = String.format(getContext().getString(R.string.grade_s), getContext().getString(tourSubType.getGradeValue()));
                    rowWrapper.getTourTypeTextView().setText(gradeText);
                }

                if (mIsRTL) {
                    rowWrapper.getTourTypeTextView().setCompoundDrawablesWithIntrinsicBounds(null, null, durationDrawable, null);
                } else {
                    rowWrapper.getTourTypeTextView().setCompoundDrawablesWithIntrinsicBounds(durationDrawable, null, null, null);
                }
            }

            //This method dynamically remove icons from the row to match the device's width
            calculateIconRowWidth(rowWrapper, tour);
        }
    }

    /**
     * This method will hide icons from the {@code LinearLayout} if the total width is too big for the current device's width
     *
     * @param row The {@link com.alsanix.android.ui.tourlist.MYTTourListAdapter.RowWrapper} containing the view to hide
     * @param tour The {@link com.alsanix.android.eo.object.MYTTour} related to this row
     */
    private void calculateIconRowWidth(@NonNull RowWrapper row, @NonNull MYTTour tour) {

        // Resource dimensions come back in pixels as floats; each cast truncates them to whole
        // pixels for the sums below.
        int contentMargins = (int) getContext().getResources().getDimension(R.dimen.content_margin) ;
        int iconContainerPadding = (int) getContext().getResources().getDimension(R.dimen.margin_8dp) ;
        int marginBetweenTextView = (int) getContext().getResources().getDimension(R.dimen.margin_8dp) ;
        int tourImageWidth = (int) getContext().getResources().getDimension(R.dimen.tour_list_image_width);
        // The budget is the full display width. On tablets the grid width is subtracted, leaving
        // only the room beside it.
        int maxTextWidth = JSADimensionUtil.getDefaultDisplayWidth(getContext());

        if (MYTUtil.isTablet()) {
            int tourGridWidth = (int) getContext().getResources().getDimension(R.dimen.tourgrid_gridview_width);
            maxTextWidth = maxTextWidth - tourGridWidth;
        }

        // The views are listed in the order they are checked. Each view that fits is removed from
        // the list, so at the first overflow the list holds the view that overflowed and every
        // view after it.
        List<View> viewsToHide = new ArrayList<>();
        viewsToHide.add(row.getTourTypeTextView());
        viewsToHide.add(row.getDistanceTextView());
        viewsToHide.add(row.getDurationTextView());
        viewsToHide.add(row.getPointCountTextView());

        // The fixed cost is both content margins, the container padding and the thumbnail width.
        // With, say, margins of 16, padding of 8 and an image of 100 pixels, the sum starts at
        // 140.
        int totalWidthToCheck = (contentMargins * 2) + iconContainerPadding;
        totalWidthToCheck += tourImageWidth;

        // Views already GONE are neither measured nor counted; each counted text view adds its
        // measured width plus the 8dp gap.
        if (row.getTourTypeTextView().getVisibility() != View.GONE) {
            row.getTourTypeTextView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            totalWidthToCheck += row.getTourTypeTextView().getMeasuredWidth() + marginBetweenTextView;
        }

        // Continuing the example with a 720-pixel budget: a tour type of 200 brings the sum to
        // 348, a distance of 150 to 506 and a duration of 180 to 694, all within the budget. A
        // point count of 40 then gives 734, so only the point count is hidden.
        if (totalWidthToCheck > maxTextWidth) {
            hideAllChildViews(row, viewsToHide, totalWidthToCheck - maxTextWidth, tour);
        } else {
            viewsToHide.remove(row.getTourTypeTextView());
            if (row.getDistanceTextView().getVisibility() != View.GONE) {
                row.getDistanceTextView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                totalWidthToCheck += row.getDistanceTextView().getMeasuredWidth() + marginBetweenTextView;
            }
            if (totalWidthToCheck > maxTextWidth) {
                hideAllChildViews(row, viewsToHide, totalWidthToCheck - maxTextWidth, tour);
            } else {
                viewsToHide.remove(row.getDistanceTextView());
                if (row.getDurationTextView().getVisibility() != View.GONE) {
                    row.getDurationTextView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    totalWidthToCheck += row.getDurationTextView().getMeasuredWidth() + marginBetweenTextView;
                }
                if (totalWidthToCheck > maxTextWidth) {
                    hideAllChildViews(row, viewsToHide, totalWidthToCheck - maxTextWidth, tour);
                } else {
                    viewsToHide.remove(row.getDurationTextView());
                    if (row.getPointCountTextView().getVisibility() != View.GONE) {
                        row.getPointCountTextView().measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The point count is last in the row, so no trailing gap is added for it.
                        totalWidthToCheck += row.getPointCountTextView().getMeasuredWidth();
                    }
                    if (totalWidthToCheck > maxTextWidth) {
                        hideAllChildViews(row, viewsToHide, totalWidthToCheck - maxTextWidth, tour);
                    } else {
                        viewsToHide.remove(row.getPointCountTextView());
                    }
                }
            }
        }
    }

    /**
     * Hides the given views in the row's icons container so the content fits in the view
     *
     * @param row The {@link com.alsanix.android.ui.tourlist.MYTTourListAdapter.RowWrapper} containing the view to hide
     * @param views The {@code List<}{@link android.view.View}{@code >} to hide
     * @param valueToShrink The {@code int} value we need to shrink from the content
     * @param tour The {@link com.alsanix.android.eo.object.MYTTour} related to this row
     */
    private void hideAllChildViews(@NonNull RowWrapper row, @NonNull List<View> views, int valueToShrink, @NonNull MYTTour tour) {
        // The views are set to GONE rather than taken out of the container, so updateRow can show
        // them again when the row is recycled for another tour.
        for (View view : views) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Groups get the group layout's index and everything else the tour layout's index, both taken
     * from the layout id list, so a recycled row is only reused for an item of the same kind.
     */
    @Override
    public int getItemViewType(int position) {
        MYTTour tour = getItem(position);
        return tour.isGroup() ? getItemViewTypeIds().indexOf(R.layout.tourlist_group_row) : getItemViewTypeIds().indexOf(R.layout.tourlist_tour_row);
    }


    /**
     * Holds the views of one row. Lookups in the constructor are cached in fields, and each getter
     * looks its view up again only while its field is still null.
     */
    public static class RowWrapper extends JSACustomRowWrapper {
        private TextView mTourNameTextView;
        private TextView mTourCountTextView;
        private ImageView mTourImageView;
        private FrameLayout mTourFrameLayout;
        private ImageView mRightImageView;
        private TextView mPointCountTextView;
        private TextView mDurationTextView;
        private TextView mDistanceTextView;
        private TextView mTourTypeTextView;
        private FrameLayout mPriceFrameLayout;
        private TextView mPriceTextView;
        private ImageView mDownloadedImageView;
        private LinearLayout mIconsContainer;

        /**
         * Every view other than the name is null-checked before styling, so a layout that lacks
         * some of them is still accepted.
         */
        public RowWrapper(View row) {
            super(row);
            mTourNameTextView = (TextView) getRow().findViewById(R.id.tour_name_textview);
            mTourCountTextView = (TextView) getRow().findViewById(R.id.tour_count_textview);
            mTourImageView = (ImageView) getRow().findViewById(R.id.tour_imageview);
            mTourFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_framelayout);
            mTourCountTextView = (TextView) getRow().findViewById(R.id.tour_count_textview);
            mRightImageView = (ImageView) row.findViewById(R.id.right_imageview);
            mPointCountTextView = (TextView) getRow().findViewById(R.id.point_count_textview);
            mDurationTextView = (TextView) getRow().findViewById(R.id.duration_textview);
            mDistanceTextView = (TextView) getRow().findViewById(R.id.distance_textview);
            mTourTypeTextView = (TextView) getRow().findViewById(R.id.tour_type_textview);
            mPriceFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_price_framelayout);
            mPriceTextView = (TextView) getRow().findViewById(R.id.tour_price_textview);
            mDownloadedImageView = (ImageView) getRow().findViewById(R.id.tour_downloaded_imageview);
            mIconsContainer = (LinearLayout) getRow().findViewById(R.id.icons_container);

            MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getColorPalette();
            mTourNameTextView.setTextColor(colorPalette.getTextColor());
            row.setBackgroundDrawable(colorPalette.getDefaultBackgroundColorSelector());
            // Uses 16dp of padding on every side, converted to pixels for the current screen
            // density.
            int padding = JSADimensionUtil.getPixelsForDips(16f, MYTApplication.getContext());
            row.setPadding(padding, padding, padding, padding);

            if (mTourCountTextView != null) {
                mTourCountTextView.setTextColor(colorPalette.getSecondaryColor());
            }

            if (mRightImageView != null) {
                mRightImageView.setImageDrawable(colorPalette.getRightArrowIcon());
            }

            // Direction is read from the point count view's layout drawable at index 2, the
            // right-hand slot, and is reused for the duration icon. If the point count view is
            // absent, the icons default to the left side.
            boolean isRTL = false;
            if (mPointCountTextView != null) {
                isRTL = mPointCountTextView.getCompoundDrawables()[2] != null;
                if (isRTL) {
                    mPointCountTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorPalette.getPointCountIcon(), null);
                } else {
                    mPointCountTextView.setCompoundDrawablesWithIntrinsicBounds(colorPalette.getPointCountIcon(), null, null, null);
                }
                mPointCountTextView.setTextColor(colorPalette.getSecondaryColor());
            }

            if (mDurationTextView != null) {
                if (isRTL) {
                    mDurationTextView.setCompoundDrawablesWithIntrinsicBounds(null, null, colorPalette.getDurationIcon(), null);
                } else {
                    mDurationTextView.setCompoundDrawablesWithIntrinsicBounds(colorPalette.getDurationIcon(), null, null, null);
                }
                mDurationTextView.setTextColor(colorPalette.getSecondaryColor());
            }

            if (mDownloadedImageView != null) {
                mDownloadedImageView.setImageDrawable(colorPalette.getTourDownloadedIcon());
            }

            if (mPriceTextView != null) {
                mPriceTextView.setTextColor(colorPalette.getSecondaryColor());
            }

            if (mDistanceTextView != null) {
                mDistanceTextView.setTextColor(colorPalette.getSecondaryColor());
            }

            if (mTourTypeTextView != null) {
                mTourTypeTextView.setTextColor(colorPalette.getSecondaryColor());
            }
        }

        /**
         * Each getter repeats its lookup while the field is null, so on a layout without the view
         * it searches the row on every call and returns null.
         */
        public TextView getTourNameTextView() {
            if (mTourNameTextView == null) {
                mTourNameTextView = (TextView) getRow().findViewById(R.id.tour_name_textview);
            }
            return mTourNameTextView;
        }

        public ImageView getTourImageView() {
            if (mTourImageView == null) {
                mTourImageView = (ImageView) getRow().findViewById(R.id.tour_imageview);
            }
            return mTourImageView;
        }

        public FrameLayout getTourFrameLayout() {
            if (mTourFrameLayout == null) {
                mTourFrameLayout = (FrameLayout) getRow().findViewById(R.id.tour_framelayout);
            }
            return mTourFrameLayout;
        }

        public TextView getTourCountTextView() {
            if (mTourCountTextView == null) {
                mTourCountTextView  = (TextView) getRow().findViewById(R.id.tour_count_textview);
            }
            return mTourCountTextView;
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

        public LinearLayout getIconsContainer() {
            if (mIconsContainer == null) {
                mIconsContainer = (LinearLayout) getRow().findViewById(R.id.icons_container);
            }
            return mIconsContainer;
        }
    }
}
