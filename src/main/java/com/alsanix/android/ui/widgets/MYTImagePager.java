/*
 * Shows a swipeable set of pager images (photos or video entries) with a circle page indicator, a
 * caption, an attribution line and a play button that launches the current video. setup inflates
 * the layout and builds one adapter over the shared mImages list. setPhotos refills that list in
 * place, so the adapter sees the new items, then refreshes everything. Page changes reach
 * updateView through the indicator and redraw the caption, attribution and button for the current
 * page. onMeasure derives the image height from the width, and the nested adapter builds one
 * zoomable PhotoView per page that blocks paging while zoomed in.
 */
package com.alsanix.android.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.eo.database.model.MYTDbMediaObject;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.ui.MYTImageGalleryActivity;
import com.alsanix.android.ui.imagegallery.MYTImageGalleryViewPager;
import com.alsanix.android.util.MYTRaygunUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

import nz.co.meldavia.android.util.JSADimensionUtil;
import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class MYTImagePager extends RelativeLayout implements ViewPager.OnPageChangeListener{

    private MYTImageGalleryViewPager mViewPager;
    private MYTImagePagerAdapter mPagerAdapter;
    private TextView mInfoTextView, mAttributionTextView;
    private CirclePageIndicator mPhotoPagerIndicator;
    /**
     * Shared by reference with the adapter and never reassigned, only cleared and refilled, so
     * both always read the same items.
     */
    private ArrayList<MYTPagerImage> mImages = new ArrayList<>();
    private MYTTourStop mTourStop;
    private ImageView mVideoButton;
    private Context mContext;
    /**
     * Remembered so a later setPhotos does not make the indicator visible again after
     * hidePagerIndicator.
     */
    private boolean mHideIndicator;
    private boolean mDisablePaging;


    public MYTImagePager(Context context) {
        super(context);
        setup(context);
    }

    public MYTImagePager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public MYTImagePager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        LayoutInflater.from(context).inflate(R.layout.image_pager_layout, this);
        this.mContext = context;
        this.mViewPager = (MYTImageGalleryViewPager) this.findViewById(R.id.photo_viewpager);
        mInfoTextView = (TextView) this.findViewById(R.id.info_textview);
        mAttributionTextView = (TextView) this.findViewById(R.id.attribution_textview);
        mPhotoPagerIndicator = (CirclePageIndicator) this.findViewById(R.id.photo_pager_indicator);
        mVideoButton = (ImageView) this.findViewById(R.id.video_imageview);
        mVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showVideo();
            }
        });
        int padding = JSADimensionUtil.getPixelsForDips(8, context);
        mPhotoPagerIndicator.setPadding(0, padding, 0, padding);
        // Stops the indicator from saving and restoring its own instance state.
        mPhotoPagerIndicator.setSaveEnabled(false);

        // mTourStop is still null here; setPhotos passes the real stop to the adapter before any
        // page is filled.
        mPagerAdapter = new MYTImagePagerAdapter(context, mImages, mTourStop);
        mViewPager.setAdapter(mPagerAdapter);
        mPhotoPagerIndicator.setViewPager(mViewPager);
        // The indicator registers itself as the pager's listener and forwards page events, so this
        // widget listens through the indicator rather than the pager.
        mPhotoPagerIndicator.setOnPageChangeListener(this);
    }

    /**
     * startAtIndex is expected to fall within photos; an index past the end leaves updateView with
     * nothing to show.
     */
    public void setPhotos(ArrayList<? extends MYTPagerImage> photos, int startAtIndex, MYTTourStop tourStop){
        mTourStop = tourStop;
        mPagerAdapter.setTourStop(mTourStop);
        mImages.clear();
        mImages.addAll(photos);
        // INVISIBLE keeps the indicator's space for zero or one image, unlike the GONE used by
        // hidePagerIndicator; for example two photos with no hide flag give VISIBLE.
        mPhotoPagerIndicator.setVisibility(mHideIndicator || mImages.size() <=1 ? INVISIBLE : VISIBLE);
        // Runs before setCurrentItem because the pager clamps the index to the adapter's count,
        // which must already reflect the new list.
        notifyDataSetChanged();
        mViewPager.setCurrentItem(startAtIndex);
    }

    /**
     * Adapter first, then indicator, then updateView, which reads the pager's current item after
     * the refresh.
     */
    public void notifyDataSetChanged(){

        mPagerAdapter.notifyDataSetChanged();
        mPhotoPagerIndicator.notifyDataSetChanged();
        updateView();
    }

    public void hidePagerIndicator(){
        mHideIndicator = true;
        mPhotoPagerIndicator.setVisibility(GONE);
    }

    public void disablePaging(){
        mDisablePaging = true;
        mPagerAdapter.disablePaging();
    }

    public int getCurrentItem(){
        return mViewPager.getCurrentItem();
    }

    public void setCurrentItem(int item){
        mViewPager.setCurrentItem(item);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        updateView();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Does nothing when the position is outside the list, for example an empty list.
     * Non-attachment images only update the video button and keep the previous caption and
     * attribution text.
     */
    private void updateView(){
        if(MYTApplication.isDebugging())JSALogUtil.currentMethod();
        int position = mViewPager.getCurrentItem();
        if(position < mImages.size()){
            final MYTPagerImage image = mImages.get(position);
            if(image != null){
                mVideoButton.setVisibility(image.isVideo() ? VISIBLE : GONE);
                if (image instanceof MYTTourStopAttachment) {
                    final MYTTourStopAttachment attachment = (MYTTourStopAttachment) image;
                    mInfoTextView.setText(attachment.getCaption());
                    mInfoTextView.setVisibility(TextUtils.isEmpty(attachment.getCaption()) ? GONE : VISIBLE);
                    // The text depends on the toggle flag, but visibility depends only on whether
                    // attributes exist, so a tap switches between blank and full text while the
                    // view stays visible and tappable.
                    mAttributionTextView.setText(attachment.shouldShowAttribution()?attachment.getImageAttributes():"");
                    mAttributionTextView.setVisibility(TextUtils.isEmpty(attachment.getImageAttributes()) ? GONE : VISIBLE);
                    // Replaced on each refresh so the click always flips the flag of the
                    // attachment now on screen, then redraws.
                    mAttributionTextView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            attachment.setShouldShowAttribution(!attachment.shouldShowAttribution());
                            updateView();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Unless the height is fixed, derive it from the width plus the indicator height
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // With an EXACTLY height the first measure pass already sized everything and is kept.
        if (heightMode != MeasureSpec.EXACTLY) {
            int width = getMeasuredWidth();

            int childCount = getChildCount();
            if (childCount > 0) {
                View pager = getChildAt(0);
                // Example: a measured width of 1000 gives an image height of 666 after the int
                // cast truncates 666.13.
                float imageHeightPercentage = 0.66612905f;
                int imageHeight = (int) (width * imageHeightPercentage);
                // Relies on the inflated layout placing the pager at child 0 and the indicator at
                // child 2.
                View pagerIndicator = getChildAt(2);
                int indicatorHeight = pagerIndicator.getMeasuredHeight();
                int height = imageHeight + indicatorHeight;
                int widthSpec = MeasureSpec.makeMeasureSpec(width,
                        MeasureSpec.EXACTLY);
                int heightSpec = MeasureSpec.makeMeasureSpec(height,
                        MeasureSpec.EXACTLY);

                // super.onMeasure runs again with exact specs so all children are measured against
                // the new total height.
                setMeasuredDimension(width, height);
                super.onMeasure(widthSpec, heightSpec);
                // The pager is then re-measured to the image height alone, leaving the indicator's
                // height below it.
                measureChild(pager, widthSpec, MeasureSpec.makeMeasureSpec(
                        imageHeight, MeasureSpec.EXACTLY));
            }
        }

    }

    /**
     * Routes by item type; an attachment that is neither a local nor a YouTube video does nothing.
     */
    private void showVideo(){
        // Assumes the list is not empty, since the button only becomes visible after updateView
        // found an item.
        final MYTPagerImage image = mImages.get(mViewPager.getCurrentItem());
        if(image instanceof MYTTourStopAttachment){
            final MYTTourStopAttachment attachment = (MYTTourStopAttachment) image;
            if(attachment.isLocalVideo()){
                showLocalVideo(attachment);
            }else if(attachment.isYoutubeVideo()){
                showYouTubeVideo(attachment);
            }
        }else if(image instanceof MYTDbMediaObject){
            showCollectionVideo((MYTDbMediaObject) image);
        }
    }

    private void showYouTubeVideo(MYTTourStopAttachment attachment){
        try{
            // Builds a YouTube watch link from the attachment's id and opens it with a generic
            // view intent.
            String ytLink = "http://www.youtube.com/watch?v=" + attachment.getYouTubeId();
            Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ytLink));
            mContext.startActivity(youtubeIntent);
        } catch (Exception e){
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }

    }
    private void showLocalVideo(MYTTourStopAttachment attachment){
        try{
            // The cast requires the hosting context to be the gallery activity; any other context
            // throws and is reported by the catch below.
            MYTImageGalleryActivity activity = (MYTImageGalleryActivity) getContext();
            assert activity != null;
            activity.startVideo(attachment, mTourStop.getTourVersionGroupId(), mTourStop.getVersionGroupId());
        }catch (Exception e){
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }

    }

    private void showCollectionVideo(MYTDbMediaObject mediaObject){
        try{
            final MYTImageGalleryActivity activity = (MYTImageGalleryActivity) getContext();
            activity.startVideo(mediaObject);
        }catch (Exception e){
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }

    }

    /**
     * Works over the widget's own list instance, so changes made by setPhotos show up once
     * notifyDataSetChanged is called.
     */
    public static class MYTImagePagerAdapter extends PagerAdapter{

        private final ArrayList<MYTPagerImage> mImages;
        private final Context mContext;
        private final ImageLoader mImageLoader;
        private final DisplayImageOptions mDefaultOptions;
        private MYTTourStop mTourStop;
        private boolean mDisablePaging;

        public MYTImagePagerAdapter(Context context, ArrayList<MYTPagerImage> images, MYTTourStop tourstop){
            mContext = context;
            mImages = images;
            mTourStop = tourstop;

            mImageLoader = MYTApplication.getImageLoader();
            mDefaultOptions = new DisplayImageOptions.Builder().build();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes the pager discard and rebuild every page on each data
            // change, so refilled list contents are redrawn.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final PhotoView imageView = new PhotoView(mContext);
            // Each zoom or pan re-evaluates paging: swiping is blocked while the photo is zoomed
            // above scale 1 or paging was disabled. The cast requires the container to be the
            // gallery pager.
            imageView.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                @Override
                public void onMatrixChanged(RectF rect) {

                    ((MYTImageGalleryViewPager)imageView.getParent()).setPagingEnabled((!mDisablePaging) && !(imageView.getScale()>1));
                }
            });
            container.addView(imageView);

            // Stays null for any type other than the two handled below, and that null is passed on
            // to the image loader.
            String url = null;
            final MYTPagerImage image = mImages.get(position);
            if(image instanceof MYTTourStopAttachment){
                url = mTourStop.getFilePathUIL((MYTTourStopAttachment)image);
            }else if(image instanceof MYTDbMediaObject){
                url = ((MYTDbMediaObject)image).getGalleryBrowseUrl();
            }
            mImageLoader.displayImage(url, imageView, mDefaultOptions);
            return imageView;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object returned from instantiateItem.
            return view.equals(object);
        }

        public void setTourStop(MYTTourStop tourStop) {
            mTourStop = tourStop;
        }

        public void disablePaging() {
            // Only takes effect on a page's next matrix change, when its listener reapplies the
            // paging rule.
            mDisablePaging = true;
        }
    }

}
