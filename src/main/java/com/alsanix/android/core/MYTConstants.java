package com.alsanix.android.core;

import android.util.Pair;

/**
 * App wide constants.
 */
public final class MYTConstants {

    /** Menu languages the app has translations for; an override outside this list is ignored. */
    public static final String[] SUPPORTED_LANGUAGE_CODES = {"en", "fr", "he", "zh-Hans", "zh-Hant"};

    /** Image sizes as (width, height) in pixels; the image views keep their ratio. */
    public static final Pair<Integer, Integer> IMAGE_THUMB_LARGE = new Pair<>(600, 400);
    /**
     * 640 by 360 is a 16:9 ratio. The tablet sizes keep a height of 640 but are wider: 2.4:1 and
     * 3.2:1.
     */
    public static final Pair<Integer, Integer> IMAGE_TOUR_PORTRAIT = new Pair<>(640, 360);
    public static final Pair<Integer, Integer> IMAGE_TOUR_TABLET_PORTRAIT = new Pair<>(1536, 640);
    public static final Pair<Integer, Integer> IMAGE_TOUR_TABLET_LANDSCAPE = new Pair<>(2048, 640);

    /**
     * Holds constants only, so it is never instantiated.
     */
    private MYTConstants() {
    }
}
