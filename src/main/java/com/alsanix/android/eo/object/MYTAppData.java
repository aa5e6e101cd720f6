/*
 * Holds one app's settings and content as read from either a JSON response (Jackson keys) or an
 * XML response (Simple XML elements), so one instance can come from either format. Several fields
 * are bound by only one format: mLicenceKey, the nested colors and images, and the collection,
 * geofence, page and tour lists come only from JSON, while mForcedLanguage comes only from XML.
 * Colors arrive either as flat XML elements or as the nested JSON ColorsData, and copyColorValues
 * flattens the nested set into the flat fields that the rest of the class uses. copyValues then
 * merges in another instance's token, forced language and any colors this one lacks. Calling
 * copyColorValues after copyValues replaces whatever colors copyValues filled, including with
 * nulls.
 */
package com.alsanix.android.eo.object;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.server.model.MYTJsonCollectionInfo;
import com.alsanix.android.server.model.MYTJsonGeoFence;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Path;
import org.simpleframework.xml.Root;

/**
 * MYTAppData object
 */
@Root(name="app", strict=false)
public class MYTAppData implements Serializable {
    /**
     * Fixed value, so Java serialization accepts saved instances as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 8693460409229162154L;

    @JsonProperty("id")
    @Element(name="id", required = false)
    public Integer mAppId;

    @JsonProperty("token")
    @Element(name="token", required = false)
    public String mToken;

    @JsonProperty("name")
    @Element(name="name", required = false)
    public String mName;

    @JsonProperty("description")
    @Element(name="description", required = false)
    public String mDescription;

    /**
     * The same field is filled from the JSON key "language" or the XML element
     * "primary-language-code", whichever format is parsed.
     */
    @JsonProperty("language")
    @Element(name="primary-language-code", required = false)
    public String mPrimaryLanguage;

    /**
     * In XML the codes are repeated "additional-language-code" entries inside an
     * "additional-language-codes" wrapper element; in JSON they are a plain "supported_languages"
     * array.
     */
    @JsonProperty("supported_languages")
    @ElementList(entry="additional-language-code", inline=true, required=false, type=String.class)
    @Path("additional-language-codes")
    public List<String> mSupportedLanguages;

    @JsonProperty("updated_at")
    @Element(name="updated-at", required = false)
    public String mUpdatedAt;

    /**
     * Bound only from JSON, so an XML parse leaves this null.
     */
    @JsonProperty("licence")
    public String mLicenceKey;

    @JsonProperty("hide_location")
    @Element(name="hide-location", required = false)
    public Boolean mHideLocation;

    @JsonProperty("language_start_from_right")
    @Element(name="language-start-from-right", required = false)
    public Boolean mLanguageStartFromRight;

    @JsonProperty("build_attributes")
    @Element(name="build-attributes", required = false)
    public String mBuildAttributes;

    @JsonProperty("custom_stop_css")
    @Element(name="custom-stop-css", required = false)
    public String mCustomStopCSS;

    /**
     * Unlike most JSON keys here, this one is hyphenated, matching the XML element name.
     */
    @JsonProperty("account-id")
    @Element(name="account-id", required = false)
    public Integer mAccountId;

    // These are all the colors that we get via XML
    @JsonProperty("title-bar-color")
    @Element(name="title-bar-color", required = false)
    public String mTitleBarColor;

    @JsonProperty("page-background-color")
    @Element(name="page-background-color", required = false)
    public String mPageBackgroundColor;

    @JsonProperty("text-color")
    @Element(name="text-color", required = false)
    public String mTextColor;

    @JsonProperty("accent-color")
    @Element(name="accent-color", required = false)
    public String mAccentColor;

    @JsonProperty("download-button-color")
    @Element(name="download-button-color", required = false)
    public String mDownloadButtonColor;

    @JsonProperty("delete-button-color")
    @Element(name="delete-button-color", required = false)
    public String mDeleteButtonColor;

    @JsonProperty("start-button-color")
    @Element(name="start-button-color", required = false)
    public String mStartButtonColor;

    @JsonProperty("coupon-button-color")
    @Element(name="coupon-button-color", required = false)
    public String mCouponButtonColor;

    /**
     * Nested JSON color object; its values reach the flat color fields only when copyColorValues
     * is called.
     */
    @JsonProperty("colors")
    public ColorsData mColorsData;

    /**
     * Bound only from JSON; there is no XML mapping for images.
     */
    @JsonProperty("images")
    public ImagesData mImagesData;

    /**
     * This list and the three below are bound only from JSON, so after an XML parse they stay null
     * until a getter creates them.
     */
    @JsonProperty("collections")
    public List<MYTJsonCollectionInfo> mCollections;

    @JsonProperty("geofences")
    public List<MYTJsonGeoFence> mGeoFences;

    @JsonProperty("pages")
    public List<MYTAppPage> mPages;

    @JsonProperty("tours")
    public List<MYTTour> mTours;

    /**
     * Bound only from XML, and copyValues overwrites it from the other instance without an
     * emptiness check.
     */
    @SuppressWarnings("deprecation")
    @Element(name="forced-languages", required = false)
    public String mForcedLanguage;

    /**
     * Jackson and Simple XML both create an instance through this no-argument constructor before
     * setting fields.
     */
    @JSAKeep
    public MYTAppData() {

    }

    // ------------------------------------------------------
    // Lists
    // ------------------------------------------------------
    /**
     * Returns a list of app pages
     *
     * @return List of pages
     */
    @NonNull
    public List<MYTAppPage> getPages() {
        // Creates the list on first use, so callers never get null; the returned list is the field
        // itself, so adding to it changes this object.
        if (mPages == null) {
            mPages = new ArrayList<>();
        }
        return mPages;
    }

    /**
     * Returns a list of tours
     *
     * @return List of tours
     */
    public List<MYTTour> getTours() {
        // Never returns null despite the missing annotation: a null field is replaced with a new
        // empty list that is kept for later calls.
        if (mTours == null) {
            mTours = new ArrayList<>();
        }
        return mTours;
    }

    public List<String> getSupportedLanguages() {
        if (mSupportedLanguages == null) {
            mSupportedLanguages = new ArrayList<>();
        }
        return mSupportedLanguages;
    }

    public List<MYTJsonGeoFence> getGeoFences() {
        if (mGeoFences == null) {
            mGeoFences = new ArrayList<>();
        }
        return mGeoFences;
    }

    /**
     * Only pages, tours and geofences are reset; supported languages, collections and all other
     * fields are kept. The next getter call on a cleared list returns a new empty list.
     */
    public void clearLists() {
        mPages = null;
        mTours = null;
        mGeoFences = null;
    }

    /**
     * appData must not be null, or the first read throws. The token and forced language are always
     * overwritten, even with null, while each color is taken only when this object's value is null
     * or "" (TextUtils.isEmpty). Example: this text color "" and the other's "#333333" gives
     * "#333333", but a text color that is already set stays unchanged.
     */
    public void copyValues(MYTAppData appData) {
        mToken = appData.mToken;
        mForcedLanguage = appData.mForcedLanguage;

        if (TextUtils.isEmpty(mTitleBarColor)) {
            mTitleBarColor = appData.mTitleBarColor;
        }

        if (TextUtils.isEmpty(mPageBackgroundColor)) {
            mPageBackgroundColor = appData.mPageBackgroundColor;
        }

        if (TextUtils.isEmpty(mTextColor)) {
            mTextColor = appData.mTextColor;
        }

        if (TextUtils.isEmpty(mAccentColor)) {
            mAccentColor = appData.mAccentColor;
        }

        if (TextUtils.isEmpty(mDownloadButtonColor)) {
            mDownloadButtonColor = appData.mDownloadButtonColor;
        }

        if (TextUtils.isEmpty(mDeleteButtonColor)) {
            mDeleteButtonColor = appData.mDeleteButtonColor;
        }

        if (TextUtils.isEmpty(mStartButtonColor)) {
            mStartButtonColor = appData.mStartButtonColor;
        }

        if (TextUtils.isEmpty(mCouponButtonColor)) {
            mCouponButtonColor = appData.mCouponButtonColor;
        }
    }

    /**
     * Does nothing when no nested colors were parsed. Otherwise it overwrites all eight flat
     * colors, setting a color to null when the nested object lacks it.
     */
    public void copyColorValues() {
        if (mColorsData != null) {
            mTitleBarColor = mColorsData.mTitleBarColor;
            mPageBackgroundColor = mColorsData.mPageBackgroundColor;
            mTextColor = mColorsData.mTextColor;
            mAccentColor = mColorsData.mAccentColor;
            mDownloadButtonColor = mColorsData.mDownloadButtonColor;
            mDeleteButtonColor = mColorsData.mDeleteButtonColor;
            mStartButtonColor = mColorsData.mStartButtonColor;
            mCouponButtonColor = mColorsData.mCouponButtonColor;
        }
    }

    /**
     * JSON-only color set with underscore keys, copied field by field into the outer class's flat
     * colors by copyColorValues.
     */
    public static class ColorsData implements Serializable {
        private static final long serialVersionUID = 3564056771713645703L;

        @JsonProperty("title_bar")
        public String mTitleBarColor;

        @JsonProperty("page_background")
        public String mPageBackgroundColor;

        @JsonProperty("text")
        public String mTextColor;

        @JsonProperty("accent")
        public String mAccentColor;

        @JsonProperty("download_button")
        public String mDownloadButtonColor;

        @JsonProperty("delete_button")
        public String mDeleteButtonColor;

        @JsonProperty("start_button")
        public String mStartButtonColor;

        @JsonProperty("coupon_button")
        public String mCouponButtonColor;
    }

    /**
     * JSON-only set of image references for headers and loading screens in phone and tablet
     * orientations.
     */
    public static class ImagesData implements Serializable {
        private static final long serialVersionUID = -5471095397274807282L;

        @JsonProperty("header_portrait")
        public String mHeaderPortrait;

        @JsonProperty("header_landscape")
        public String mHeaderLandscape;

        @JsonProperty("loading_phone_portrait")
        public String mLoadingPhonePortrait;

        @JsonProperty("loading_tablet_portrait")
        public String mLoadingTabletPortrait;

        @JsonProperty("loading_tablet_landscape")
        public String mLoadingTabletLandscape;
    }
}
