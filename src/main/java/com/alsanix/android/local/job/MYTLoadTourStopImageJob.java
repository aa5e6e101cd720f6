package com.alsanix.android.local.job;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;

import com.alsanix.android.R;
import com.alsanix.android.util.MYTRaygunUtil;

import nz.co.meldavia.android.background.JSABackgroundJob;
import nz.co.meldavia.android.service.JSAStoppableProcess;

/**
 * A BackgroundJob to asynchronously resize a downloaded {@link Bitmap}.
 */
public class MYTLoadTourStopImageJob
        extends JSABackgroundJob.SimpleBackgroundJob<Bitmap> {

    private static final String BITMAP_EXTRA = "bitmap_extra";

    private Bitmap mResult;

    /**
     * Builds the Bundle containing the data needed for this job to be executed.
     *
     * @param bitmap The {@link Bitmap} to be resized
     * @return A Bundle for starting this job
     */
    public static Bundle buildBundle(Bitmap bitmap) {
        Bundle b = new Bundle();
        b.putParcelable(BITMAP_EXTRA, bitmap);
        return b;
    }

    /**
     * Reads the bitmap stored by buildBundle and scales it to the cover image height; an absent
     * extra makes the size lookups throw, which handleException turns into a null result.
     */
    @Override
    public Bitmap execute(Context c, Bundle params, Handler resultHandler, JSAStoppableProcess stoppableProcess) throws Exception {
        // Retrieve params
        Bitmap original = params.getParcelable(BITMAP_EXTRA);

        // Resize the image
        float heightOriginal = original.getHeight();
        // The scaled width keeps the source aspect ratio: a 1200x800 bitmap gives a ratio of 1.5,
        // so a 300px target height yields a 450px width.
        float widthOriginal = original.getWidth();
        float ratioOriginal = widthOriginal / heightOriginal;

        // Get the required height
        final Resources res = c.getResources();
        // The dimension is converted to pixels and truncated toward zero, so a 300.7px value
        // becomes 300.
        int resizedHeight = (int) res.getDimension(R.dimen.tour_coverimageview_height);
        int resizedWidth = (int) ((float)resizedHeight * ratioOriginal);

        // Generate the resized bitmap
        Bitmap resizedbitmap = Bitmap.createScaledBitmap(original, resizedWidth, resizedHeight, true);

        // Return result
        mResult = resizedbitmap;
        return mResult;
    }


    /**
     * Reports the failure and yields null, so callers must treat null as "no resized image".
     */
    @Override
    public Bitmap handleException(Context c, Bundle params, Exception e, Handler resultHandler, JSAStoppableProcess stoppableProcess) {
        MYTRaygunUtil.sendException(e);
        return null;
    }

}
