/*
 * Describes the JSON form of an app, with fields that parallel MYTAppData but are bound under
 * different keys. Its lists are plain fields with no lazy getters, so a response without "pages"
 * or "tours" leaves them null. It declares seven of the hyphenated color keys, with no coupon
 * color, and has its own images class with the same keys as MYTAppData's.
 */
package com.alsanix.android.eo.object;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import org.simpleframework.xml.Element;

/*
    Model class used to model the differences between the XML & JSON response
 */
public class MYTAppJson implements Serializable {
    private static final long serialVersionUID = 8693460409229162154L;

    /**
     * The JSON key "point_count" fills mAppId here, unlike in MYTAppData, where "id" does.
     */
    @JsonProperty("point_count")
    public Integer mAppId;

    /**
     * The JSON key "id" fills the account id in this class, not the app id.
     */
    @JsonProperty("id")
    public Integer mAccountId;

    @JsonProperty("token")
    public String mToken;

    @JsonProperty("name")
    public String mName;

    @JsonProperty("description")
    public String mDescription;

    @JsonProperty("updated_at")
    public String mUpdatedAt;

    @JsonProperty("hide_location")
    public Boolean mHideLocation;

    @JsonProperty("language_start_from_right")
    public Boolean mLanguageStartFromRight;

    @JsonProperty("licence")
    public String mLicenceKey;

    @JsonProperty("build_attributes")
    public String mBuildAttributes;

    @JsonProperty("custom_stop_css")
    public String mCustomStopCSS;

    @JsonProperty("images")
    public ImagesData mImagesData;

    @JsonProperty("pages")
    public List<MYTAppPage> mPages;

    @JsonProperty("tours")
    public List<MYTTour> mTours;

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

    /**
     * A separate type from MYTAppData.ImagesData, with the same five keys, so values must be
     * copied across field by field.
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
