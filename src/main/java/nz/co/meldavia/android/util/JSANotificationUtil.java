/*
 * Reads the text size and colour the platform uses for notification titles and body text, and
 * copies them onto custom RemoteViews layouts. getNotificationProperties builds a throwaway
 * notification with known placeholder strings, inflates its content view into a scratch
 * LinearLayout, and searches the resulting view tree for the TextViews showing those strings,
 * turning each into a NotificationTextStyle. getCachedNotificationProperties keeps the first
 * result in a static field that every later call reuses, and applyNotificationProperties reads
 * from that cache before pushing size and colour onto the caller's view IDs.
 * getNotificationPropertiesWithDefaults bypasses the cache and substitutes fixed defaults wherever
 * a style could not be found or the lookup failed.
 */
package nz.co.meldavia.android.util;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

/**
 * Utility class for dealing with notifications
 */
public final class JSANotificationUtil
{
    // Private Constants ___________________________________________________________________________

    /**
     * The default text size for notifications
     */
    private static final float DEFAULT_TEXT_SIZE = 11.0f;

    /**
     * The default text colour for notifications
     */
    private static final int DEFAULT_TEXT_COLOR = 0xFF000000;

    // Private Constants ___________________________________________________________________________

    private static final String DEFAULT_TITLE_TEXT   = "default title text";
    /**
     * The placeholder strings are both the text of the dummy notification and the keys the view
     * search matches on, so they must differ from each other or the title and content lookups
     * would find the same view.
     */
    private static final String DEFAULT_CONTENT_TEXT = "default content text";

    // Private Member Variables ____________________________________________________________________

    private static NotificationProperties sCachedNotificationProperties;

    // Public Static Methods _______________________________________________________________________

    public static NotificationProperties getCachedNotificationProperties(Context context)
    {
        NotificationProperties properties;
        // The first successful lookup is stored and never refreshed, so later calls ignore their
        // context argument; if getNotificationProperties throws, nothing is stored and the next
        // call tries again.
        if (sCachedNotificationProperties != null)
        {
            properties = sCachedNotificationProperties;
        }
        else
        {
            sCachedNotificationProperties = getNotificationProperties(context);
            properties = sCachedNotificationProperties;
        }
        return properties;
    }

    /**
     * Retrieve the applications notification properties.
     *
     * @param context {@link android.content.Context}
     * @return {@link nz.co.meldavia.android.util.JSANotificationUtil.NotificationProperties}
     */
    public static NotificationProperties getNotificationProperties(Context context)
    {
        // Fails fast on null before any notification is built;
        // getNotificationPropertiesWithDefaults catches this to fall back to its defaults.
        if (context == null) throw new IllegalArgumentException();
        final Notification ntf = new Notification();
        //construct a dummy notification
        //noinspection deprecation
        ntf.setLatestEventInfo(context, DEFAULT_TITLE_TEXT, DEFAULT_CONTENT_TEXT, null);

        //apply notification internally
        final LinearLayout parentLayout = new LinearLayout(context);
        // Inflating the notification's content view against the scratch parent gives real
        // TextViews whose size and colour reflect the platform's notification theme, and both
        // searches below run over this one tree.
        final ViewGroup notificationLayout = (ViewGroup) ntf.contentView.apply(context,
                                                                               parentLayout);

        //retrieve notification properties
        final NotificationProperties properties = new NotificationProperties();
        // Either style stays null when no TextView showing the matching placeholder text is found
        // anywhere in the tree.
        properties.mTitleStyle = getNotificationTextStyle(context,
                                                          notificationLayout,
                                                          DEFAULT_TITLE_TEXT);
        properties.mContentStyle = getNotificationTextStyle(context,
                                                            notificationLayout,
                                                            DEFAULT_CONTENT_TEXT);

        //tidy up
        parentLayout.removeAllViews();

        return properties;
    }

    /**
     * Attempt to get the default notification properties, with fall back to standard properties.
     *
     * @param context the context
     * @return a NotificationProperties object containing the default or fall back properties.
     */
    public static NotificationProperties getNotificationPropertiesWithDefaults(Context context)
    {
        NotificationProperties properties;
        try
        {
            // Goes straight to a fresh lookup rather than the cache, so each call rebuilds the
            // dummy notification.
            properties = getNotificationProperties(context);

            //apply default values to notification properties if they dont exist
            if (properties.mTitleStyle == null)
            {
                // A missing style is filled with the 11 sp default while any style that was found
                // is kept, so the returned object never has a null style.
                properties.mTitleStyle = new NotificationTextStyle(DEFAULT_TEXT_SIZE,
                                                                   DEFAULT_TEXT_COLOR);
            }
            if (properties.mContentStyle == null)
            {
                properties.mContentStyle = new NotificationTextStyle(DEFAULT_TEXT_SIZE,
                                                                     DEFAULT_TEXT_COLOR);
            }
        }
        catch (Exception e)
        {
            //something went wrong, just use defaults
            properties = new NotificationProperties();
            // Any exception, including the IllegalArgumentException for a null context, lands here
            // and yields a fresh object with both styles at the defaults.
            properties.mTitleStyle = new NotificationTextStyle(DEFAULT_TEXT_SIZE,
                                                               DEFAULT_TEXT_COLOR);
            properties.mContentStyle = new NotificationTextStyle(DEFAULT_TEXT_SIZE,
                                                                 DEFAULT_TEXT_COLOR);
        }
        return properties;
    }

    /**
     * Depth-first search of the view tree: children are visited in index order, a TextView is
     * matched on its exact text, and a nested ViewGroup is searched fully before moving on to the
     * next sibling, so the first match in that order wins. Returns null when nothing matches,
     * including when the group has no children.
     */
    private static NotificationTextStyle getNotificationTextStyle(Context context,
                                                                  ViewGroup notificationLayout,
                                                                  String searchText)
    {
        for (int i = 0; i < notificationLayout.getChildCount(); i++)
        {
            final View child = notificationLayout.getChildAt(i);
            if (child instanceof TextView)
            {
                final TextView childTextView = (TextView) child;
                final String childText = childTextView.getText().toString();
                // The child text comes from toString, so any spans are dropped and only the
                // characters are compared with the placeholder by JSAObjectUtil.equals.
                if (JSAObjectUtil.equals(childText, searchText))
                {
                    float size = childTextView.getTextSize();

                    //convert the size in px to sp
                    final DisplayMetrics metrics = new DisplayMetrics();
                    final WindowManager wm = ((WindowManager) context.getSystemService(
                            Context.WINDOW_SERVICE));
                    wm.getDefaultDisplay()
                      .getMetrics(metrics);
                    // getTextSize reports pixels; dividing by scaledDensity gives scaled pixels,
                    // the unit TextView.setTextSize(float) expects later in
                    // applyNotificationStyle. For example, 33 px on a display with scaledDensity
                    // 3.0 becomes 11 sp.
                    size = size / metrics.scaledDensity;

                    // Only the colour for the default state is taken; pressed or disabled colours
                    // in the state list are not kept.
                    final int color = childTextView.getTextColors()
                                                   .getDefaultColor();
                    return new NotificationTextStyle(size, color);
                }
            }
            else if (child instanceof ViewGroup)
            {
                //recurse
                final NotificationTextStyle result = getNotificationTextStyle(context,
                                                                              (ViewGroup) child,
                                                                              searchText);
                // A null result from a subtree means no match there, so the loop carries on with
                // the remaining siblings.
                if (result != null)
                {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Styles are applied only on devices below Honeycomb (API 11); on newer devices nothing is
     * changed and false is returned. Any exception, including the IllegalArgumentException from
     * applyNotificationProperties for a null context or RemoteViews, is logged through JSALogUtil
     * and also gives false.
     */
    public static boolean applyNotificationPropertiesForDeviceApiLevel(Context context,
                                                                       RemoteViews remoteViews,
                                                                       int titleViewId,
                                                                       int... subTextViewIds)
    {
        boolean success = false;
        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            {
                //only applied below api level 11
                success = applyNotificationProperties(context,
                                                      remoteViews,
                                                      titleViewId,
                                                      subTextViewIds);
            }
        }
        catch (Exception e)
        {
            JSALogUtil.e("error applying notification properties", e, JSANotificationUtil.class);
        }
        return success;
    }

    /**
     * Apply the applications notification properties to the supplied remote views.
     *
     * @param context        {@link android.content.Context}
     * @param remoteViews    {@link android.widget.RemoteViews}
     * @param titleViewId    {@link android.view.View#getId()}
     * @param subTextViewIds {@link android.view.View#getId()}
     * @return true if successful
     */
    public static boolean applyNotificationProperties(Context context,
                                                      RemoteViews remoteViews,
                                                      int titleViewId,
                                                      int... subTextViewIds)
    {
        // This check sits outside the try, so null arguments throw to the caller instead of
        // returning false.
        if (context == null || remoteViews == null) throw new IllegalArgumentException();
        boolean success;
        try
        {
            // Uses the cached properties, so the first call pays for building the dummy
            // notification and later calls reuse it; a style left null by the lookup is simply not
            // applied.
            final NotificationProperties properties = getCachedNotificationProperties(context);
            //apply style
            if (properties.getTitleStyle() != null)
            {
                applyNotificationStyle(remoteViews, titleViewId, properties.getTitleStyle());
            }
            if (properties.getContentStyle() != null)
            {
                // Every sub-text view gets the same content style; a null varargs array throws
                // inside the try and makes the method return false.
                for (int subTextViewId : subTextViewIds)
                {
                    applyNotificationStyle(remoteViews, subTextViewId, properties.getContentStyle());
                }
            }
            // True only means no exception occurred, even when neither style was found and no view
            // was touched.
            success = true;
        }
        catch (Exception e)
        {
            JSALogUtil.e("error applying notification properties", e, JSANotificationUtil.class);
            success = false;
        }
        return success;
    }

    public static void applyNotificationStyle(RemoteViews remoteViews,
                                              int textViewId,
                                              NotificationTextStyle notificationTextStyle)
    {
        if (remoteViews == null || notificationTextStyle == null) throw new IllegalArgumentException();
        // RemoteViews calls TextView.setTextSize(float) by name on the target view when applied;
        // that overload treats the value as sp, matching the unit stored in NotificationTextStyle.
        remoteViews.setFloat(textViewId, "setTextSize", notificationTextStyle.getTextSize());
        remoteViews.setTextColor(textViewId, notificationTextStyle.getTextColor());
    }

    // Public Members ______________________________________________________________________________

    /**
     * Holder class for notification text style.
     */
    public static class NotificationTextStyle
    {

        /**
         * The text size in scaled pixels.
         */
        private float mTextSize;

        /**
         * The text colour as an argb hex value.
         */
        private int mTextColor;

        /**
         * Private, so only the enclosing class can create styles; callers receive them from the
         * lookup methods and can only read them.
         */
        private NotificationTextStyle(float textSize, int textColor)
        {
            mTextSize = textSize;
            mTextColor = textColor;
        }

        public float getTextSize()
        {
            return mTextSize;
        }

        public int getTextColor()
        {
            return mTextColor;
        }
    }

    /**
     * Holder class for notification properties
     */
    public static class NotificationProperties
    {
        /**
         * Written directly by the enclosing utility methods, while outside code can only read them
         * through the getters; either may be null after getNotificationProperties.
         */
        private NotificationTextStyle mTitleStyle;
        private NotificationTextStyle mContentStyle;

        public NotificationTextStyle getTitleStyle()
        {
            return mTitleStyle;
        }

        public NotificationTextStyle getContentStyle()
        {
            return mContentStyle;
        }
    }
}
