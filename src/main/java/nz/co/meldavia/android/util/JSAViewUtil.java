package nz.co.meldavia.android.util;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

/**
 * <p><code>JSAViewUtil</code> is a utility class providing services to Android views.</p>
 */
@SuppressWarnings("unused")
public class JSAViewUtil
{
    /**
     * Sets the specified view's background drawable, using code appropriate for the
     * Android version requirements.
     * @param view the view to set the background of
     * @param background the background Drawable, or null to set no background
     * @throws IllegalArgumentException if the argument is inappropriate
     * @see View#setBackground(Drawable)
     */
    @SuppressLint("NewApi")
	public static void setBackground(View view, Drawable background)
    {
        if (view == null) throw new IllegalArgumentException();
        // setBackground exists only from API 16, so older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            view.setBackgroundDrawable(background);
        }
        else
        {
            view.setBackground(background);
        }
    }

    /**
     * Tries to fix the CLAMP/REPEAT issue in Android pre-ICE regarding background
     * drawable a {@link BitmapDrawable}.
     * @param view the view to set the background of
     * @throws IllegalArgumentException if the argument is inappropriate
     */
    public static void fixBackgroundRepeat(View view)
    {
        if (view == null) throw new IllegalArgumentException();
        // The workaround runs only on devices older than Ice Cream Sandwich.
        if (!JSADeviceUtil.isIceCreamSandwich())
        {
            // A one-element array is used as a holder for the current background drawable.
            Drawable[] background = new Drawable[1];
            background[0] = view.getBackground();
            if (background[0] != null && background[0] instanceof BitmapDrawable)
            {
                BitmapDrawable bmp = (BitmapDrawable) background[0];
                bmp.mutate();  // make sure that we aren't sharing state anymore
                // The tile mode is first set to CLAMP and then to REPEAT, so the final value
                // differs from the previous one and the repeat setting gets applied again.
                bmp.setTileModeXY(Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            }
        }
    }

    /**
     * Returns the bounds of the specified view.
     * @param view the view to compute bounds for
     * @return the view bounds
     * @throws IllegalArgumentException if the argument is inappropriate
     */
    public static Rect getViewBounds(View view)
    {
        if (view == null) throw new IllegalArgumentException();
        // The bounds come from getLeft/getTop/getRight/getBottom, so they are relative to the
        // parent view, not to the screen.
        return new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    /**
     * Searches the view hierarchies of the specified starting views in the order
     * they are provided and returns the view of the given ID. This method returns
     * null if no views of the given ID are found.
     * @param id the ID of the view to search
     * @param startViews the starting points of the view search, in order
     * @return the view, or null if not found
     * @throws IllegalArgumentException if the argument is inappropriate
     */
    public static View findViewById(int id, View... startViews)
    {
        // A missing or empty vararg is rejected, but null entries inside it are allowed and
        // skipped.
        if (startViews == null || startViews.length == 0) throw new IllegalArgumentException();
        for (View startView : startViews)
        {
            if (startView != null)
            {
                View result = startView.findViewById(id);
                // The first match wins, so earlier start views take priority over later ones with
                // the same ID.
                if (result != null) return result;
            }
        }
        return null;
    }
    
}
