package nz.co.meldavia.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.InputStream;

/**
 * This is a collection of util methods relating to bitmaps
 */

public class JSABitmapUtil {

    /**
     * Load a BitmapDrawable from a android.view.View.
     * @param context A Context to use to get Resources
     * @param view The view to render
     * @return an BitmapDrawable containing the view
     */
    @NonNull
    public static BitmapDrawable loadBitmapDrawableFromView(@NonNull Context context, @NonNull View view) {
        Bitmap bitmap;
        // A view with a parent is assumed to be laid out already, so it is drawn at its current
        // size. A detached view has to be measured first, which the other branch does.
        if (view.getParent() != null) {
            bitmap = loadBitmapFromView(view);
        } else {
            bitmap = loadUnparentedBitmapFromView(view);
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Renders a parented android.view.View as a Bitmap
     * @param view The View to render. This must be already added to a parent view and displayed
     * @return The rendered View as a Bitmap
     */
    @NonNull
    public static Bitmap loadBitmapFromView(@NonNull View view) throws IllegalArgumentException{
        if (view.getParent() == null) {
            throw new IllegalArgumentException("view: " + view + " does not have a parent");
        }

        if (view.getLayoutParams() == null) {
            throw new IllegalArgumentException("view: " + view + " does not have layout params");
        }

        // This re-lays out the view at its current bounds, so that its children are positioned
        // before drawing. If the view has not been laid out yet, its width or height is 0, and
        // createBitmap then throws.
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        Bitmap b = Bitmap.createBitmap(view.getWidth() , view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        view.draw(c);

        return b;
    }

    /**
     * Renders an non-parented android.view.View as a Bitmap, using unspecified dimensions as measure spec.
     * This means the bitmap will be as large as needed for the view to view itself
     * @param view The View to render. This must not be attached to a parent view
     * @return The rendered View as a Bitmap
     */
    @Deprecated
    @NonNull
    public static Bitmap loadUnparentedBitmapFromView(@NonNull View view) throws IllegalArgumentException{
        // The specs 0, 0 are MeasureSpec.UNSPECIFIED, so the bitmap is the view's preferred size.
        return loadUnparentedBitmapFromView(view, 0, 0);
    }


    /**
     * Renders an non-parented android.view.View as a Bitmap.
     *
     * @param view The View to render. This must not be attached to a parent view
     * @param widthMeasureSpec The measure spec to pass when getting the width of the view
     * @param heightMeasureSpec The measure spec to pass when getting the height of the view
     * @return The rendered View as a Bitmap
     */
    @NonNull
    public static Bitmap loadUnparentedBitmapFromView(@NonNull View view, int widthMeasureSpec, int heightMeasureSpec) throws IllegalArgumentException {
        // An attached view belongs to its parent's layout pass. Measuring and laying it out here
        // would fight with that pass, so only detached views are accepted.
        if (view.getParent() != null) {
            throw new IllegalArgumentException("view: " + view + " has a parent: " + view.getParent());
        }

        // The view must have layout params before it is measured. This overwrites any params the
        // caller set with WRAP_CONTENT in both directions.
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Passing 0 for both specs means UNSPECIFIED with a size of 0, so the view reports its
        // natural size. A measured size of 0 makes createBitmap throw.
        view.measure(widthMeasureSpec, heightMeasureSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);

        view.draw(c);

        return b;
    }

    /**
     * Loads a raw resource as a Bitmap
     * @param context A context to use to get Resources
     * @param resource The raw resource ID
     * @return The resource as a Bitmap
     */
    public static Bitmap loadBitmapResource(@NonNull Context context, int resource) {
        InputStream is = context.getResources().openRawResource(resource);
        // The stream is not closed here, and decoding returns null if the data is not a decodable
        // image.
        return BitmapFactoryInstrumentation.decodeStream(is);
    }

    /**
     * Masks a Bitmap (the mask should be a raw bitmap where each pxl is white with varying opacities). This uses the DST_IN
     * PorterDuff mode. The result has the size of the background; the mask is drawn centred on it
     * @param background The background bitmap that we will mask to its mask
     * @param mask The bitmap of the mask itself. Remember, the pixels here with 0 opacity will be replaced with transparent pixels. Pixels with varying alphas will be interpolated
     *             and masked, so that they'll end up as varying opacities of the source image
     * @return A new Bitmap copy of the background, with the mask applied to it, or null if either bitmap is null
     */
    public static Bitmap maskBitmap(Bitmap background, Bitmap mask) {
        if (background == null || mask == null) {
            return null;
        }

        Bitmap bm = Bitmap.createBitmap(background.getWidth(), background.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        // The background is drawn first with the default SRC_OVER mode, into an empty ARGB_8888
        // bitmap. This gives the destination pixels that DST_IN will then keep or fade.
        canvas.drawBitmap(background, 0, 0, paint);

        // DST_IN keeps the destination colour and multiplies its alpha by the mask's alpha. Where
        // the mask does not cover the background, the background is left unchanged.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // This centres the mask. If the mask is larger, the offset is negative. For example, a
        // 100-wide background and a 60-wide mask give an x offset of 20.
        canvas.drawBitmap(mask, (background.getWidth() - mask.getWidth()) / 2, (background.getHeight() - mask.getHeight()) / 2, paint);

        return bm;
    }

    /**
     * Rotates a given bitmap my given degrees. The returned bitmap will be large enough to fit the rotated image.
     *
     * @param bitmap The original bitmap that will be used as a source
     * @param degrees The number of degrees to rotate
     * @return A rotated Bitmap
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        if (bitmap == null) {
            return null;
        }

        double radians = JSAMathUtil.toRadians(degrees);
        // This is the width of the rotated image's bounding box, taken as the sum of the two
        // projected extents. For example, a 100x50 bitmap at 90 degrees gives |100*0| + |50*1|
        // = 50.
        float newWidth = (float) (Math.abs(bitmap.getWidth() * Math.cos(radians)) + Math.abs(bitmap.getHeight() * Math.sin(radians)));
        float newHeight = (float) (Math.abs(bitmap.getWidth() * Math.sin(radians)) + Math.abs(bitmap.getHeight() * Math.cos(radians)));
        Matrix matrix = new Matrix();
        // The image rotates about its own centre. The bitmap's integer width and height are halved
        // with integer division, so an odd size loses half a pixel.
        matrix.postRotate(degrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
        // This moves the rotated image's centre to the centre of the new canvas.
        matrix.postTranslate((newWidth - bitmap.getWidth()) / 2, (newHeight - bitmap.getHeight()) / 2);

        // Truncating to int can drop a fractional pixel from the edge. A size that rounds down to
        // 0 makes createBitmap throw.
        Bitmap rotatedBitmap = Bitmap.createBitmap((int) newWidth, (int) newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rotatedBitmap);
        Paint paint = new Paint();
        paint.setFilterBitmap(false);
        // Anti-aliasing is only needed for rotations that are not multiples of 90 degrees, because
        // at those angles the edges fall on exact pixel boundaries.
        paint.setAntiAlias(degrees % 90 != 0);
        canvas.drawBitmap(bitmap, matrix, paint);

        return rotatedBitmap;
    }

    /**
     * Tiles the ends of a bitmap to fit a larger size. This works by slicing one pixel off each end of the bitmap and
     * stretching that to fill the rest of the space.
     *
     * @param bitmap The original bitmap that will be used as a source
     * @param width The desired width. The height will be the same as the source
     * @return The squished bitmap
     */
    public static Bitmap tileBitmapEnds(Bitmap bitmap, int width) {
        return tileBitmapEnds(bitmap, width, 1);
    }

    /**
     * Tiles the ends of a bitmap to fit a larger size.This works by slicing given number of pixels off each end of the bitmap
     * and stretching that to fill the rest of the space.
     *
     * @param bitmap The original bitmap that will be used as a source
     * @param width The desired width. The height will be the same as the source
     * @param sliceWidth The width of the slices to use for the end squishing. This should be <= 1/2 the width of the source bitmap, and non-negative
     * @return The squished bitmap. This will return null if the bitmap isn't as wide as the slice width
     */
    public static Bitmap tileBitmapEnds(Bitmap bitmap, int width, int sliceWidth) {
        // A slice wider than the source cannot be cut, so the method returns null.
        if (bitmap == null || sliceWidth < 0 || sliceWidth > bitmap.getWidth()) {
            return null;
        }

        Bitmap tiledBitmap;

        // A source that is already at least as wide as the target is not cropped. A bitmap of the
        // same size is returned instead.
        if (bitmap.getWidth() >= width) {
            tiledBitmap = Bitmap.createBitmap(bitmap);
        } else {
            int sourceWidth = bitmap.getWidth();
            int sourceHeight = bitmap.getHeight();

            tiledBitmap = Bitmap.createBitmap(width, sourceHeight, Bitmap.Config.ARGB_8888);
            Bitmap leftSlice = Bitmap.createBitmap(bitmap, 0, 0, sliceWidth, sourceHeight);
            Bitmap rightSlice = Bitmap.createBitmap(bitmap, sourceWidth - sliceWidth, 0, sliceWidth, sourceHeight);

            Canvas canvas = new Canvas(tiledBitmap);

            // The source is centred. Each side is filled by stretching a slice over startOffset
            // pixels. For example, a width of 101 and a source of 50 give an offset of 25, and the
            // right fill covers 26 pixels.
            int startOffset = (width - sourceWidth) / 2;

            canvas.drawBitmap(leftSlice, new Rect(0, 0, sliceWidth, sourceHeight), new Rect(0, 0, startOffset, sourceHeight), null);
            canvas.drawBitmap(bitmap, new Rect(0, 0, sourceWidth, sourceHeight), new Rect(startOffset, 0, startOffset + sourceWidth, sourceHeight), null);
            canvas.drawBitmap(rightSlice, new Rect(0, 0, sliceWidth, sourceHeight), new Rect(startOffset + sourceWidth, 0, width, sourceHeight), null);
        }

        return tiledBitmap;
    }

    /**
     * Safely scales a bitmap, making one dimension or less to maxWidth or maxHeight, but still keeps the same ratio, using smooth scaling
     *
     * @param bitmap The original bitmap
     * @param maxWidth The max width for the scaled bitmap
     * @param maxHeight The max height for the scaled bitmap
     * @return The new bitmap the scaled. Smooth scaling is used. This will be at least one of maxWidth and maxHeight
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, Integer maxWidth, Integer maxHeight) {
        return scaleBitmap(bitmap, maxWidth, maxHeight, true);
    }

    /**
     * Safely scales a bitmap, making one dimension or less to maxWidth or maxHeight, but still keeps the same ratio, using smooth scaling
     *
     * @param bitmap The original bitmap
     * @param maxWidth The max width for the scaled bitmap
     * @param maxHeight The max height for the scaled bitmap
     * @param smooth A flag that specifies whether smooth scaling should be used. Think quality vs speed
     * @return The new bitmap the scaled. This will be at least one of maxWidth and maxHeight
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, Integer maxWidth, Integer maxHeight, boolean smooth) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || (maxWidth == null && maxHeight == null) ||
                (maxWidth != null && maxWidth <= 0) || (maxHeight != null && maxHeight <= 0)) {
            return null;
        }

        // MAX_VALUE is a starting point that min() always replaces when maxWidth is null, so only
        // the height limit applies.
        double scaleValue = Integer.MAX_VALUE;

        if (maxWidth != null) {
            // A single scale factor is used for both axes, which keeps the aspect ratio. For
            // example, a 200x100 bitmap with limits of 50 and 50 gives a factor of 0.25 and a
            // 50x25 result.
            scaleValue =  (double)maxWidth / bitmap.getWidth();
        }

        if (maxHeight != null) {
            scaleValue = Math.min(scaleValue, (double)maxHeight / bitmap.getHeight());
        }

        // The new size is truncated toward zero, so a very small factor can give a size of 0, and
        // createScaledBitmap throws on that.
        int newWidth = (int) (bitmap.getWidth() * scaleValue);
        int newHeight = (int)(bitmap.getHeight() * scaleValue);

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, smooth);
    }

    /**
     * Safely scales a bitmap, making the smallest dimension to at least minWidth or minHeight, and still maintaining aspect ratio, using smooth scaling
     *
     * @param bitmap The original bitmap
     * @param minWidth The minimum width for the scaled bitmap
     * @param minHeight The minimum height for the scaled bitmap
     * @return The new bitmap the scaled. Smooth scaling is used. This will be at least one of minWidth and minHeight
     */
    public static Bitmap scaleLargerBitmap(Bitmap bitmap, Integer minWidth, Integer minHeight) {
        return scaleLargerBitmap(bitmap, minWidth, minHeight, true);
    }

    /**
     * Safely scales a bitmap, making the smallest dimension to at least minWidth or minHeight, and still maintaining aspect ratio
     *
     * @param bitmap The original bitmap
     * @param minWidth The minimum width for the scaled bitmap
     * @param minHeight The minimum height for the scaled bitmap
     * @param smooth A flag that specifies whether smooth scaling should be used
     * @return The new bitmap the scaled. This will be at least one of minWidth and minHeight
     */
    public static Bitmap scaleLargerBitmap(Bitmap bitmap, Integer minWidth, Integer minHeight, boolean smooth) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0 || (minWidth == null && minHeight == null) ||
                (minWidth != null && minWidth <= 0) || (minHeight != null && minHeight <= 0)) {
            return null;
        }

        // MIN_VALUE is a starting point that max() always replaces when minWidth is null.
        double scaleValue = Integer.MIN_VALUE;

        if (minWidth != null) {
            scaleValue =  (double) minWidth / bitmap.getWidth();
        }

        if (minHeight != null) {
            // The larger factor is used, so both minimums are met. For example, a 200x100 bitmap
            // with minimums of 50 and 50 gives a factor of 0.5 and a 100x50 result.
            scaleValue = Math.max(scaleValue, (double) minHeight / bitmap.getHeight());
        }

        int newWidth = (int) (bitmap.getWidth() * scaleValue);
        int newHeight = (int)(bitmap.getHeight() * scaleValue);

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, smooth);
    }

    /**
     * Crop a given bitmap to a given aspect ratio (i.e. the final
     * bitmap will have the same aspect ratio as ratioWidth:ratioHeight)
     *
     * @param bitmap The bitmap to crop
     * @param ratioWidth The integer width part of the ratio
     * @param ratioHeight The integer height part of the ratio
     * @return The new cropped bitmap. The crop is centred
     */
    public static Bitmap cropBitmapToRatio(Bitmap bitmap, int ratioWidth, int ratioHeight) {
        return cropBitmapToRatio(bitmap, ratioWidth, ratioHeight, Gravity.CENTER);
    }

    /**
     * Crop a given bitmap to a given aspect ratio (i.e. the final
     * bitmap will have the same aspect ratio as ratioWidth:ratioHeight)
     *
     * @param bitmap The bitmap to crop
     * @param ratioWidth The integer width part of the ratio
     * @param ratioHeight The integer height part of the ratio
     * @return The new cropped bitmap. The crop is centred
     */
    public static Bitmap cropBitmapToRatioAndRecycle(Bitmap bitmap, int ratioWidth, int ratioHeight) {
        return cropBitmapToRatioAndRecycle(bitmap, ratioWidth, ratioHeight, Gravity.CENTER);
    }

    /**
     * Crop a given bitmap to a given aspect ratio (i.e. the final
     * bitmap will have the same aspect ratio as ratioWidth:ratioHeight)
     *
     * @param bitmap The bitmap to crop
     * @param ratioWidth The integer width part of the ratio
     * @param ratioHeight The integer height part of the ratio
     * @param gravity The gravity marker for where to crop. Use any combination of the constants in {@link android.view.Gravity}, where FILL and CLIP both default to standard behaviour
     * @return The new cropped bitmap. The cropped part will be dependent on the gravity
     * @throws IllegalArgumentException If the bitmap is null, or the aspect ratio is <= 0
     */
    public static Bitmap cropBitmapToRatio(Bitmap bitmap, int ratioWidth, int ratioHeight, int gravity) {
        if (bitmap == null || ratioHeight <= 0 || ratioWidth <= 0) {
            throw new IllegalArgumentException();
        }

        double ratio = (double)ratioWidth / ratioHeight;
        return cropBitmapToRatio(bitmap, ratio, gravity);
    }

    /**
     * Crop a given bitmap to a given aspect ratio (i.e. the final
     * bitmap will have the same aspect ratio as ratioWidth:ratioHeight)
     *
     * @param bitmap The bitmap to crop
     * @param ratioWidth The integer width part of the ratio
     * @param ratioHeight The integer height part of the ratio
     * @param gravity The gravity marker for where to crop. Use any combination of the constants in {@link android.view.Gravity}, where FILL and CLIP both default to standard behaviour
     * @return The new cropped bitmap. The cropped part will be dependent on the gravity
     * @throws IllegalArgumentException If the bitmap is null, or the aspect ratio is <= 0
     */
    public static Bitmap cropBitmapToRatioAndRecycle(Bitmap bitmap, int ratioWidth, int ratioHeight, int gravity) {
        if (bitmap == null || ratioHeight <= 0 || ratioWidth <= 0) {
            throw new IllegalArgumentException();
        }

        double ratio = (double)ratioWidth / ratioHeight;
        return cropBitmapToRatioAndRecycle(bitmap, ratio, gravity);
    }

    /**
     * Crop a given bitmap to a given aspect ratio (i.e. the final
     * bitmap will have a width equal to its height * ratio)
     *
     * @param bitmap The bitmap to crop
     * @param ratio The aspect ratio (a value of 1 would create a square, 2 would be twice as wide as tall)
     * @param gravity The gravity marker for where to crop. Use any combination of the constants in {@link android.view.Gravity}, where FILL and CLIP both default to standard behaviour
     * @return The new cropped bitmap. The cropped part will be dependent on the gravity
     * @throws IllegalArgumentException If the aspect ratio is < 0
     */
    public static Bitmap cropBitmapToRatio(Bitmap bitmap, double ratio, int gravity) {
        return cropBitmapToRatio(bitmap, ratio, gravity, false);
    }

    /**
     * Crop a given bitmap to a given aspect ratio (i.e. the final
     * bitmap will have a width equal to its height * ratio)
     *
     * @param bitmap The bitmap to crop
     * @param ratio The aspect ratio (a value of 1 would create a square, 2 would be twice as wide as tall)
     * @param gravity The gravity marker for where to crop. Use any combination of the constants in {@link android.view.Gravity}, where FILL and CLIP both default to standard behaviour
     * @return The new cropped bitmap. The cropped part will be dependent on the gravity
     * @throws IllegalArgumentException If the aspect ratio is < 0
     */
    public static Bitmap cropBitmapToRatioAndRecycle(Bitmap bitmap, double ratio, int gravity) {
        return cropBitmapToRatio(bitmap, ratio, gravity, true);
    }

    public static Bitmap cropBitmapToRatio(Bitmap bitmap, double ratio, int gravity, boolean recycleBitmap) {
        // An empty bitmap is returned unchanged, even when recycling was asked for. Note that a
        // null bitmap is not checked here.
        if (bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return bitmap;
        }

        if (ratio < 0) {
            throw new IllegalArgumentException();
        }

        float bitmapRatio = ((float) bitmap.getWidth()) / ((float) bitmap.getHeight());

        // This compares exact floating-point values. A ratio that is only close to the bitmap's
        // ratio falls through to an almost full-size crop.
        if (ratio == bitmapRatio) {
            return bitmap;
        }

        // If the target is wider than the bitmap, the full width is kept and the height is
        // trimmed. Otherwise the width is trimmed. For example, a 200x100 bitmap at a ratio of 1
        // gives a 100x100 crop.
        int cropWidth = ratio > bitmapRatio ? bitmap.getWidth() : (int) (bitmap.getHeight() * ratio);
        int cropHeight = ratio > bitmapRatio ? (int) (bitmap.getWidth() / ratio) : bitmap.getHeight();

        int cropWidthRemains = bitmap.getWidth() - cropWidth;
        int cropHeightRemains = bitmap.getHeight() - cropHeight;

        int horizontalGravity = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        int verticalGravity = gravity & Gravity.VERTICAL_GRAVITY_MASK;

        // Any horizontal gravity other than LEFT or CENTER_HORIZONTAL, including RIGHT and none,
        // aligns the crop to the far edge.
        int x = horizontalGravity == Gravity.LEFT ? 0 : (horizontalGravity == Gravity.CENTER_HORIZONTAL ? cropWidthRemains / 2 : cropWidthRemains);
        // The same applies vertically: any vertical gravity other than TOP or CENTER_VERTICAL
        // aligns the crop to the bottom.
        int y = verticalGravity == Gravity.TOP ? 0 : (verticalGravity == Gravity.CENTER_VERTICAL ? cropHeightRemains / 2 : cropHeightRemains);

        Bitmap newBitmap = Bitmap.createBitmap(bitmap, x, y, cropWidth, cropHeight);
        // createBitmap can return the source itself. Recycling the source in that case would
        // invalidate the returned bitmap.
        if (recycleBitmap && newBitmap != bitmap) {
            bitmap.recycle();
        }

        return newBitmap;
    }

    /**
     * Clones a Bitmap, creating a totally different object to the original
     * @param bitmap The Bitmap to clone
     * @return A new Bitmap, with the equivalent property values as the bitmap passed in
     * @throws IllegalArgumentException If the bitmap is null
     */
    public static Bitmap cloneBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap cannot be null");
        }

        // The copy keeps the source's config. A source whose config is null makes createBitmap
        // throw.
        Bitmap b = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas c = new Canvas(b);
        c.drawBitmap(bitmap,0,0,new Paint());

        return b;
    }
}
