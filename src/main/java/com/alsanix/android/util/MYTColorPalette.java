package com.alsanix.android.util;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.annotation.NonNull;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.eo.object.MYTAppData;
import com.alsanix.android.eo.object.MYTTour;

import java.io.Serializable;

import nz.co.meldavia.android.util.JSALogUtil;

public class MYTColorPalette implements Serializable {

    /**
     * Fixed so that stored palettes stay readable as long as the serialized fields stay
     * compatible.
     */
    private static final long serialVersionUID = -4807272948886804373L;

    public String mTitleBar, mTextColor, mBackground, mAccent, mDownloadButton, mCouponButton, mDeleteButton, mStartButton;

    /**
     * These fields are not changed by either setColors method and keep these values unless they
     * are assigned directly.
     */
    public String mActionBarText = "#FFFFFF";
    public String mTextPressedState = "#FFFFFF";

    public String mPotentialActionButtonColor = "#00CE61";
    public String mPotentialActionTextColor = "#FFFFFF";

    // **************************************************
    //
    // Cached colors (may be slower to recalculate them every time, depending on how often we need them)
    //
    // **************************************************

    // Cached colors.
    private transient Integer mSecondaryColor;
    private transient Integer mDefaultBackgroundPressedColor;
    private transient Integer mImageScrollerBackgroundColor;
    private transient Integer mDisabledButtonStrokeColor;
    private transient Integer mDisabledButtonBackgroundColor;
    private transient Integer mAudioViewBackgroundColor;
    private transient Integer mSearchViewBackgroundColor;

    // Cached color selectors (may be slower to recalculate them every time, depending on how often we need them)
    private transient ColorStateList mTextColorSelector;
    private transient ColorStateList mSecondaryTextColorSelector;
    private transient ColorStateList mAudioViewButtonBackgroundColorSelector;
    private transient ColorStateList mButtonTextColorSelector;
    private transient StateListDrawable mTourStopBackgroundColorSelector;
    private transient StateListDrawable mTourSubStopBackgroundColorSelector;
    private transient StateListDrawable mImageViewColorFilterSelector;
    private transient StateListDrawable mNormalBackgroundColorSelector;

    // Cached gradient drawable styles.
    private transient GradientDrawable mDividerStyle;
    private transient GradientDrawable mFullDividerStyle;
    private transient GradientDrawable mImageSelectorStyle;
    private transient StateListDrawable mNextStopButtonStyle;
    private transient GradientDrawable mPreviousStopButtonStyle;
    private transient GradientDrawable mDescriptionButtonStyle;
    private transient GradientDrawable mBlurDrawable;

    // Cache for recolored bitmaps there size can vary.
    private transient LruCache<String, Bitmap> mMemoryCache;

    //whether the theme is considered dark
    private boolean mIsDarkTheme;
    //button edges corner radius in pixels
    public static final int BUTTON_CORNER_RADIUS = 10;
    //button edges stroke width in pixels
    public static final int BUTTON_STROKE = 1;

    //this is a list of icon keys we need to compute dynamically
    public static final String KEY_ICON_ARROW_RIGHT = "KEY_ICON_ARROW_RIGHT";
    public static final String KEY_ICON_POINT_COUNT = "KEY_ICON_POINT_COUNT";
    public static final String KEY_ICON_AUDIO_COUNT = "KEY_ICON_AUDIO_COUNT";
    public static final String KEY_ICON_VIDEO_COUNT = "KEY_ICON_VIDEO_COUNT";
    public static final String KEY_ICON_DOWNLOAD = "KEY_ICON_DOWNLOAD";
    public static final String KEY_ICON_CAMERA = "KEY_ICON_CAMERA";
    public static final String KEY_ICON_DURATION = "KEY_ICON_DURATION";
    public static final String KEY_ICON_DISTANCE_ONE_WAY = "KEY_ICON_DISTANCE_ONE_WAY";
    public static final String KEY_ICON_DISTANCE_RETURN = "KEY_ICON_DISTANCE_RETURN";
    public static final String KEY_ICON_TOUR_DOWNLOAD = "KEY_ICON_TOUR_DOWNLOAD";
    public static final String KEY_ICON_VIEW_ON_MAP = "KEY_ICON_VIEW_ON_MAP";
    public static final String KEY_ICON_VIEW_EMAIL = "KEY_ICON_VIEW_EMAIL";
    public static final String KEY_ICON_VIEW_PHONE = "KEY_ICON_VIEW_PHONE";
    public static final String KEY_ICON_VIEW_WEB = "KEY_ICON_VIEW_WEB";
    public static final String KEY_ICON_VIEW_FACEBOOK = "KEY_ICON_VIEW_FACEBOOK";
    public static final String KEY_ICON_VIEW_TWITTER = "KEY_ICON_VIEW_TWITTER";

    public static final String KEY_ICON_CATEGORIES_ARROW = "KEY_ICON_CATEGORIES_ARROW";
    public static final String KEY_ICON_SEARCH = "KEY_ICON_SEARCH";
    public static final String KEY_ICON_SEARCH_CLOSE = "KEY_ICON_SEARCH_CLOSE";

    public static final String KEY_PRESSED = "KEY_PRESSED";
    public static final String KEY_SUBSTOP_DOT = "KEY_SUBSTOP_DOT";

    public static final String KEY_MENU_SETTINGS = "KEY_MENU_SETTINGS";
    public static final String KEY_MENU_OPEN_IN_BROWSER = "KEY_MENU_OPEN_IN_BROWSER";
    public static final String KEY_MENU_CAMERA = "KEY_MENU_CAMERA";
    public static final String KEY_MENU_DELETE = "KEY_MENU_DELETE";
    public static final String KEY_MENU_CLOSE = "KEY_MENU_CLOSE";
    public static final String KEY_MENU_SHARE = "KEY_MENU_SHARE";
    public static final String KEY_MENU_MAP = "KEY_MENU_MAP";
    public static final String KEY_MENU_GEOFENCE = "KEY_MENU_GEOFENCE";

    public static final String KEY_MENU_TOURMAP_LAYERS = "KEY_MENU_TOURMAP_LAYERS";
    public static final String KEY_MENU_TOURMAP_CENTER = "KEY_MENU_TOURMAP_CENTER";
    public static final String KEY_MENU_TOURMAP_FOLLOW = "KEY_MENU_TOURMAP_FOLLOW";
    public static final String KEY_MENU_TOURMAP_COMPASS = "KEY_MENU_TOURMAP_COMPASS";
    public static final String KEY_MENU_TOURMAP_ARROW_EMPTY = "KEY_MENU_TOURMAP_ARROW_EMPTY";
    public static final String KEY_MENU_TOURMAP_ARROW_FILLED = "KEY_MENU_TOURMAP_ARROW_FILLED";
    public static final String KEY_MENU_TOURMAP_DIRECTIONS = "KEY_MENU_TOURMAP_DIRECTIONS";
    public static final String KEY_MENU_ACTIONBARSPLIT = "KEY_MENU_ACTIONBARSPLIT";

    public static final String KEY_MAP_CLUSTER = "KEY_MAP_CLUSTER";
    public static final String KEY_MAP_CLUSTER_ITEM = "KEY_MAP_CLUSTER_ITEM";

    /**
     * Defaults are set before anything else, so every color field holds a parseable value even
     * when no data object is given.
     */
    public MYTColorPalette() {
        useDefaultColors();
        initialiseCache();
    }

    public MYTColorPalette(MYTAppData application) {
        // Runs the default constructor first, so values that fail validation fall back to the
        // defaults.
        this();
        setColors(application);
    }

    public MYTColorPalette(MYTTour tour, MYTAppData application) {
        this();
        setColors(tour, application);
    }

    // **************************************************
    //
    // Default colors (also: Fallback colors)
    //
    // **************************************************

    /**
     * Set default color palette.
     */
    private void useDefaultColors()
    {
        mTitleBar        = "#665544";
        mTextColor       = "#665544";
        mBackground      = "#F4F0E4";
        mAccent          = "#EE9988";
        mDownloadButton  = "#FF8800";
        mCouponButton    = "#A3A3A3";
        mDeleteButton    = "#EE4422";
        mStartButton     = "#00CC66";

        mIsDarkTheme = true;
    }

    // **************************************************
    //
    // Set new theme colors
    //
    // **************************************************

    /**
     * Set the color palette to the colors indicates in given application object.
     * @param application The application object that may or may not have the details to construct color scheme
     */
    public void setColors(MYTAppData application)
    {
        // Try to use the values given in the application object, validate them and keep the
        // current color otherwise.
        if (validateColor(application.mTitleBarColor))
            mTitleBar = application.mTitleBarColor;

        if (this.validateColor(application.mTextColor))
            mTextColor = application.mTextColor;

        if (this.validateColor(application.mPageBackgroundColor))
            mBackground = application.mPageBackgroundColor;

        if (this.validateColor(application.mAccentColor))
            mAccent = application.mAccentColor;

        if (this.validateColor(application.mDownloadButtonColor))
            mDownloadButton = application.mDownloadButtonColor;

        if (this.validateColor(application.mCouponButtonColor))
            mCouponButton = application.mCouponButtonColor;

        if (this.validateColor(application.mDeleteButtonColor))
            mDeleteButton = application.mDeleteButtonColor;

        if (this.validateColor(application.mStartButtonColor))
            mStartButton = application.mStartButtonColor;

        // TODO: Is dark theme
        setIsDarkTheme();
        mIsDarkTheme = true;

        //pre-cache common icons
        preCacheIcons();
    }

    /**
     * Use custom theme colors from given {@link MYTTour} object.
     * Use application colors for fallback.
     *
     * @param tour The tour whose colors are preferred.
     * @param application The application whose colors are used as fallback; may be null.
     */
    public void setColors(MYTTour tour, MYTAppData application) {

        if (validateColor(tour.mPageBackgroundColor)) {
            mBackground   = tour.mPageBackgroundColor;
        } else if (application != null && validateColor(application.mPageBackgroundColor)) {
            mBackground   = application.mPageBackgroundColor;
        }

        if (validateColor(tour.mTitleBarColor)) {
            mTitleBar   = tour.mTitleBarColor;
        } else if (application != null && validateColor(application.mTitleBarColor)) {
            mTitleBar   = application.mTitleBarColor;
        }

        if (validateColor(tour.mTextColor)) {
            mTextColor       = tour.mTextColor;
        } else if (application != null && validateColor(application.mTextColor)) {
            mTextColor       = application.mTextColor;
        }

        if (validateColor(tour.mAccentColor)) {
            mAccent           = tour.mAccentColor;
        } else if (application != null && validateColor(application.mAccentColor)) {
            mAccent           = application.mAccentColor;
        }

        if (validateColor(tour.mDownloadButtonColor)) {
            mDownloadButton   = tour.mDownloadButtonColor;
        } else if (application != null && validateColor(application.mDownloadButtonColor)) {
            mDownloadButton   = application.mDownloadButtonColor;
        }

        if (validateColor(tour.mStartButtonColor)) {
            mStartButton       = tour.mStartButtonColor;
        } else if (application != null && validateColor(application.mStartButtonColor)) {
            mStartButton       = application.mStartButtonColor;
        }

        if (validateColor(tour.mDeleteButtonColor)) {
            mDeleteButton   = tour.mDeleteButtonColor;
        } else if (application != null && validateColor(application.mDeleteButtonColor)) {
            mDeleteButton   = application.mDeleteButtonColor;
        }

        if (validateColor(tour.mCouponButtonColor)) {
            mCouponButton   = tour.mCouponButtonColor;
        } else if (application != null && validateColor(application.mCouponButtonColor)) {
            mCouponButton   = application.mCouponButtonColor;
        }

        // Placed after the title bar color has been resolved, because the check reads it.
        setIsDarkTheme();
        mIsDarkTheme = true;
    }

    /**
     * Make sure the passed String is tested for validity.
     * @param color The hex-String to test.
     * @return Whether it is safe to use the color String.
     */
    private boolean validateColor(String color)
    {
        boolean hasColor = !TextUtils.isEmpty(color);
        if (hasColor)
        {
            // TODO: Test resulting color values

            try {
                Color.parseColor(color);
            } catch (Exception e) {
                e.printStackTrace();
                hasColor = false;
            }
        }

        return hasColor;
    }

    // **************************************************
    //
    // Getter for current theme colors
    //
    // **************************************************

    /**
     * Retrieve the title bar color.
     *
     * @return The title bar color.
     */
    public int getTitleBarColor() {
        return Color.parseColor(mTitleBar);
    }

    /**
     * Get the foreground color that guarantees readability on the background color.
     * TODO: Currently we use TextColor for all foreground stuff! NEED TO FIX IT!
     *
     * @return The foreground color that guarantees readability on the background color.
     */
    public int getForegroundColor() {
        return Color.parseColor(mTextColor);
    }

    /**
     * Nota bene: use {@see MYTColorPalette#getForegroundColor()} instead.
     * Retrieve the text color.
     *
     * @return The text color.
     */
    public int getTextColor() {
        return getForegroundColor();
    }

    /**
     * The primary color for everything in the app that not other color scheme elements define.
     *
     * @return The primary color for everything in the app that not other color scheme elements define.
     */
    public int getBackgroundColor() {
        return Color.parseColor(mBackground);
    }

    /**
     * The accent color can be used to highlight elements and have it stand out.
     *
     * @return The accent color can be used to highlight elements and have it stand out.
     */
    public int getAccentColor() {
        return Color.parseColor(mAccent);
    }

    /**
     * Retrieve the delete button color.
     *
     * @return The delete button color.
     */
    public int getDeleteButtonColor() {
        return Color.parseColor(mDeleteButton);
    }

    /**
     * Retrieve the download button color.
     *
     * @return The download button color.
     */
    public int getDownloadButtonColor() {
        return Color.parseColor(mDownloadButton);
    }

    /**
     * Retrieve the start button color.
     *
     * @return The start button color.
     */
    public int getStartButtonColor() {
        return Color.parseColor(mStartButton);
    }

    /**
     * Retrieve the coupon button color.
     *
     * @return The coupon button color.
     */
    public int getCouponButtonColor() {
        return Color.parseColor(mCouponButton);
    }

    //block: POTENTIAL ACTION
    public int getPotentialActionButtonColor() {
        return Color.parseColor(mPotentialActionButtonColor);
    }

    public int getPotentialActionTextColor() {
        return Color.parseColor(mPotentialActionTextColor);
    }

    /**
     * Builds an 80% alpha version by putting the alpha byte "CC" (204 of 255) in front of the six
     * hex digits, so the field must be in "#RRGGBB" form; an eight-digit value would give ten
     * digits and Color.parseColor would throw.
     */
    public int getPotentialActionButtonPressedColor() {
        String color = "#CC";
        return Color.parseColor(color + mPotentialActionButtonColor.substring(1, mPotentialActionButtonColor.length()));
    }

    // **************************************************
    //
    // Getter for explicitly defined colors
    //
    // **************************************************

    public boolean isDarkTheme() {
        if (MYTApplication.isDebugging()) {
            JSALogUtil.e("mIsDarkTheme? " + mIsDarkTheme);
        }
        return mIsDarkTheme;
    }

    /**
     * Reads the parsed title bar color, so it must run after mTitleBar has been set. The HSV value
     * is the largest of the three channels divided by 255. Example: the default "#665544" has 0x66
     * = 102 as its largest channel, 102 / 255 = 0.4, which is below 0.5, so it counts as dark.
     */
    private void setIsDarkTheme() {
        int color = getTitleBarColor();

        //HSV Color Scheme: [0] - Hu (color) [0-360]; [1] - Sat (saturation) [0-1]; [2] - Value (brightness) [0-1]
        float[] hsv = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), hsv);

        float brightness = hsv[2];
        mIsDarkTheme = brightness < 0.5;
    }

    /**
     * Returns the action bar text color as a color int.
     *
     * @return The action bar text color.
     */
    public int getActionBarTextColor() {
        return Color.parseColor(mActionBarText);
    }

    public int getActionBarIconColor() {
        return Color.parseColor(mActionBarText);
    }

    public int getActionBarSplitIconColor() {
        return getForegroundColor();
    }

    /**
     * Returns the text pressed state color as a color int.
     *
     * @return The text pressed state color.
     */
    public int getTextPressedColor() {
        return Color.parseColor(mTextPressedState);
    }

    /**
     * Returns the map marker text color as a color int.
     *
     * @return The map marker text color.
     */
    public int getMapMarkerTextColor() {
        return Color.parseColor(mActionBarText);
    }

    /**
     * Returns the map info window text color as a color int.
     * Always black.
     *
     * @return The map info window text color.
     */
    public int getMapInfoWindowTextColor() {
        return Color.parseColor("#000000");
    }

    /**
     * Return the tab indicator color based on the title bar color.
     *
     * @return The tab indicator color.
     */
    public int getActionBarTabColor() {
        //-- prefixing an 80% alpha to the title bar color.
        String color = "#CC";
        // The "CC" prefix is 204 of 255, the 80% alpha the existing comment names; it replaces
        // the alpha of the parsed title bar color.
        return (Integer.parseInt(color.substring(1), 16) << 24) | (getTitleBarColor() & 0x00FFFFFF);
    }

    /**
     * Returns the action bar split color.
     *
     * @return The action bar split color.
     */
    public int getActionBarSplitColor() {
        return getBackgroundColor();
    }

    /**
     * Returns the divider color.
     *
     * @return The divider color.
     */
    public int getDividerColor() {
        return getSecondaryColor();
    }

    /**
     * Returns the action button color as a color int.
     *
     * @return The action button color.
     */
    public int getTourDetailsActionButtonTextColor() {
        return Color.parseColor(mActionBarText);
    }

    /**
     * Get a custom color that is easy to read on the {@link #getBackgroundColor()}.
     *
     * @return A custom color that is easy to read on the {@link #getBackgroundColor()}.
     */
    public int getSecondaryColor() {
        // Computed once: the text color moved halfway to white, for example 0x66 becoming 0xB2.
        if (mSecondaryColor == null) {
            mSecondaryColor = calculateColorPercentage(getTextColor(), 0.5f);
        }
        return mSecondaryColor;
    }

    /**
     * Returns the transparent background color as a color int.
     *
     * @return The transparent background color.
     */
    public int getCollectionDetailsTransparentBackgroundColor() {
        // The "B3" prefix is 179 of 255, roughly 70% alpha; it replaces the alpha of the parsed
        // title bar color.
        String color = "#B3";
        return (Integer.parseInt(color.substring(1), 16) << 24) | (getTitleBarColor() & 0x00FFFFFF);
    }

    /**
     * Returns the collection details arrow color as a color int.
     *
     * @return The collection details arrow color.
     */
    public int getCollectionDetailsArrowColor() {
        return getActionBarTextColor();
    }

    /**
     * Returns the search view background color.
     *
     * @return The search view background color.
     */
    public int getSearchViewBackgroundColor() {
        // The background color moved halfway to white, computed once.
        if (mSearchViewBackgroundColor == null) {
            mSearchViewBackgroundColor = calculateColorPercentage(getBackgroundColor(), 0.5f);
        }
        return mSearchViewBackgroundColor;
    }

    public Drawable getAudioViewBackground() {
        return getDefaultSelectedBackgroundColorSelector();
    }

    public int getImageScrollerBackground() {
        return getBackgroundColor();
    }

    public int getDefaultBackgroundPressedColor() {
        if (mDefaultBackgroundPressedColor == null) {
            // The title bar color moved halfway to white, computed once.
            mDefaultBackgroundPressedColor = calculateColorPercentage(getTitleBarColor(), 0.5f);
        }
        return mDefaultBackgroundPressedColor;
    }

    public int getDisabledButtonStrokeColor() {
        if (mDisabledButtonStrokeColor == null) {
            // The foreground color moved 70% of the way to white, computed once.
            mDisabledButtonStrokeColor = calculateColorPercentage(getForegroundColor(), 0.7f);
        }
        return mDisabledButtonStrokeColor;
    }

    public int getDisabledButtonBackgroundColor() {
        if (mDisabledButtonBackgroundColor == null) {
            // The background color moved 70% of the way to white, computed once.
            mDisabledButtonBackgroundColor = calculateColorPercentage(getBackgroundColor(), 0.7f);
        }
        return mDisabledButtonBackgroundColor;
    }

    /**
     * Returns the selected image overlay color as a color int.
     *
     * @return The selected image overlay color.
     */
    public int getSelectedImageOverlayColor() {
        //-- prefixing a 30% alpha to the title bar color.
        String color = "#4D";
        // The "4D" prefix is 77 of 255, the 30% alpha the existing comment names; it replaces the
        // alpha of the parsed title bar color.
        return (Integer.parseInt(color.substring(1), 16) << 24) | (getTitleBarColor() & 0x00FFFFFF);
    }

    /**
     * This is an easy way to get a shade of a color.
     * @param color The base color.
     * @param percentage How far to move each channel towards white (0-1).
     * @return The lightened color.
     */
    private int calculateColorPercentage(Integer color, float percentage) {

        float newRed = ((float) Color.red(color)) + ((255.f - (float) Color.red(color)) * percentage);
        float newGreen = ((float) Color.green(color)) + ((255.f - (float) Color.green(color)) * percentage);
        float newBlue = ((float) Color.blue(color)) + ((255.f - (float) Color.blue(color)) * percentage);

        return Color.rgb((int) newRed, (int) newGreen, (int) newBlue);
    }

    /**
     * Colour that is meant to be used as a selection (pressed state) overlay.
     * The actual color might vary from color theme to color theme ...
     *
     * @return The color that is used as selected (pressed state) overlay.
     */
    public ColorDrawable getDefaultSelectedOverlayDrawable() {
        return new ColorDrawable(getDefaultSelectedOverlayColor());
    }

    public int getDefaultSelectedOverlayColor() {
        // The "1A" prefix is 26 of 255, about 10% alpha, over the text color, so pressed items are
        // only slightly tinted; it replaces the alpha of the parsed text color.
        String color = "#1A";
        return (Integer.parseInt(color.substring(1), 16) << 24) | (getTextColor() & 0x00FFFFFF);
    }

    /**
     * The plain background is drawn first and the translucent overlay on top of it, so the result
     * is opaque even though the overlay is not.
     */
    public LayerDrawable getDefaultSelectedBackgroundColorSelector() {
        Drawable[] layerList = new Drawable[2];
        layerList[0] = new ColorDrawable(getBackgroundColor());
        layerList[1] = getDefaultSelectedOverlayDrawable();
        return new LayerDrawable(layerList);
    }

    /**
     * The alpha byte is masked off and the rest is printed as six upper-case hex digits. Example:
     * 0xFF0A0B0C becomes "#0A0B0C".
     */
    public String getLinkHexColor() {
        int color = getLinkColor();
        // Six digits with zero padding so leading zeros are kept in the hex value.
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /**
     * Keeps the hue and saturation of the text color and lowers its HSV value by 10%. Example: a
     * value of 0.4 becomes 0.36.
     */
    public int getLinkColor()
    {
        int color = getTextColor();
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.9f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Entries are matched in order and the first match wins, so the empty default state set must
     * stay last. Checked and pressed share the pressed color.
     */
    public ColorStateList getTextColorSelector() {
        if (mTextColorSelector == null) {
            mTextColorSelector = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{android.R.attr.state_pressed},
                    new int[]{}
            }, new int[]{
                    getTextPressedColor(),
                    getTextPressedColor(),
                    getTextColor()
            });
        }
        return mTextColorSelector;
    }

    public ColorStateList getSecondaryTextColorSelector() {
        if (mSecondaryTextColorSelector == null) {
            mSecondaryTextColorSelector = new ColorStateList(new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{android.R.attr.state_pressed},
                    new int[]{}
            }, new int[]{
                    getTextPressedColor(),
                    getTextPressedColor(),
                    getSecondaryColor()
            });
        }
        return mSecondaryTextColorSelector;
    }

    /**
     * The negative attribute matches views that are not enabled. Because that entry is first, a
     * disabled view keeps the disabled color even while it is pressed.
     */
    public ColorStateList getButtonTextColorSelector() {
        if (mButtonTextColorSelector == null) {
            mButtonTextColorSelector = new ColorStateList(new int[][]{
                    new int[]{-android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_pressed},
                    new int[]{}
            }, new int[]{
                    getDisabledButtonStrokeColor(),
                    getTextPressedColor(),
                    getTitleBarColor()
            });
        }
        return mButtonTextColorSelector;
    }

    /**
     * Builds a new drawable on every call and overwrites the field with it. The empty state set is
     * placed last so that the pressed and checked entries are matched first.
     */
    public StateListDrawable getDefaultBackgroundColorSelector() {
        mTourStopBackgroundColorSelector = new StateListDrawable();

        mTourStopBackgroundColorSelector.addState(new int[]{
                        android.R.attr.state_pressed},
                getDefaultSelectedBackgroundColorSelector());

        mTourStopBackgroundColorSelector.addState(new int[]{
                        android.R.attr.state_checked},
                getDefaultSelectedBackgroundColorSelector());

        mTourStopBackgroundColorSelector.addState(new int[]{}, new ColorDrawable(getBackgroundColor()));

        return mTourStopBackgroundColorSelector;
    }

    /**
     * There is no default entry, so nothing is drawn over the image unless it is checked or
     * pressed.
     */
    public StateListDrawable getImageViewForegroundSelector() {
        mImageViewColorFilterSelector = new StateListDrawable();

        mImageViewColorFilterSelector.addState(new int[]{
                        android.R.attr.state_checked},
                getDefaultSelectedOverlayDrawable()
        );

        mImageViewColorFilterSelector.addState(new int[]{
                        android.R.attr.state_pressed},
                getDefaultSelectedOverlayDrawable()
        );

        return mImageViewColorFilterSelector;
    }

    /**
     * Keeps each pixel's alpha and replaces its red, green and blue with those of the given color,
     * so the icon's shape and edge smoothing survive. A bitmap already cached under the key is
     * returned as it is, whatever color is passed, so callers that need a second color for the
     * same icon add a suffix to the key, as the pressed and action bar split variants do.
     */
    public Drawable recolorDrawable(Drawable d, int color, String key, boolean keepOriginalAplha) {
        Bitmap bitmap;

        /**
         * In order to save performance we first try to get a instance of the requested bitmap from
         * the LRU cache. Only if the bitmap is not yet in the cache we will recolor the given icon
         * via a loop and pass it to the cache.
         * Nota bene: The cache is smart and won't set the new bitmap if for the given key already
         * a bitmap image is available.
         */
        bitmap = getBitmapFromMemCache(key);
        if (bitmap == null) {
            // The drawable must be a BitmapDrawable; any other kind throws a ClassCastException
            // here.
            Bitmap source = ((BitmapDrawable) d).getBitmap();
            // setPixel needs a mutable bitmap, so the work is done on a mutable ARGB_8888 copy;
            // the source bitmap, which may be shared by other users of the resource, is left
            // unchanged.
            bitmap = source.copy(Bitmap.Config.ARGB_8888, true);

            for (int x = 0; x < bitmap.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight(); y++) {
                    int oldPixel = bitmap.getPixel(x, y);
                    int alpha = Color.alpha(oldPixel);
                    int newColor = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
                    bitmap.setPixel(x, y, newColor);
                }
            }
            // Stored only if no bitmap is cached for the key yet, so the first recolored version
            // of a key is the one that stays.
            addBitmapToMemoryCache(key, bitmap);
        }

        // A new BitmapDrawable is made on every call, but it wraps the cached bitmap, so changes
        // to that bitmap show in every drawable built from the same key.
        return new BitmapDrawable(MYTApplication.getContext().getResources(), bitmap);
    }

    /**
     * The action bar split variant uses the foreground color and the normal variant uses the
     * action bar text color; callers must give the two variants different keys.
     */
    public Drawable recolorMenuItem(Drawable d, String key, boolean actionbarsplit) {
        int color = actionbarsplit ? getActionBarSplitIconColor() : getActionBarIconColor();
        return recolorDrawable(d, color, key, false);
    }

    public Drawable recolorMapMarkerIcon(Drawable d, String key) {
        int color = getTitleBarColor();
        return recolorDrawable(d, color, key, true);
    }

    /**
     * The KEY_PRESSED suffix keeps the pressed bitmap apart from the normal one cached under the
     * same base key.
     */
    public Drawable recolorInfoIconPressed(Drawable d, String key) {
        int color = getTextPressedColor();
        return recolorDrawable(d, color, key + KEY_PRESSED, true);
    }

    public Drawable recolorInfoIconNormal(Drawable d, String key) {
        int color = getSecondaryColor();
        return recolorDrawable(d, color, key, true);
    }

    public Drawable recolorInfoIconNormalDark(Drawable d, String key) {
        int color = getTextColor();
        return recolorDrawable(d, color, key, true);
    }

    public Drawable recolorCurrentSubStopDot(Drawable d, String key) {
        int color = getTitleBarColor();
        return recolorDrawable(d, color, key, true);
    }

    public Drawable getSettingsMenuIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_settings_gear);
        return recolorMenuItem(d, KEY_MENU_SETTINGS, false);
    }

    public Drawable getDeleteMenuIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_delete);
        return recolorMenuItem(d, KEY_MENU_DELETE, false);
    }

    public Drawable getShareMenuIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_social_share);
        return recolorMenuItem(d, KEY_MENU_SHARE, false);
    }

    public Drawable getMapMenuIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_map);
        return recolorMenuItem(d, KEY_MENU_MAP, false);
    }

    public Drawable getGeofenceMenuIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_geofence);
        return recolorMenuItem(d, KEY_MENU_GEOFENCE, false);
    }

    public Drawable getCenterMapMenuIcon(boolean actionbarsplit) {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_map_bounds);
        // The KEY_MENU_ACTIONBARSPLIT suffix keeps the split bitmap, which uses a different color,
        // apart in the cache.
        String key = actionbarsplit ? (KEY_MENU_TOURMAP_CENTER + KEY_MENU_ACTIONBARSPLIT) : (KEY_MENU_TOURMAP_CENTER);
        return recolorMenuItem(d, key, actionbarsplit);
    }

    public Drawable getLayersMenuIcon(boolean actionbarsplit) {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_layers);
        String key = actionbarsplit ? (KEY_MENU_TOURMAP_LAYERS + KEY_MENU_ACTIONBARSPLIT) : (KEY_MENU_TOURMAP_LAYERS);
        return recolorMenuItem(d, key, actionbarsplit);
    }

    public Drawable getMapFollowMenuIcon(boolean actionbarsplit) {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_map_follow);
        String key = actionbarsplit ? (KEY_MENU_TOURMAP_FOLLOW + KEY_MENU_ACTIONBARSPLIT) : (KEY_MENU_TOURMAP_FOLLOW);
        return recolorMenuItem(d, key, actionbarsplit);
    }

    public Drawable getMapCompassMenuIcon(boolean actionbarsplit) {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_map_compass);
        String key = actionbarsplit ? (KEY_MENU_TOURMAP_COMPASS + KEY_MENU_ACTIONBARSPLIT) : (KEY_MENU_TOURMAP_COMPASS);
        return recolorMenuItem(d, key, actionbarsplit);
    }

    public Drawable getMapArrowEmptyMenuIcon(boolean actionbarsplit) {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_map_arrow_empty);
        String key = actionbarsplit ? (KEY_MENU_TOURMAP_ARROW_EMPTY + KEY_MENU_ACTIONBARSPLIT) : (KEY_MENU_TOURMAP_ARROW_EMPTY);
        return recolorMenuItem(d, key, actionbarsplit);
    }

    public Drawable getMapArrowFilledMenuIcon(boolean actionbarsplit) {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_map_arrow_filled);
        String key = actionbarsplit ? (KEY_MENU_TOURMAP_ARROW_FILLED + KEY_MENU_ACTIONBARSPLIT) : (KEY_MENU_TOURMAP_ARROW_FILLED);
        return recolorMenuItem(d, key, actionbarsplit);
    }

    public Drawable getMapDirectionsMenuIcon(boolean actionbarsplit) {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_location_directions);
        String key = actionbarsplit ? (KEY_MENU_TOURMAP_DIRECTIONS + KEY_MENU_ACTIONBARSPLIT) : (KEY_MENU_TOURMAP_DIRECTIONS);
        return recolorMenuItem(d, key, actionbarsplit);
    }

    public Drawable getCameraMenuIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_camera);
        return recolorMenuItem(d, KEY_MENU_CAMERA, false);
    }

    public Drawable getCloseMenuIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_close);
        return recolorMenuItem(d, KEY_MENU_CLOSE, false);
    }

    /**
     * Returns the "Open in browser" menu icon
     * @return menu icon
     */
    public Drawable getOpenInBrowserMenuIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_open_in_browser);
        return recolorMenuItem(d, KEY_MENU_OPEN_IN_BROWSER, false);
    }

    public Drawable getMapClusterMarkerIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_map_cluster);
        return recolorMapMarkerIcon(d, KEY_MAP_CLUSTER);
    }

    public Drawable getMapClusterItemMarkerIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_map_cluster_item);
        return recolorMapMarkerIcon(d, KEY_MAP_CLUSTER_ITEM);
    }

    /**
     * The default entry is added last because StateListDrawable uses the first entry whose states
     * match.
     */
    private StateListDrawable createStateListDrawable(Drawable drawablePressed, Drawable drawableDefault) {
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
        stateDrawable.addState(new int[]{android.R.attr.state_checked}, drawablePressed);
        stateDrawable.addState(new int[]{}, drawableDefault);
        return stateDrawable;
    }

    public Drawable getDownloadTourIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_tour_download);
        Drawable dd = recolorInfoIconNormalDark(d, KEY_ICON_DOWNLOAD);
        return dd;
    }

    public Drawable getRightArrowIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_list_right);
        Drawable dd = recolorInfoIconNormalDark(d, KEY_ICON_ARROW_RIGHT);
        return dd;
    }

    public Drawable getPointCountIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_tour_point);
        Drawable dd = recolorInfoIconNormal(d, KEY_ICON_POINT_COUNT);
        return dd;
    }

    public Drawable getAudioCountIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_tour_audio);
        Drawable dd = recolorInfoIconNormal(d, KEY_ICON_AUDIO_COUNT);
        return dd;
    }

    public Drawable getVideoCountIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_tour_video);
        Drawable dd = recolorInfoIconNormal(d, KEY_ICON_VIDEO_COUNT);
        return dd;
    }

    public Drawable getDurationIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_tour_duration);
        Drawable dd = recolorInfoIconNormal(d, KEY_ICON_DURATION);
        return dd;
    }

    @NonNull
    public Drawable getTourTypeIcon(@NonNull MYTUtil.TourType tourType) {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(tourType.getIcon());
        // The type's id is used as the cache key, so ids must not clash with any of the KEY_
        // constants.
        Drawable dd = recolorInfoIconNormal(d, tourType.getId());
        return dd;
    }

    @NonNull
    public Drawable getTourSubTypeIcon(@NonNull MYTUtil.WalkingTourSubType walkingTourSubType) {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(walkingTourSubType.getIcon());
        Drawable dd = recolorInfoIconNormal(d, walkingTourSubType.getId());
        return dd;
    }

    @NonNull
    public Drawable getDistanceOneWayIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_tour_distance_one_way);
        Drawable dd = recolorInfoIconNormal(d, KEY_ICON_DISTANCE_ONE_WAY);
        return dd;
    }

    @NonNull
    public Drawable getDistanceReturnIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_tour_distance_return);
        Drawable dd = recolorInfoIconNormal(d, KEY_ICON_DISTANCE_RETURN);
        return dd;
    }

    public Drawable getTourDownloadedIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_downloaded);
        Drawable dd = recolorInfoIconNormal(d, KEY_ICON_TOUR_DOWNLOAD);
        return dd;
    }

    public Drawable getCurrentSubStopDot() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_substop_dot);
        Drawable dd = recolorCurrentSubStopDot(d, KEY_SUBSTOP_DOT);
        return dd;
    }

    public Drawable getCameraButtonIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_camera);
        Drawable dd = recolorInfoIconNormalDark(d, KEY_ICON_CAMERA);
        return dd;
    }

    public Drawable getViewOnMapIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_map_outline_trimmed);
        return recolorInfoIconNormal(d, KEY_ICON_VIEW_ON_MAP);
    }

    public Drawable getViewEmailIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_email);
        return recolorInfoIconNormal(d, KEY_ICON_VIEW_EMAIL);
    }

    public Drawable getViewPhoneIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_phone);
        return recolorInfoIconNormal(d, KEY_ICON_VIEW_PHONE);
    }

    public Drawable getViewWebIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_web);
        return recolorInfoIconNormal(d, KEY_ICON_VIEW_WEB);
    }

    public Drawable getViewFacebookIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_facebook_logo);
        return recolorInfoIconNormal(d, KEY_ICON_VIEW_FACEBOOK);
    }

    public Drawable getViewTwitterIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_twitter_logo_blue);
        return recolorInfoIconNormal(d, KEY_ICON_VIEW_TWITTER);
    }

    public Drawable getCategoriesArrowIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_action_categories_arrow_padded);
        return recolorInfoIconNormal(d, KEY_ICON_CATEGORIES_ARROW);
    }

    public Drawable getSearchIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_search);
        return recolorInfoIconNormal(d, KEY_ICON_SEARCH);
    }

    public Drawable getCloseSearchIcon() {
        Drawable d = MYTApplication.getContext().getResources().getDrawable(R.drawable.ic_search_close);
        return recolorInfoIconNormal(d, KEY_ICON_SEARCH_CLOSE);
    }

    /**
     * The disabled entry comes first, so a disabled button never shows its pressed look.
     */
    private StateListDrawable createButtonStateListDrawable(Drawable drawablePressed, Drawable drawableDefault, Drawable drawableDisabled) {
        StateListDrawable stateDrawable = new StateListDrawable();
        stateDrawable.addState(new int[]{-android.R.attr.state_enabled}, drawableDisabled);
        stateDrawable.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
        stateDrawable.addState(new int[]{}, drawableDefault);
        return stateDrawable;
    }

    /**
     * The radius and stroke width are raw pixel values, not density-independent ones.
     */
    public Drawable createButtonDrawable(int color, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(BUTTON_CORNER_RADIUS);
        g.setStroke(BUTTON_STROKE, stroke);
        return g;
    }

    public StateListDrawable getButtonStyle() {
        Drawable d1 = createButtonDrawable(getDefaultSelectedOverlayColor(), getForegroundColor());
        Drawable d2 = createButtonDrawable(getBackgroundColor(), getForegroundColor());
        Drawable d3 = createButtonDrawable(getBackgroundColor(), getDisabledButtonStrokeColor());
        StateListDrawable sld = createButtonStateListDrawable(d1, d2, d3);
        return sld;
    }

    // BLOCK: POTENTIAL ACTION
    public StateListDrawable getPotentialActionButton() {
        // The default drawable is also passed as the disabled one, so a disabled button looks the
        // same as an enabled one. Both the fill and the border use the same color.
        Drawable d1 = createButtonDrawable(getPotentialActionButtonPressedColor(), getPotentialActionButtonPressedColor());
        Drawable d2 = createButtonDrawable(getPotentialActionButtonColor(), getPotentialActionButtonColor());
        StateListDrawable sld = createButtonStateListDrawable(d1, d2, d2);
        return sld;
    }
    //-- END POTENTIAL ACTION ----

    public Drawable getSearchViewBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getSearchViewBackgroundColor());
        drawable.setCornerRadius(10f);
        drawable.setStroke(1, getSecondaryColor());
        return drawable;
    }

    public Drawable getEditTextBackground() {
        GradientDrawable mEditTextBackground = new GradientDrawable();
        mEditTextBackground.setColor(getBackgroundColor());
        mEditTextBackground.setStroke(1, getTitleBarColor());
        return mEditTextBackground;
    }

    /**
     * A left-to-right fade from the background color to the divider color, created once.
     */
    public Drawable getDividerStyle() {
        if (mDividerStyle == null) {
            int[] colors = new int[]{
                    getBackgroundColor(),
                    getDividerColor()
            };
            mDividerStyle = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        }
        return mDividerStyle;
    }

    public Drawable getFullDividerStyle() {
        if (mFullDividerStyle == null) {
            int[] colors = new int[]{
                    getDividerColor(),
                    getDividerColor()
            };
            mFullDividerStyle = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        }
        return mFullDividerStyle;
    }

    public Drawable getImageSelectorStyle() {
        if (mImageSelectorStyle == null) {
            mImageSelectorStyle = new GradientDrawable();
            mImageSelectorStyle.setColor(getSelectedImageOverlayColor());
        }
        return mImageSelectorStyle;
    }

    /**
     * A top-to-bottom fade from fully transparent to the background color, created once.
     */
    public Drawable getBlurImageDrawable() {
        if (mBlurDrawable == null) {
            int[] colors = new int[] {
                    Color.TRANSPARENT,
                    getBackgroundColor()
            };
            mBlurDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        }
        return mBlurDrawable;
    }

    /**
     * maxMemory is turned into kilobytes and an eighth of it becomes the cache size. Example: a
     * 256 MB heap gives 262144 KB, so the cache holds 32768 KB. Does nothing if a cache already
     * exists.
     */
    private void initialiseCache() {
        if (mMemoryCache == null) {
            final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

            //-- use 1/8th of the available memory for this memory cache
            final int cacheSize = maxMemory / 8;

            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // the cache size will be measured in kilobytes rather than number of items
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    /**
     * Add the given bitmap to the memory cache. Initializes the cache automatically
     * if it has not yet done so like it would have been done when calling: {@link #getBitmapFromMemCache(String)}.
     *
     * @param key The cache key.
     * @param bitmap The bitmap to store if none is cached for the key yet.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // mMemoryCache is transient, so after deserialization it is null until one of these
        // accessors recreates it.
        if (mMemoryCache == null) {
            initialiseCache();
        }
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Get the requested bitmap from the memory cache.
     *
     * @param key The cache key.
     * @return The cached bitmap, or null if none is cached for the key.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        // Creates the cache lazily for the same reason as addBitmapToMemoryCache. Returns null for
        // a key that was never stored or was evicted.
        if (mMemoryCache == null) {
            initialiseCache();
        }
        return mMemoryCache.get(key);
    }

    /**
     * Fills the bitmap cache and the lazily computed colors ahead of first use. The map menu icons
     * are warmed only in their action bar split variants.
     */
    private void preCacheIcons() {
        getRightArrowIcon();
        getPointCountIcon();
        getAudioCountIcon();
        getVideoCountIcon();
        getDurationIcon();
        getCurrentSubStopDot();
        getDistanceOneWayIcon();
        getDistanceReturnIcon();
        getViewOnMapIcon();
        getSecondaryColor();
        getAudioViewBackground();
        getSettingsMenuIcon();
        getDeleteMenuIcon();
        getShareMenuIcon();
        getMapMenuIcon();
        getGeofenceMenuIcon();
        getCenterMapMenuIcon(true);
        getMapFollowMenuIcon(true);
        getMapCompassMenuIcon(true);
        getMapArrowEmptyMenuIcon(true);
        getMapArrowFilledMenuIcon(true);
        getMapClusterMarkerIcon();
        getMapClusterItemMarkerIcon();
    }
}
