/*
 * Models a single tour or a group of tours as one record that is stored in an ORMLite table, bound
 * from JSON by Jackson and partly from XML by Simple XML, and passed between components either as
 * a Parcel or by Java serialization. Stops, polylines and child tours come from foreign
 * collections, and getters copy each one once into a cached list that the other methods then read.
 * Display helpers turn raw counts into localized duration, distance, price and file-size strings
 * through the application context. getCurrentState combines several inputs into one TourState: the
 * stored download flag, in-memory progress flags, purchase data, and whether a partial tour file
 * exists on disk. writeToParcel and the Parcel constructor must list the fields in the same order.
 */
package com.alsanix.android.eo.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Pair;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.R;
import com.alsanix.android.core.MYTApplication;
import com.alsanix.android.util.MYTTourUtil;
import com.alsanix.android.util.MYTUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.proguard.JSAKeep;
import nz.co.meldavia.android.util.JSAApplicationUtil;
import nz.co.meldavia.android.util.JSAArrayUtil;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Maps to TOUR_TABLE for ORMLite. The Simple XML root is "tour", and because it is non-strict, XML
 * elements with no matching field are ignored instead of failing the read.
 */
@DatabaseTable(tableName = "TOUR_TABLE")
@Root(name = "tour", strict = false)
public class MYTTour implements Serializable, Parcelable, Comparable<MYTTour> {

	private static final long	       serialVersionUID	        = 8036160321670998470L;

	public static final String	       PRIMARY_KEY_COLUMN	    = "primary_key";
	public static final String	       ID_COLUMN	            = "id";
	public static final String	       NAME_COLUMN	            = "name";
	public static final String	       VERSION_GROUP_ID_COLUMN	= "version_group_id";
	public static final String	       DESCRIPTION_COLUMN	    = "description";
	public static final String	       LATITUDE_COLUMN	        = "latitude";
	public static final String	       LONGITUDE_COLUMN	        = "longitude";
	public static final String	       LENGTH_MINUTES_COLUMN	= "length_minutes";
	public static final String	       LENGTH_MINUTES_MAX_COLUMN	= "length_minutes_max";
	public static final String	       LENGTH_HOURS_COLUMN	    = "length_hours";
	public static final String	       LENGTH_HOURS_MAX_COLUMN	= "length_hours_max";
	public static final String	       LENGTH_DAYS_COLUMN	    = "length_days";
	public static final String	       LENGTH_DAYS_MAX_COLUMN	= "length_days_max";
	public static final String       TYPE_COLUMN            = "type";
	public static final String	       CURRENT_VERSION_COLUMN	= "current_version";
	public static final String	       LATEST_VERSION_COLUMN	= "latest_version";
	public static final String	       POSITION_COLUMN	        = "position";
	public static final String	       DOWNLOADED_COLUMN	    = "downloaded";
	public static final String       SIZE_COLUMN            = "size";
	public static final String       CURRENT_SIZE_COLUMN    = "current_size";
	public static final String       UPDATE_SIZE_COLUMN     = "update_size";
	public static final String       LANGUAGE_RTL_COLUMN    = "language_rtl";
	public static final String	       POINT_COUNT_COLUMN	    = "point_count";
	public static final String	       HAS_AUDIO_COLUMN	    = "has_audio";
	public static final String       THUMB_IMAGE_MEDIUM_COLUMN  =   "thumb_image_medium_column";
	public static final String	       THUMB_IMAGE_LARGE_COLUMN	= "thumb_image_large_column";
	public static final String	       THUMB_IMAGE_SMALL_COLUMN	= "thumb_image_small_column";
	public static final String	       HEADER_IMAGE_PORTRAIT_COLUMN	= "header_image_portrait_column";
	public static final String	       HEADER_IMAGE_LANDSCAPE_COLUMN	= "header_image_landscape_column";
	public static final String       HEADER_IMAGE_PHONE_COLUMN   =   "header_image_phone_column";
	public static final String       PREVIEW_MAP_URL_COLUMN      =   "preview_map_url";

	public static final String       RELATED_STOPS_COLUMN   = "related_stops";
	public static final String       RELATED_POLYLINES_COLUMN = "related_polylines";
	public static final String       RELATED_TOURS_COLUMN   = "related_tours";

	public static final String       ZOOM_MIN_COLUMN	    = "zoom_min";
	public static final String       ZOOM_MAX_COLUMN	    = "zoom_max";
	public static final String       MAP_TYPE_COLUMN        = "map_type";
	public static final String       TILE_FILE_EXTENSION    = "tile_file_extension";

	public static final String	   AUDIO_COUNT_COLUMN =   "audio_attachment_count";
	public static final String	   VIDEO_COUNT_COLUMN =   "video_and_youtube_attachment_count";

	public static final String	   PRICE_COLUMN    = "price";
	public static final String	   HAS_COUPONS_COLUMN = "has_coupons";
	public static final String	   USED_COUPON_COLUMN = "used_coupon";

	public static final String	   PAGE_BACKGROUND_COLOR_COLUMN   =   "page_background_color_column";
	public static final String	   TITLE_BAR_COLOR_COLUMN   = "title_bar_color_column";
	public static final String	   TEXT_COLOR_COLUMN  = "text_color_column";
	public static final String	   ACCENT_COLOR_COLUMN    = "accent_color_column";
	public static final String	   DOWNLOAD_BUTTON_COLOR_COLUMN   = "download_button_color_column";
	public static final String	   START_BUTTON_COLOR_COLUMN  = "start_button_color_column";
	public static final String	   DELETE_BUTTON_COLOR_COLUMN = "delete_button_color_column";
	public static final String	   COUPON_BUTTON_COLOR_COLUMN = "coupon_button_color_column";
	public static final String	   USE_APP_COLOR_SCHEME   = "use_app_color_scheme";

	public static final String	   PARENT_TOUR_COLUMN =   "parent_tour";
	public static final String	   PARENT_TOUR_ID_COLUMN  =   "parent_tour_id";

	public static final String	   TOUR_TYPE_COLUMN   = "tour_type";
	public static final String	   TOUR_SUB_TYPE_COLUMN   = "tour_sub_type";
	public static final String	   DISTANCE_COLUMN    = "distance";
	public static final String	   DISTANCE_IS_RETURN_COLUMN  = "distance_is_return";

	public static final String	   GEOFENCES_ENABLED_COLUMN   = "geofences_enabled_column";
	public static final String	   AUTO_PLAY_STOP_AUDIO_COLUMN    = "auto_play_stop_audio_column";

	/**
	 * These are the values of mType that isGroup and isTour test against; any other value makes
	 * both return false.
	 */
	public static final String	   TYPE_GROUP =   "group";
	public static final String	   TYPE_TOUR  = "tour";

	/************************************
	 * Database columns
	 ************************************/

	@DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
	public int		           mPrimaryKey;

	/**
	 * Id taken from the JSON feed. It is distinct from mPrimaryKey, which ORMLite generates on
	 * insert.
	 */
	@JsonProperty("id")
	@DatabaseField(columnName = ID_COLUMN)
	public int		           mID;

	@JsonProperty("type")
	@DatabaseField(columnName = TYPE_COLUMN)
	public String              mType;

	@JsonProperty("version_group_id")
	@DatabaseField(columnName = VERSION_GROUP_ID_COLUMN)
	public int		           mVersionGroupID;

	@JsonProperty("name")
	@DatabaseField(columnName = NAME_COLUMN)
	public String             mName;

	/**
	 * The JSON key is formatted_description while the column is description.
	 */
	@JsonProperty("formatted_description")
	@DatabaseField(columnName = DESCRIPTION_COLUMN)
	public String             mDescription;

	@JsonProperty("length_minutes")
	@DatabaseField(columnName = LENGTH_MINUTES_COLUMN)
	public int		           mLengthMinutes;

	@JsonProperty("length_hours")
	@DatabaseField(columnName = LENGTH_HOURS_COLUMN)
	public int		           mLengthHours;

	@JsonProperty("length_days")
	@DatabaseField(columnName = LENGTH_DAYS_COLUMN)
	public int		           mLengthDays;

	/**
	 * Filled from the JSON stop_count. getStopCount counts the loaded stops instead and does not
	 * read this field.
	 */
	@JsonProperty("stop_count")
	@DatabaseField(columnName = POINT_COUNT_COLUMN)
	public int		           mPointCount;

	@JsonProperty("has_audio")
	@DatabaseField(columnName = HAS_AUDIO_COLUMN)
	public boolean	           mHasAudio;

	/**
	 * Has no JSON mapping, so only local code sets it. isUpdateAvailable compares it against
	 * mLatestVersion, which the feed supplies as "version".
	 */
	@DatabaseField(columnName = CURRENT_VERSION_COLUMN)
	public double          mCurrentVersion;

	@JsonProperty("version")
	@DatabaseField(columnName = LATEST_VERSION_COLUMN)
	public double          mLatestVersion;

	@JsonProperty("latitude")
	@DatabaseField(columnName = LATITUDE_COLUMN)
	public double          mLatitude;

	@JsonProperty("longitude")
	@DatabaseField(columnName = LONGITUDE_COLUMN)
	public double          mLongitude;

	@JsonProperty("language_start_from_right")
	@DatabaseField(columnName = LANGUAGE_RTL_COLUMN)
	public boolean         mLanguageRTL;

	/**
	 * The price is kept as text. isPurchasable parses it as a float and getFormattedPrice as a
	 * double, and each treats unparsable text differently.
	 */
	@JsonProperty("price")
	@DatabaseField(columnName = PRICE_COLUMN)
	public String              mPrice;

	@JsonProperty("has_coupons")
	@DatabaseField(columnName = HAS_COUPONS_COLUMN)
	public boolean mHasCoupons;

	/**
	 * Set from the JSON used_coupon. In getCurrentState a true value unlocks the download states
	 * just as a purchase does.
	 */
	@JsonProperty("used_coupon")
	@DatabaseField(columnName = USED_COUPON_COLUMN)
	public boolean mUsedCoupons;

	/** order for sorting tours **/
	@JsonProperty("position")
	@DatabaseField(columnName = POSITION_COLUMN)
	public int		           mPosition;

	/**
	 * mSize, mUpdateSize and mCurrentSize have no JSON mapping here. getUpdateSize derives its
	 * value from mSize minus mCurrentSize and does not read mUpdateSize.
	 */
	@DatabaseField(columnName = SIZE_COLUMN)
	public long                    mSize;

	@DatabaseField(columnName = UPDATE_SIZE_COLUMN)
	public long                    mUpdateSize;

	@DatabaseField(columnName = CURRENT_SIZE_COLUMN)
	public long                    mCurrentSize;

	@JsonProperty("image_square")
	@DatabaseField(columnName = THUMB_IMAGE_SMALL_COLUMN)
	public String                      mThumbImageSmall;

	@JsonProperty("image_large")
	@DatabaseField(columnName = THUMB_IMAGE_LARGE_COLUMN)
	public String                      mThumbImageLarge;

	@DatabaseField(columnName = HEADER_IMAGE_PORTRAIT_COLUMN)
	public String                      mHeaderImagePortrait;

	@DatabaseField(columnName = HEADER_IMAGE_LANDSCAPE_COLUMN)
	public String                      mHeaderImageLandscape;

	@DatabaseField(columnName = HEADER_IMAGE_PHONE_COLUMN)
	public String              mHeaderImagePhone;

	@DatabaseField(columnName = PREVIEW_MAP_URL_COLUMN)
	public String                      mPreviewMapUrl;

	/**
	 * This is the only persisted download flag. The three flags after it are not database columns,
	 * so they travel through a Parcel and Java serialization but are not restored on a reload from
	 * the table.
	 */
	@DatabaseField(columnName = DOWNLOADED_COLUMN)
	public boolean                    mDownloaded = false;
	private boolean                   mDownloading;
	private boolean                   mInitialisingDownload;
	private boolean                   mInstalling;

	/**
	 * Read both from the database and from the optional zoom-min XML element. getZoomLimits
	 * returns it paired with mZoomMax.
	 */
	@DatabaseField(columnName = ZOOM_MIN_COLUMN)
	@Element(name = "zoom-min", required = false)
	public int      mZoomMin;

	@DatabaseField(columnName = ZOOM_MAX_COLUMN)
	@Element(name = "zoom-max", required = false)
	public int             mZoomMax;

	@DatabaseField(columnName = MAP_TYPE_COLUMN)
	@Element(name = "map-type", required = false)
	public String              mMapType;

	@DatabaseField(columnName = TILE_FILE_EXTENSION)
	public String              mTileFileExtension;

	@JsonProperty("audio_attachment_count")
	@DatabaseField(columnName = AUDIO_COUNT_COLUMN)
	public int  mAudioCount;

	@JsonProperty("video_and_youtube_attachment_count")
	@DatabaseField(columnName = VIDEO_COUNT_COLUMN)
	public int mVideoCount;

	/**
	 * These columns mirror the fields of ColorsData one for one. Jackson fills ColorsData from the
	 * nested colors object, but this block itself has no JSON mapping.
	 */
	@DatabaseField(columnName = PAGE_BACKGROUND_COLOR_COLUMN)
	public String  mPageBackgroundColor;
	@DatabaseField(columnName = TITLE_BAR_COLOR_COLUMN)
	public String  mTitleBarColor;
	@DatabaseField(columnName = TEXT_COLOR_COLUMN)
	public String  mTextColor;
	@DatabaseField(columnName = ACCENT_COLOR_COLUMN)
	public String  mAccentColor;
	@DatabaseField(columnName = DOWNLOAD_BUTTON_COLOR_COLUMN)
	public String  mDownloadButtonColor;
	@DatabaseField(columnName = START_BUTTON_COLOR_COLUMN)
	public String  mStartButtonColor;
	@DatabaseField(columnName = DELETE_BUTTON_COLOR_COLUMN)
	public String mDeleteButtonColor;
	@DatabaseField(columnName = COUPON_BUTTON_COLOR_COLUMN)
	public String  mCouponButtonColor;
	@DatabaseField(columnName = USE_APP_COLOR_SCHEME)
	public boolean  mUseAppColorScheme;

	/**
	 * The private fields from here on are reached only through getters. getFormattedDistance
	 * divides mDistance by 1000 to get kilometres, so it is held in metres.
	 */
	@JsonProperty("distance_loop")
	@DatabaseField(columnName = DISTANCE_IS_RETURN_COLUMN)
	private boolean mDistanceIsReturn;

	@JsonProperty("distance")
	@DatabaseField(columnName = DISTANCE_COLUMN)
	private double mDistance;

	/**
	 * Upper bounds of the duration range. When all three are zero, getFormattedTourDurationRange
	 * shows only the minimum.
	 */
	@JsonProperty("length_minutes_max")
	@DatabaseField(columnName = LENGTH_MINUTES_MAX_COLUMN)
	private int mLengthMinutesMax;

	@JsonProperty("length_hours_max")
	@DatabaseField(columnName = LENGTH_HOURS_MAX_COLUMN)
	private int mLengthHoursMax;

	@JsonProperty("length_days_max")
	@DatabaseField(columnName = LENGTH_DAYS_MAX_COLUMN)
	private int mLengthDaysMax;

	/**
	 * Stored as a raw id string and turned into an enum only when getTourType or getTourSubType is
	 * called.
	 */
	@JsonProperty("tour_type")
	@DatabaseField(columnName = TOUR_TYPE_COLUMN)
	private String mTourType;

	@JsonProperty("tour_sub_type")
	@DatabaseField(columnName = TOUR_SUB_TYPE_COLUMN)
	private String mTourSubType;

	@DatabaseField(columnName = GEOFENCES_ENABLED_COLUMN)
	public Boolean mGeofencesEnabled;

	@DatabaseField(columnName =AUTO_PLAY_STOP_AUDIO_COLUMN)
	public Boolean mAutoPlayStopAudio;

	/************************************
	 * Relations
	 ************************************/

	@ForeignCollectionField(columnName = RELATED_STOPS_COLUMN, eager = false, orderColumnName = POSITION_COLUMN)
	public transient Collection<MYTTourStop>    mRelatedTourStops;

	/**
	 * Lazy foreign collection of polylines; getPolylines copies it only for a downloaded tour.
	 */
	@ForeignCollectionField(columnName = RELATED_POLYLINES_COLUMN, eager = false)
	public transient Collection<MYTPolyline>    mRelatedPolylines;

	/**
	 * Child tours, loaded eagerly, ordered by position and also bound from the JSON items array.
	 * Unlike the stops and polylines this field is not transient, so Java serialization writes it;
	 * writeObject also writes the getTours list, which readObject assigns back here.
	 */
	@ForeignCollectionField(columnName = RELATED_TOURS_COLUMN, eager = true, orderColumnName = POSITION_COLUMN)
	@JsonProperty("items")
	public Collection<MYTTour>    mRelatedSubTours;

	/**
	 * Foreign reference to the parent row. It is transient, so Java serialization skips it, while
	 * mParentTourId below is a plain int column that is serialized.
	 */
	@DatabaseField(columnName = PARENT_TOUR_COLUMN, foreign = true)
	public transient MYTTour mParentTour;

	@DatabaseField(columnName = PARENT_TOUR_ID_COLUMN)
	public int mParentTourId;

	/************************************
	 * Non database columns.
	 ************************************/
	private transient List<MYTTourStop>   mTourStops;
	/**
	 * mTourStops, mTours and mPolylines are caches built on the first call of their getters and
	 * never reset. Later changes to the foreign collections are therefore not seen by this
	 * instance. Being transient, the caches are rebuilt after deserialization.
	 */
	private transient List<MYTTour>       mTours;
	private transient List<MYTPolyline>   mPolylines;

	/**
	 * Neither transient nor a column. getCurrentState checks it before anything else.
	 */
	private boolean                   mDeleting;

	/**
	 * PlatformData, ImagesData and ColorsData are filled only from JSON. They are neither database
	 * fields nor parcelled, so they are lost when the tour crosses a Parcel.
	 */
	@JsonProperty("android")
	public PlatformData mPlatformData;

	@JsonProperty("images")
	public ImagesData mImagesData;

	@JsonProperty("colors")
	public ColorsData mColorsData;

	/**
	 * Jackson target for the colors object. It is Serializable so it can travel inside a
	 * serialized tour.
	 */
	public static class ColorsData implements Serializable {
		private static final long serialVersionUID = 8501677358490764568L;

		@JsonProperty("page_background")
		public String mPageBackgroundColor;
		@JsonProperty("title_bar")
		public String  mTitleBarColor;
		@JsonProperty("text")
		public String  mTextColor;
		@JsonProperty("accent")
		public String  mAccentColor;
		@JsonProperty("download_button")
		public String  mDownloadButtonColor;
		@JsonProperty("start_button")
		public String  mStartButtonColor;
		@JsonProperty("delete_button")
		public String mDeleteButtonColor;
		@JsonProperty("coupon_button")
		public String  mCouponButtonColor;

		@JsonProperty("use_app_color_scheme")
		public boolean  mUseAppColorScheme;

	}

	/**
	 * Jackson target for the android object, which holds sizes and image URLs.
	 */
	public static class PlatformData implements Serializable {
		private static final long serialVersionUID = 8630841685357075044L;

		@JsonProperty("size")
		public int mSize;
		@JsonProperty("update_size")
		public int mUpdateSize;

		@JsonProperty("cover_image_small_url")
		public String mCoverImageSmallUrl;
		@JsonProperty("cover_image_large_url")
		public String mCoverImageLargeUrl;
		@JsonProperty("preview_map_url")
		public String mPreviewMapUrl;
	}

	/**
	 * Jackson target for the images object.
	 */
	public static class ImagesData implements Serializable {
		private static final long serialVersionUID = -5471095397274807282L;

		@JsonProperty("image_square")
		public String mThumbSmall;

		@JsonProperty("image_large")
		public String mThumbLarge;

		@JsonProperty("header_landscape")
		public String mHeaderLandscape;

		@JsonProperty("header_portrait")
		public String mHeaderPortrait;
	}

	/**
	 * The column is thumb_image_medium_column, but the field is bound to the JSON
	 * cover_image_small_url key.
	 */
	@JsonProperty("cover_image_small_url")
	@DatabaseField(columnName = THUMB_IMAGE_MEDIUM_COLUMN)
	public String mThumbImageMedium;

	/**
	 * No-argument constructor that ORMLite and Jackson use to create instances reflectively.
	 * JSAKeep marks it so that code shrinking keeps it.
	 */
	@JSAKeep
	public MYTTour() {}

	/************************************
	 * Methods
	 ************************************/
    private MYTTour(Parcel in) {
        // Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
        // reordering a field in one method without the other shifts every later read.
        mPrimaryKey = in.readInt();
        mID = in.readInt();
        mType = in.readString();
        mVersionGroupID = in.readInt();
        mName = in.readString();
        mDescription = in.readString();
        mLengthMinutes = in.readInt();
        mLengthHours = in.readInt();
        mLengthDays = in.readInt();
        mPointCount = in.readInt();
        mHasAudio = in.readByte() != 0;
        mCurrentVersion = in.readDouble();
        mLatestVersion = in.readDouble();
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        mLanguageRTL = in.readByte() != 0;
        mPrice = in.readString();
        mHasCoupons = in.readByte() != 0;
        mUsedCoupons = in.readByte() != 0;
        mPosition = in.readInt();
        mSize = in.readLong();
        mUpdateSize = in.readLong();
        mCurrentSize = in.readLong();
        mThumbImageSmall = in.readString();
        mThumbImageLarge = in.readString();
        mHeaderImagePortrait = in.readString();
        mHeaderImageLandscape = in.readString();
        mHeaderImagePhone = in.readString();
        mPreviewMapUrl = in.readString();
        mDownloaded = in.readByte() != 0;
        mDownloading = in.readByte() != 0;
        mInitialisingDownload = in.readByte() != 0;
        mInstalling = in.readByte() != 0;
        mZoomMin = in.readInt();
        mZoomMax = in.readInt();
        mMapType = in.readString();
        mTileFileExtension = in.readString();
        mAudioCount = in.readInt();
        mVideoCount = in.readInt();
        // Child tours were written with writeArray, and readArrayList reads those length-prefixed
        // values back into a new ArrayList. An empty getTours gives an empty list, not null.
        mRelatedSubTours = in.readArrayList(MYTTour.class.getClassLoader());
        mPageBackgroundColor = in.readString();
        mTitleBarColor = in.readString();
        mTextColor = in.readString();
        mAccentColor = in.readString();
        mDownloadButtonColor = in.readString();
        mStartButtonColor = in.readString();
        mDeleteButtonColor = in.readString();
        mCouponButtonColor = in.readString();
        // writeToParcel writes this primitive boxed through writeValue, so readValue returns a
        // non-null Boolean and the cast unboxes it.
        mUseAppColorScheme = (Boolean) in.readValue(Boolean.class.getClassLoader());
        mDistanceIsReturn = in.readByte() != 0;
        mDistance = in.readDouble();
		mLengthMinutesMax = in.readInt();
		mLengthHoursMax = in.readInt();
		mLengthDaysMax = in.readInt();
		mTourType = in.readString();
		mTourSubType = in.readString();
		// These two fields may be null; writeValue writes null and readValue restores it as null.
		mGeofencesEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
		mAutoPlayStopAudio = (Boolean) in.readValue(Boolean.class.getClassLoader());
		// mDeleting is also written boxed, so the unboxing here receives a non-null value.
		mDeleting = (Boolean) in.readValue(Boolean.class.getClassLoader());
	}

    /**
     * Builds the top-level stop list once, taking every stop from the lazy foreign collection
     * whose isSubStop is false, in position order. A null or empty collection gives an empty list.
     * Later calls return the same cached list object, so a caller that modifies it changes what
     * every other caller sees.
     */
    public List<MYTTourStop> getTourStops() {
        if (mTourStops == null) {
            mTourStops = new ArrayList<>();
            if (!JSAArrayUtil.isEmpty(mRelatedTourStops)) {
                for (final MYTTourStop tourStop : mRelatedTourStops) {
                    if (!tourStop.isSubStop()) {
                        mTourStops.add(tourStop);
                    }
                }
            }
        }

		return mTourStops;
    }

    /** Returns the child tours of this tour **/
    public List<MYTTour> getTours() {
        // Copies the child tours once; a null or empty collection gives an empty list.
        // writeToParcel and writeObject both read child tours through this method.
        if (mTours == null) {
            mTours = new ArrayList<>();
            if (!JSAArrayUtil.isEmpty(mRelatedSubTours)) {
                mTours.addAll(mRelatedSubTours);
            }
        }

        return mTours;
    }

    /**
     * Copies polylines only if the tour is downloaded at the first call. An empty list cached
     * before download stays empty for this instance even after mDownloaded becomes true.
     */
    public List<MYTPolyline> getPolylines() {
        if (mPolylines == null) {
			mPolylines = new ArrayList<>();
			if ((isDownloaded()) && (!JSAArrayUtil.isEmpty(mRelatedPolylines))) {
				mPolylines.addAll(mRelatedPolylines);
			}
        }

		return mPolylines;
    }

    @Override
    public int compareTo(MYTTour another) {
        // Orders by mPosition ascending. For example, positions 3 and 7 give -4, so the first tour
        // sorts ahead.
        return mPosition - another.mPosition;
    }

    /**
     * Compares the version doubles strictly. Current 1.0 and latest 1.1 means an update is
     * available; equal versions do not.
     */
    public boolean isUpdateAvailable() {
        return (mCurrentVersion < mLatestVersion);
    }
    public long getUpdateSize() {
        // With an update available, mSize 5,000,000 and mCurrentSize 3,000,000 give 2,000,000
        // bytes. With no update the result is 0 whatever the sizes.
        return (!isUpdateAvailable() ? 0 : mSize - mCurrentSize);
    }

    public String getFormattedDownloadSize() {
        // mSize is passed as a byte count to Android's Formatter, which returns a localized size
        // string.
        return Formatter.formatFileSize(MYTApplication.getContext(),mSize);
    }

	public String getFormattedResumeDownloadSize() {
		try {
			// Looks up the tour file through MYTTourUtil. If it exists, the result is its
			// formatted length, a slash, then the full formatted size, such as "1.2 MB/5.0 MB". A
			// missing file or an IOException from the lookup gives an empty string.
			File tourFile = MYTTourUtil.latestNormativeTourFile(this);
			if (tourFile.exists()) {
				final String sizeLeft = Formatter.formatFileSize(MYTApplication.getContext(),tourFile.length());
				final String fullSize = getFormattedDownloadSize();
				return sizeLeft + "/" + fullSize;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns the byte length of the same tour file, or 0 when the file does not exist or the
	 * lookup throws IOException.
	 */
	public long getDownloadedSize() {
		try {
			File tourFile = MYTTourUtil.latestNormativeTourFile(this);
			if (tourFile.exists()) {
				return tourFile.length();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * mType is the receiver of equals, so it must be set from JSON or the database before this is
	 * called.
	 */
	public boolean isGroup() {
		return mType.equals(TYPE_GROUP);
	}

	public boolean isTour() {
		return mType.equals(TYPE_TOUR);
	}

	/**
	 * A tour is free when it has no coupons and isPurchasable reads its price as zero, empty or
	 * absent.
	 */
	private boolean isFree() {
		return !mHasCoupons && !isPurchasable();
	}

	public boolean isPurchasable() {
		// Worked cases: null or empty gives false; "0" and "0.00" parse to 0.0f and give false;
		// "2.99" gives true. Text that is not a number reaches the catch and gives true.
		if (!TextUtils.isEmpty(mPrice)) {
			try {
				return !Float.valueOf(mPrice).equals(0.0f);
			} catch (NumberFormatException ignore) {
				return true;
			}
		} else {
			return false;
		}
	}

	public boolean isPurchased() {
		return MYTApplication.getApplicationModel().isTourPurchased(this);
	}
public String getFormattedPrice() {
	String formattedPrice;
	// Only null or the exact text "0.0" gives an empty string. "0" parses as a number and, like
	// "2.99", gives "$" alone. Non-numeric text is returned unchanged.
	if (mPrice == null || mPrice.equals("0.0")) {
		formattedPrice = "";
	} else {
		try {
			Double.parseDouble(mPrice);
			formattedPrice = "$";
		} catch (NumberFormatException e) {
			formattedPrice = mPrice;
		}
	}
	return formattedPrice;
}
	/**
	 * Builds the minimum length from the three min fields using the plural resources. When days
	 * are set, minutes are dropped: days 1, hours 3, minutes 30 gives the days text, then ", ",
	 * then the hours text. Without days, hours and minutes are joined by a space and zero parts
	 * are left out. All three zero gives "".
	 */
	@NonNull
	private String getFormattedTourMinDuration() {
		String formattedStart;

		if (mLengthDays == 0) {
			if (mLengthHours == 0) {

				if (mLengthMinutes == 0) {
					formattedStart = "";
				} else {
					formattedStart = MYTApplication.getContext().getResources().getQuantityString(R.plurals.d_minutes, mLengthMinutes, mLengthMinutes);
				}
			} else {
				if (mLengthMinutes == 0) {
					formattedStart = MYTApplication.getContext().getResources().getQuantityString(R.plurals.d_hours, mLengthHours, mLengthHours);
				} else {
					String hours = MYTApplication.getContext().getResources().getQuantityString(R.plurals.d_hours, mLengthHours, mLengthHours);
					String minutes = MYTApplication.getContext().getResources().getQuantityString(R.plurals.d_minutes, mLengthMinutes, mLengthMinutes);
					formattedStart = hours + " " + minutes;
				}
			}
		} else {
			StringBuilder sb = new StringBuilder(MYTApplication.getContext().getResources().getQuantityString(R.plurals.d_days, mLengthDays, mLengthDays));

			if (mLengthHours != 0) {
				sb.append(", ").append(MYTApplication.getContext().getResources().getQuantityString(R.plurals.d_hours, mLengthHours, mLengthHours));
			}

			formattedStart = sb.toString();
		}
		return formattedStart;
	}

	/**
	 * Applies the same rules as getFormattedTourMinDuration to the three max fields.
	 */
	@NonNull
	private String getFormattedTourMaxDuration() {
		String formattedEnd;

		if (mLengthDaysMax == 0) {
			if (mLengthHoursMax == 0) {

				if (mLengthMinutesMax == 0) {
					formattedEnd = "";
				} else {
					formattedEnd = MYTApplication.getContext().getResources().getQuantityString(R.plurals.d_minutes, mLengthMinutesMax, mLengthMinutesMax);
				}
			} else {
				if (mLengthMinutesMax == 0) {
					formattedEnd = MYTApplication.getContext().getResources().getQuantityString(R.plurals.d_hours, mLengthHoursMax, mLengthHoursMax);
				} else {
					String hours = MYTApplication.getContext().getResources().getQuantityString(R.plurals.d_hours, mLengthHoursMax, mLengthHoursMax);
					String minutes = MYTApplication.getContext().getResources().getQuantityString(R.plurals.d_minutes, mLengthMinutesMax, mLengthMinutesMax);
					formattedEnd = hours + " " + minutes;
				}
			}
		} else {
			StringBuilder sb = new StringBuilder(MYTApplication.getContext().getResources().getQuantityString(R.plurals.d_days, mLengthDaysMax, mLengthDaysMax));

			if (mLengthHoursMax != 0) {
				sb.append(", ").append(MYTApplication.getContext().getResources().getQuantityString(R.plurals.d_hours, mLengthHoursMax, mLengthHoursMax));
			}

			formattedEnd = sb.toString();
		}
		return formattedEnd;
	}

	@NonNull
	public String getFormattedTourDurationRange() {
		String tourDuration;

		// The result depends on which ends are non-zero. With both set, it fills the
		// start_end_time_range format with min then max. With only max set, it returns the max
		// text. With max all zero, it returns the min text, which is "" when the minimum is also
		// zero.
		if (!(mLengthDaysMax == 0 && mLengthHoursMax == 0 && mLengthMinutesMax == 0)) {

			if (!(mLengthDays == 0 && mLengthHours == 0 && mLengthMinutes == 0)) {
				// Have both durations
				String strStart = getFormattedTourMinDuration();
				String strEnd = getFormattedTourMaxDuration();
				tourDuration = String.format(MYTApplication.getContext().getResources().getString(R.string.start_end_time_range), strStart, strEnd);
			} else {
				// Have max duration only
				tourDuration = getFormattedTourMaxDuration();
			}
		} else {
			// Have min duration only
			tourDuration = getFormattedTourMinDuration();
		}

		return tourDuration;
	}

	@NonNull
	public String getFormattedDistance(boolean isMetric) {
		String tourDistance;
		// A distance of exactly 0 counts as no distance and gives "". Otherwise the value is
		// divided by 1000, so 2500 becomes 2.5, which fills the _d_km string when metric.
		if (mDistance == 0) {
			tourDistance = "";
		} else {
			Double distanceKM = mDistance / 1000;
			if (isMetric) {
				tourDistance = String.format(MYTApplication.getContext().getString(R.string._d_km), distanceKM);
			} else {

				// For imperial units the km value is turned into its decimal string and parsed as
				// a float for MYTUtil.convertKMToMI. The result fills the _d_mi string.
				float distanceMI = MYTUtil.convertKMToMI(Float.parseFloat(distanceKM.toString()));
				tourDistance = String.format(MYTApplication.getContext().getString(R.string._d_mi), distanceMI);
			}
		}
		return tourDistance;
	}

	/**
	 * Counts only top-level stops whose stop number is above zero, so stops numbered 0 or less are
	 * listed but not counted. Stop numbers 1, 0, 2 give 2.
	 */
	public int getStopCount() {
		int stopCount = 0;
		for (MYTTourStop stop : getTourStops()) {
			if (stop.getStopNumber() > 0) {
				stopCount++;
			}
		}
		return stopCount;
	}

	/**
	 * Reads the mTourStops cache directly, so getTourStops must already have run on this instance.
	 * It counts every top-level stop regardless of its number.
	 */
	public int getPositionCount() {
		return mTourStops.size();
	}

	/**
	 * Needs at least one top-level stop; with an empty list, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public MYTTourStop getLastStop() {
		return getTourStops().get(getTourStops().size() - 1);
	}

	/**
	 * Matches by position, not identity, so any stop with the same position as the last stop
	 * counts as last.
	 */
	public boolean isLastStop(MYTTourStop tourStop) {
		return tourStop.getPosition() == getLastStop().getPosition();
	}

	/**
	 * Checks run in priority order: deleting, then downloaded, then access. A tour that is free,
	 * purchased, or had a coupon used gets its download-progress state. Otherwise coupons and
	 * price decide: coupons plus a price of "4.99" give COUPON_AND_PURCHASABLE, and a price with
	 * no coupons gives PURCHASABLE_ONLY. isPurchased asks the application model.
	 */
	public TourState getCurrentState() {
		TourState tourState;
		if (isDeleting()) {
			tourState = TourState.DELETING;
		} else if (isDownloaded()) {
			tourState = TourState.STARTABLE;
        } else {
            if (isFree() || isPurchased() || mUsedCoupons) {
				tourState = getDownloadedState();
			} else {
				if (mHasCoupons) {
					if (isPurchasable()) {
						tourState = TourState.COUPON_AND_PURCHASABLE;
					} else {
						tourState = TourState.COUPON_ONLY;
					}
				} else {
					tourState = TourState.PURCHASABLE_ONLY;
				}
			}
		}
		return tourState;
	}

	/**
	 * The first matching case wins. Initialising beats downloaded, installing and downloading in
	 * that order. Only when no flag is set does an existing partial file give RESUME_DOWNLOAD;
	 * otherwise the state is DOWNLOADABLE.
	 */
	private TourState getDownloadedState() {
		TourState tourState;
		if (isInitialisingDownload()) {
			tourState = TourState.INITIALISING_DOWNLOAD;
		} else if (isDownloaded()) {
			tourState = TourState.STARTABLE;
		} else if (isInstalling()) {
			tourState = TourState.INSTALLING;
		} else if (isDownloading()) {
			tourState = TourState.DOWNLOADING;
		} else if (canResumeDownload()) {
			tourState = TourState.RESUME_DOWNLOAD;
		} else {
            tourState = TourState.DOWNLOADABLE;
        }
		return tourState;
	}

	/**
	 * Reflects only the stored column. Callers set the progress flags below through their setters,
	 * and those flags are not persisted.
	 */
	public boolean isDownloaded() {
		return mDownloaded;
	}

	public boolean isDownloading() {
		return mDownloading;
	}

	public void setDownloading(boolean isDownloading) {
		this.mDownloading = isDownloading;
	}

	public boolean isInitialisingDownload() {
		return mInitialisingDownload;
	}

	public void setInitialisingDownload(boolean isInitialisingDownload) {
		this.mInitialisingDownload = isInitialisingDownload;
	}

	public boolean isInstalling() {
		return mInstalling;
	}

	public void setInstalling(boolean isInstalling) {
		this.mInstalling = isInstalling;
	}


	public void setDeleting(boolean isDeleting) {
		this.mDeleting = isDeleting;
	}

	private boolean isDeleting() {
		return mDeleting;
	}

	/**
	 * True when the file from MYTTourUtil.latestNormativeTourFile exists. Any exception from the
	 * lookup or the check is printed and reported as false.
	 */
	public boolean canResumeDownload() {
		try {
			File tourFile = MYTTourUtil.latestNormativeTourFile(this);
			return tourFile.exists();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
    /**
     * Deletes that same file when it is present. The result of delete is not checked, and
     * exceptions are printed and swallowed.
     */
    public boolean deleteExistingZipFile() {
        try {
            File tourFile = MYTTourUtil.latestNormativeTourFile(this);
			if (tourFile.exists()) {
				tourFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getSku() {
		// Builds the product id from the lowercased app package name, ".tour_", and
		// mVersionGroupID, such as "com.example.app.tour_42". Tours in the same version group
		// share the id.
		return JSAApplicationUtil.getAppPackageInfo(MYTApplication.getContext()).packageName.toLowerCase() + ".tour_" + mVersionGroupID;
	}

	public Pair<Integer, Integer> getZoomLimits() {
		// first is the minimum zoom and second the maximum; both are 0 when never set.
		return new Pair<Integer, Integer>(mZoomMin, mZoomMax);
	}

	public double getDistance() {
		return mDistance;
	}

	public boolean isDistanceIsReturn() {
		return mDistanceIsReturn;
	}

	@Nullable
	public Boolean isGeofencesEnabled() {
		return mGeofencesEnabled;
	}

	public void setGeofencesEnabled(boolean geofencesEnabled) {
		this.mGeofencesEnabled = geofencesEnabled;
	}

	@Nullable
	public Boolean isAutoPlayStopAudio() {
		return mAutoPlayStopAudio;
	}

	public void setAutoPlayStopAudio(boolean autoPlayStopAudio) {
		this.mAutoPlayStopAudio = autoPlayStopAudio;
	}

	public int getLengthMinutesMax() {
		return mLengthMinutesMax;
	}

	public int getLengthHoursMax() {
		return mLengthHoursMax;
	}

	public int getLengthDaysMax() {
		return mLengthDaysMax;
	}

	@Nullable
	public MYTUtil.TourType getTourType() {
		// A null or empty id gives null without calling getById.
		return TextUtils.isEmpty(mTourType) ? null : MYTUtil.TourType.getById(mTourType);
	}

	@Nullable
	public MYTUtil.WalkingTourSubType getTourSubType() {
		return TextUtils.isEmpty(mTourSubType) ? null : MYTUtil.WalkingTourSubType.getById(mTourSubType);
	}

	@Override
	public int describeContents() {
		// Returns 0 because no file descriptors are written to the Parcel.
		return 0;
	}


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the wire format and must match the private Parcel constructor field
        // for field. Child tours go through getTours, so an unset collection is sent as an empty
        // array.
        dest.writeInt(mPrimaryKey);
        dest.writeInt(mID);
        dest.writeString(mType);
        dest.writeInt(mVersionGroupID);
        dest.writeString(mName);
        dest.writeString(mDescription);
        dest.writeInt(mLengthMinutes);
        dest.writeInt(mLengthHours);
        dest.writeInt(mLengthDays);
        dest.writeInt(mPointCount);
        dest.writeByte((byte) (mHasAudio ? 1 : 0));
        dest.writeDouble(mCurrentVersion);
        dest.writeDouble(mLatestVersion);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeByte((byte) (mLanguageRTL ? 1 : 0));
        dest.writeString(mPrice);
        dest.writeByte((byte) (mHasCoupons ? 1 : 0));
        dest.writeByte((byte) (mUsedCoupons ? 1 : 0));
        dest.writeInt(mPosition);
        dest.writeLong(mSize);
        dest.writeLong(mUpdateSize);
        dest.writeLong(mCurrentSize);
        dest.writeString(mThumbImageSmall);
        dest.writeString(mThumbImageLarge);
        dest.writeString(mHeaderImagePortrait);
        dest.writeString(mHeaderImageLandscape);
        dest.writeString(mHeaderImagePhone);
        dest.writeString(mPreviewMapUrl);
        dest.writeByte((byte) (mDownloaded ? 1 : 0));
        dest.writeByte((byte) (mDownloading ? 1 : 0));
        dest.writeByte((byte) (mInitialisingDownload ? 1 : 0));
        dest.writeByte((byte) (mInstalling ? 1 : 0));
        dest.writeInt(mZoomMin);
        dest.writeInt(mZoomMax);
        dest.writeString(mMapType);
        dest.writeString(mTileFileExtension);
        dest.writeInt(mAudioCount);
        dest.writeInt(mVideoCount);
        dest.writeArray(getTours().toArray());
        dest.writeString(mPageBackgroundColor);
        dest.writeString(mTitleBarColor);
        dest.writeString(mTextColor);
        dest.writeString(mAccentColor);
        dest.writeString(mDownloadButtonColor);
        dest.writeString(mStartButtonColor);
        dest.writeString(mDeleteButtonColor);
        dest.writeString(mCouponButtonColor);
        dest.writeValue(mUseAppColorScheme);
        dest.writeByte((byte) (mDistanceIsReturn ? 1 : 0));
		dest.writeDouble(mDistance);
		dest.writeInt(mLengthMinutesMax);
		dest.writeInt(mLengthHoursMax);
		dest.writeInt(mLengthDaysMax);
		dest.writeString(mTourType);
		dest.writeString(mTourSubType);
		dest.writeValue(mGeofencesEnabled);
		dest.writeValue(mAutoPlayStopAudio);
		dest.writeValue(mDeleting);
	}

    /**
     * Android looks up this static CREATOR to rebuild tours from a Parcel; it hands the work to
     * the private constructor.
     */
    public static Parcelable.Creator<MYTTour> CREATOR = new Parcelable.Creator<MYTTour>() {
        @Override
        public MYTTour createFromParcel(Parcel source) {
            return new MYTTour(source);
        }

        @Override
        public MYTTour[] newArray(int size) {
            return new MYTTour[size];
        }
    };

    private void writeObject(ObjectOutputStream oos) throws IOException {
        // defaultWriteObject covers the non-transient fields. The list from getTours follows as
        // one extra object, and readObject must read it at the same position.
        oos.defaultWriteObject();
        oos.writeObject(getTours());
    }

    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
        ois.defaultReadObject();
        // Replaces whatever defaultReadObject restored with the written list. The transient caches
        // stay null until their getters rebuild them.
        mRelatedSubTours = (List<MYTTour>) ois.readObject();
    }

	/**
	 * Possible states for a tour
	 */
	public enum TourState {
		/**
		 * getCurrentState returns the first three when the user has no access yet. The download
		 * states come from getDownloadedState. DELETING and STARTABLE are checked before
		 * everything else.
		 */
		PURCHASABLE_ONLY,
		COUPON_AND_PURCHASABLE,
		COUPON_ONLY,
		DOWNLOADABLE,
		INITIALISING_DOWNLOAD,
		DOWNLOADING,
		INSTALLING,
		STARTABLE,
		RESUME_DOWNLOAD,
		DELETING
	}
}
