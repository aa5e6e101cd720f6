/*
 * Lets the user write a message and pick at most one image to share through the share item the
 * host activity has chosen. The host, kept as FragmentListener in onAttach, supplies the tour or
 * stop, the camera photo URIs and the share itself. onActivityCreated fills a strip of thumbnails
 * with the tour's large image or the stop's image attachments, unless the target cannot take an
 * image, and selects the first. A camera photo imported through initialiseTakenPicture joins the
 * strip and becomes the selection, and shareContent hands the message and the current selection,
 * possibly null, to the host.
 */
package com.alsanix.android.ui.share;

import android.app.Activity;
import android.os.Bundle;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTTour;
import com.alsanix.android.eo.object.MYTTourStop;
import com.alsanix.android.eo.object.MYTTourStopAttachment;
import com.alsanix.android.local.job.MYTImportImageJob;
import com.alsanix.android.ui.MYTShareActivity;
import com.alsanix.android.ui.dialog.MYTShareSelectionDialogFragment;
import com.alsanix.android.util.MYTColorPalette;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.background.JSABackgroundJobAsyncTask;
import nz.co.meldavia.android.util.JSADimensionUtil;

/**
 * The share screen: a message, a choice of the stop's (or tour's) images or a camera photo, and
 * a share button that hands them to the host for the chosen share item.
 */
public class MYTShareFragment extends Fragment
{
    /**
     * Passed as both the width limit and the height limit when the camera photo is imported.
     */
    private static final int MAX_PHOTO_SIZE = 1024;

    /**
     * Set in onAttach; null before it.
     */
    FragmentListener mFragmentListener;
    /**
     * Set in onActivityCreated from the host, so it is null until then.
     */
    MYTShareSelectionDialogFragment.ShareItem mShareItem;

    /**
     * Kept in the same order as the image views added to mImagesLayout; the first entry becomes
     * the default selection.
     */
    private final List<ImageItem> mImageItems = new ArrayList<>();
    /**
     * Null means the message is shared without an image, which is also the case when no image was
     * offered.
     */
    private ImageItem mSelectedImage;
    private EditText mMessageEditText;
    private LinearLayout mImagesLayout;

    public interface FragmentListener
    {
        boolean isSharingTour();
        MYTTour getTour();
        MYTTourStop getTourStop();
        void takeCameraPicture();
        Uri getPhotoSourceUri();
        Uri getPhotoTargetUri();
        MYTShareSelectionDialogFragment.ShareItem getShareItem();
        void share(String nameApp, String message, ImageItem imageItem);
        boolean hasTwitterApp();
        boolean hasFacebookApp();
        boolean hasGooglePlusApp();
    }

    /**
     * An image that can go with the message: a file path (may start with "file://") or a URL, and
     * the URL Facebook may show for it.
     */
    public static class ImageItem
    {
        public String mFilePath;
        public String mShareUrl;
        private final boolean mIsTourStop;

        public ImageItem(String filePath, String shareUrl, boolean isTourStop)
        {
            mFilePath = filePath;
            mShareUrl = shareUrl;
            mIsTourStop = isTourStop;
        }

        /**
         * @return true for the tour's own images, false for a camera photo
         */
        public boolean isTourStop()
        {
            return mIsTourStop;
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mFragmentListener = (FragmentListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.share_fragment, container, false);
        MYTColorPalette colorPalette = MYTApplication.getApplicationModel().getTourColorPalette(false);
        view.setBackgroundColor(colorPalette.getBackgroundColor());

        mMessageEditText = (EditText) view.findViewById(R.id.message_edittext);
        mMessageEditText.setBackgroundDrawable(colorPalette.getEditTextBackground());
        mMessageEditText.setTextColor(colorPalette.getTextColor());
        mImagesLayout = (LinearLayout) view.findViewById(R.id.images_layout);

        ImageButton cameraButton = (ImageButton) view.findViewById(R.id.camera_button);
        cameraButton.setImageDrawable(colorPalette.getCameraButtonIcon());
        cameraButton.setOnClickListener(new CameraClickListener(this));
        view.findViewById(R.id.share_button).setOnClickListener(new ShareClickListener(this));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mShareItem = mFragmentListener.getShareItem();

        // Without its app, Twitter and Google+ open a web page that takes no image.
        boolean canShareImage = MYTShareActivity.TWITTER.equals(mShareItem.mId) ? mFragmentListener.hasTwitterApp()
                : !MYTShareActivity.GOOGLE_PLUS.equals(mShareItem.mId) || mFragmentListener.hasGooglePlusApp();
        if (!canShareImage)
        {
            // Returning here leaves mImageItems empty and mSelectedImage null, so only the message
            // is shared.
            getView().findViewById(R.id.images_container).setVisibility(View.GONE);
            return;
        }

        if (mFragmentListener.isSharingTour())
        {
            MYTTour tour = mFragmentListener.getTour();
            if (!TextUtils.isEmpty(tour.mThumbImageLarge))
            {
                // The tour's large thumbnail serves as both the file path to display and the URL
                // to share.
                addImageItem(new ImageItem(tour.mThumbImageLarge, tour.mThumbImageLarge, true));
            }
        }
        else
        {
            MYTTourStop tourStop = mFragmentListener.getTourStop();
            for (MYTTourStopAttachment image : tourStop.getTourStopImages())
            {
                // Attachments that are not images are skipped; stop images have no share URL.
                if (image.isImage())
                {
                    addImageItem(new ImageItem(tourStop.getFilePathUIL(image), null, true));
                }
            }
        }
        if (!mImageItems.isEmpty())
        {
            // mSelectedImage is still null here, so the toggle in selectImage selects this first
            // item.
            selectImage(mImageItems.get(0));
        }
    }

    /**
     * Imports the photo the camera took (scaled and turned upright) and offers it as the image
     * to share.
     */
    public void initialiseTakenPicture()
    {
        // Final so onPostExecute can build the photo item from the same URI.
        final Uri targetUri = mFragmentListener.getPhotoTargetUri();
        Bundle bundle = MYTImportImageJob.buildBundle(mFragmentListener.getPhotoSourceUri(), targetUri.getPath(), MAX_PHOTO_SIZE, MAX_PHOTO_SIZE, true);
        new JSABackgroundJobAsyncTask<Boolean>(new MYTImportImageJob(), getActivity(), bundle)
        {
            @Override
            protected void onPostExecute(Boolean imported)
            {
                // isAdded guards against the fragment being detached while the job ran, since
                // adding a thumbnail needs the activity and the layout.
                if (Boolean.TRUE.equals(imported) && isAdded())
                {
                    // The photo is marked as not a tour image and has no share URL; its path is
                    // the target URI's string.
                    ImageItem photo = new ImageItem(targetUri.toString(), null, false);
                    addImageItem(photo);
                    // The new photo cannot already be selected, so the toggle selects it and drops
                    // any earlier choice.
                    selectImage(photo);
                }
            }
        }.execute();
    }

    void shareContent(String appId)
    {
        // mSelectedImage may be null, in which case the host shares the message alone.
        mFragmentListener.share(appId, mMessageEditText.getText().toString(), mSelectedImage);
    }

    private void addImageItem(final ImageItem imageItem)
    {
        // Thumbnails are 96 dp squares with 4 dp padding, and the padding leaves a border where
        // the selection colour shows.
        int size = JSADimensionUtil.getPixelsForDips(96.0f, getActivity());
        int padding = JSADimensionUtil.getPixelsForDips(4.0f, getActivity());
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The tag holds the item so selectImage can match each view to the selection by identity.
        imageView.setTag(imageItem);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectImage(imageItem);
            }
        });
        MYTApplication.getImageLoader().displayImage(imageItem.mFilePath, imageView);
        mImageItems.add(imageItem);
        mImagesLayout.addView(imageView);
    }

    /**
     * Marks the chosen image with the accent colour; tapping the chosen image again shares none.
     */
    private void selectImage(ImageItem imageItem)
    {
        // Identity toggle: tapping A while A is selected gives null, and tapping B while A is
        // selected gives B.
        mSelectedImage = mSelectedImage == imageItem ? null : imageItem;
        int accentColor = MYTApplication.getApplicationModel().getTourColorPalette(false).getAccentColor();
        for (int i = 0; i < mImagesLayout.getChildCount(); i++)
        {
            View imageView = mImagesLayout.getChildAt(i);
            // Colour 0 is transparent and clears the old highlight; with no selection no view
            // matches, since every view in the strip has a non-null tag.
            imageView.setBackgroundColor(imageView.getTag() == mSelectedImage ? accentColor : 0);
        }
    }
}
