/*
 * Models one tour stop as a single record that ORMLite stores in a table, the Simple XML framework
 * fills from `point` elements, Android passes between components as a Parcelable, Java
 * serialization writes out, and the geofence interface reads. The database side holds attachments
 * and child stops in eager foreign collections. The getters copy these lazily into transient lists
 * on first access, and later reads and additions go through those lists. Both the parcel path and
 * the serialization path write the lists and restore them into the database-side collections, so
 * the restored object rebuilds its lists on first use. Attachment paths are built under a storage
 * folder chosen by the tour version group id, and image or local-video entries are redirected to a
 * `_display.jpg` variant. Stops sort by position, and the raw point-type string maps to a
 * two-value enum that defaults to information page.
 */
package com.alsanix.android.eo.object;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTCustomMarkerUtil;
import com.alsanix.android.util.MYTFileUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import nz.co.meldavia.android.util.JSAArrayUtil;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@DatabaseTable(tableName="TOURSTOP_TABLE")
@Root(name="point", strict = false)
public class MYTTourStop implements Serializable, Parcelable, Comparable<MYTTourStop>, MYTGeoFence {

    /**
     * Fixed so that already serialized stops still match this class; changing it makes old streams
     * fail with InvalidClassException on read.
     */
    private static final long serialVersionUID = 4142834555915176699L;

    /**
     * Column names shared by the field annotations below, so renaming a value renames the database
     * column and breaks existing tables.
     */
    public static final String PRIMARY_KEY_COLUMN = "primary_key";
    public static final String ID_COLUMN = "id";
    public static final String VERSION_GROUP_ID_COLUMN = "version_group_id";
    public static final String TOUR_VERSION_GROUP_ID_COLUMN = "tour_version_group_id";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String NAME_COLUMN = "name";
    public static final String POINT_DESCRIPTION_COLUMN = "point_description";
    public static final String POSITION_COLUMN = "position";
    public static final String STOP_NUMBER_COLUMN = "stop_number";
    public static final String HAS_AUDIO_COLUMN = "has_audio";
    public static final String ATTACHMENT_COUNT_COLUMN = "attachment_count";
    public static final String CREATED_AT_COLUMN = "created_at";
    public static final String UPDATED_AT_COLUMN = "updated_at";
    public static final String CUSTOM_MARKER_NAME_COLUMN = "custom_marker_name";
    public static final String TOUR_COLUMN = "tour";
    public static final String TOUR_ID_COLUMN = "tour_id";
    public static final String PARENT_POINT_COLUMN = "parent_point";
    public static final String PARENT_POINT_ID_COLUMN = "parent_point_id";
    public static final String RELATED_STOPS_COLUMN = "related_stops";
    public static final String RELATED_ATTACHMENTS_COLUMN = "related_attachments";
    public static final String SUBTITLE_COLUMN = "subtitle";
    public static final String AUDIO_TRANSCRIPT_COLUMN = "audio_transcript";
    public static final String DIRECTIONS_COLUMN = "directions";
    public static final String GEOFENCE_LATITUDE_COLUMN = "geofence_latitude";
    public static final String GEOFENCE_LONGITUDE_COLUMN = "geofence_longitude";
    public static final String GEOFENCE_ENABLED_COLUMN = "geofence_enabled";
    public static final String GEOFENCE_RADIUS_COLUMN = "geofence_radius";
    public static final String ADDITIONAL_SECTIONS_LABEL_COLUMN = "additional_sections_label";
    public static final String SLIDESHOW_SYNC_ENABLED_COLUMN = "slideshow_sync_enabled";
    /**
     * Prefixes matched with startsWith against attachment content types, so "image/png" or
     * "video/mp4" match; the panorama entry is a full type, so only content types starting with
     * "application/zip" match it.
     */
    public static final String TYPE_IMAGE = "image/";
    public static final String TYPE_PANORAMA = "application/zip";
    public static final String TYPE_AUDIO = "audio/";
    public static final String TYPE_VIDEO = "video/";
    public static final String POINT_TYPE_COLUMN = "point_type";

    /**
     * Uses the device default locale and has no zone field; a SimpleDateFormat instance carries
     * parse state, so threads that share this static instance need outside synchronization.
     */
    public static DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());

    /**
     * Android finds this static field by name when unparcelling; createFromParcel hands the parcel
     * to the private constructor, which reads fields in writeToParcel order.
     */
    public static Parcelable.Creator<MYTTourStop> CREATOR = new Parcelable.Creator<MYTTourStop>() {

        @Override
        public MYTTourStop createFromParcel(Parcel source) {
            return new MYTTourStop(source);
        }

        @Override
        public MYTTourStop[] newArray(int size) {
            return new MYTTourStop[size];
        }
    };

    /*PARCEL: If adding any new field, please make sure you add it to the parcel implementation */
    /*SERIALIZATION: Also if a field is stored in the database, make sure to add it to the read/writeObject implementation */

    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    private int mPrimaryKey;

    /**
     * Server id, distinct from the locally generated primary key; the element is required, so XML
     * lacking an id element fails to parse.
     */
    @DatabaseField(columnName = ID_COLUMN)
    @Element(name = "id", required = true)
    private long mId;

    /**
     * Serves as the geofence unique id and as the share check in canShareStop; 0 means not set.
     */
    @DatabaseField(columnName = VERSION_GROUP_ID_COLUMN)
    @Element(name = "version-group-id", required = false)
    public int mVersionGroupID;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    @Element(name = "lat", required = false)
    private double mLat;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    @Element(name = "lng", required = false)
    private double mLng;

    @DatabaseField(columnName = NAME_COLUMN)
    @Element(name = "name", required = false)
    private String mName;

    @DatabaseField(columnName = POINT_DESCRIPTION_COLUMN)
    @Element(name = "point-description", required = false)
    private String mPointDescription;

    /**
     * Drives compareTo and isFirstStop; the child collections of a stop are ordered by this same
     * column.
     */
    @DatabaseField(columnName = POSITION_COLUMN)
    @Element(name = "position", required = false)
    private int mPosition;

    @DatabaseField(columnName = STOP_NUMBER_COLUMN) //the real (server computed) value based on number of parents etc
    @Element(name = "stop-number", required = false)
    private int mStopNumber;

    @DatabaseField(columnName = HAS_AUDIO_COLUMN)
    @Element(name = "has-audio", required = false)
    private boolean mHasAudio;

    @DatabaseField(columnName = ATTACHMENT_COUNT_COLUMN)
    @Element(name = "attachment-count", required = false)
    private int mAttachmentCount;

    @DatabaseField(columnName = CREATED_AT_COLUMN)
    @Element(name = "created-at", required = false)
    private Date mCreatedAt;

    @DatabaseField(columnName = UPDATED_AT_COLUMN)
    @Element(name = "updated-at" , required = false)
    private Date mUpdatedAt;

    /**
     * The XML element named custom-marker-id is stored here as a marker name; the getter
     * substitutes NONE for null.
     */
    @DatabaseField(columnName = CUSTOM_MARKER_NAME_COLUMN)
    @Element(name = "custom-marker-id", required = false)
    private String mCustomMarkerName;

    /**
     * Plain id column, kept separately from the foreign tour reference; setTourId changes only
     * this value.
     */
    @DatabaseField(columnName = TOUR_ID_COLUMN)
    @Element(name = "tour-id", required = false)
    private int mTourId;

    /**
     * Has no XML element, so it stays 0 after parsing until setTourVersionGroupId is called;
     * getAbsoluteFilePath picks the storage folder with it.
     */
    @DatabaseField(columnName = TOUR_VERSION_GROUP_ID_COLUMN)
    private int mTourVersionGroupID;

    /**
     * 0 means the stop has no parent; hasParentStop and isSubStop both test this value.
     */
    @DatabaseField(columnName = PARENT_POINT_ID_COLUMN)
    @Element(name = "parent-point-id", required = false)
    private int mParentStopId;

    @DatabaseField(columnName = SUBTITLE_COLUMN)
    @Element(name = "subtitle", required = false)
    private String mSubtitle;

    @DatabaseField(columnName = AUDIO_TRANSCRIPT_COLUMN)
    @Element(name = "audio-transcript", required = false)
    private String mAudioTranscript;

    @DatabaseField(columnName = DIRECTIONS_COLUMN)
    @Element(name = "directions", required = false)
    private String mDirections;

    /*----- RELATIONS -----*/

    @DatabaseField(columnName = TOUR_COLUMN, foreign = true)
    private transient MYTTour mTour;

    /**
     * Transient, so default serialization skips it, and writeToParcel skips it too;
     * getParentStopVersionGroupId therefore returns null on a restored copy even when
     * mParentStopId is set.
     */
    @DatabaseField(columnName = PARENT_POINT_COLUMN, foreign = true)
    private transient MYTTourStop mParentStop;

    /**
     * Filled eagerly by ORMLite; getTourStopAttachments copies it once into mTourStopAttachments,
     * and changes made after that copy go only to the transient list.
     */
    @ForeignCollectionField(eager = true, columnName = RELATED_ATTACHMENTS_COLUMN, orderColumnName = POSITION_COLUMN)
    public Collection<MYTTourStopAttachment> mRelatedStopAttachments; // this MUST BE SERIALIZABLE according to ORMLite

    /**
     * Child stops loaded eagerly from the database; getSubStops copies them once and leaves out
     * panorama children below API 21.
     */
    @ForeignCollectionField(eager = true, columnName = RELATED_STOPS_COLUMN, orderColumnName = POSITION_COLUMN)
    public Collection<MYTTourStop> mRelatedSubStops; // this MUST BE SERIALIZABLE according to ORMLite

    /*TRANSIENT*/

    //TRANSIENT - not saved to the database, populated from the server when needed
    private transient List<MYTTourStopAttachment> mTourStopAttachments;

    /**
     * Built lazily by getSubStops; a non-null value set through setSubStops stops the copy from
     * mRelatedSubStops.
     */
    private transient List<MYTTourStop> mSubStops;

    /**
     * Optional geofence centre override; getGeofenceLatitude and getGeofenceLongitude fall back to
     * the stop coordinates when it is null.
     */
    @DatabaseField(columnName = GEOFENCE_LATITUDE_COLUMN)
    @Element(name = "geofence-latitude", required = false)
    private Double mGeofenceLat;

    @DatabaseField(columnName = GEOFENCE_LONGITUDE_COLUMN)
    @Element(name = "geofence-longitude", required = false)
    private Double mGeofenceLng;

    /**
     * Null, for example when the server omits the element, is read as enabled by
     * isGeofenceEnabled.
     */
    @DatabaseField(columnName = GEOFENCE_ENABLED_COLUMN)
    @Element(name = "geofence-enabled", required = false)
    private Boolean mGeofenceEnabled;

    /**
     * Null gives the 50 metre default in getGeofenceRadius.
     */
    @DatabaseField(columnName = GEOFENCE_RADIUS_COLUMN)
    @Element(name = "geofence-radius", required = false)
    private Integer mGeofenceRadius; // in meters

    @DatabaseField(columnName = ADDITIONAL_SECTIONS_LABEL_COLUMN)
    @Element(name = "additional-sections-label", required = false)
    private String mAdditionalSectionsLabel;

    /**
     * Null is read as enabled by isSlideshowSyncEnabled.
     */
    @DatabaseField(columnName = SLIDESHOW_SYNC_ENABLED_COLUMN)
    @Element(name = "slideshow-sync-enabled", required = false)
    private Boolean mSlideshowSyncEnabled;

    /**
     * Raw key string; getPointType maps null or an unknown key to INFO_PAGE.
     */
    @DatabaseField(columnName = POINT_TYPE_COLUMN)
    @Element(name = "point-type", required = false)
    private String mPointType;

    /**
     * Gets the POI id.
     *
     * @return the POI id.
     */
    public long getId() {
        return mId;
    }

    public int getVersionGroupId() {
        return mVersionGroupID;
    }

    /**
     * Gets the POI latitude.
     *
     * @return the POI latitude.
     */
    public double getLatitude() {
        return mLat;
    }

    /**
     * Gets the POI longitude.
     *
     * @return the POI longitude.
     */
    public double getLongitude() {
        return mLng;
    }

    /**
     * Gets the POI name.
     *
     * @return the POI name.
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets the POI description.
     *
     * @return the POI description.
     */
    public String getPointDescription() {
        return mPointDescription;
    }

    public boolean hasDescription() {
        // TextUtils.isEmpty is true only for null or length 0, so a whitespace-only text still
        // counts as present; the three has-checks below follow the same rule.
        return !TextUtils.isEmpty(mPointDescription);
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public boolean hasSubtitle() {
        return !TextUtils.isEmpty(mSubtitle);
    }

    public String getAudioTranscript() {
        return mAudioTranscript;
    }

    public boolean hasAudioTranscript() {
        return !TextUtils.isEmpty(mAudioTranscript);
    }

    public String getDirections() {
        return mDirections;
    }

    public boolean hasDirections() {
        return !TextUtils.isEmpty(mDirections);
    }

    /**
     * Gets the POI position.
     *
     * @return the POI position.
     */
    public int getPosition() {
        return mPosition;
    }

    /**
     * Gets the stop number (computed).
     *
     * @return the stop number (computed).
     */
    public int getStopNumber() {
        return mStopNumber;
    }

    /**
     * Checks if has audio.
     *
     * @return <code>true</code> if has audio, <code>false</code> otherwise.
     */
    public boolean hasAudio() {
        return mHasAudio;
    }

    /**
     * Gets the POI attachment count.
     *
     * @return the POI attachment count.
     */
    public int getAttachmentCount() {
        return mAttachmentCount;
    }

    /**
     * Gets the creation date.
     *
     * @return the creation date.
     */
    public Date getCreatedAt() {
        return mCreatedAt;
    }

    /**
     * Gets the last update date.
     *
     * @return the last update date.
     */
    public Date getUpdatedAt() {
        return mUpdatedAt;
    }

    /**
     * Sets the parent tour.
     *
     * @param tour
     */
    public void setTour(MYTTour tour) {
        mTour = tour;
    }

    public int getTourId() {
        return mTourId;
    }

    public void setTourId(int tourId) {
        this.mTourId = tourId;
    }

    public int getParentStopId() {
        return mParentStopId;
    }

    public Integer getParentStopVersionGroupId() {
        // Reads through the transient parent reference, not mParentStopId, so the result depends
        // on setParentStop or ORMLite having filled it.
        return ((mParentStop == null) ? null : mParentStop.getVersionGroupId());
    }

    public boolean hasParentStop() {
        return (mParentStopId != 0);
    }

    public void setParentStop(MYTTourStop parentStop) {
        mParentStop = parentStop;
    }

    public int getTourVersionGroupId() {
        return mTourVersionGroupID;
    }

    public void setTourVersionGroupId(int tourVersionGroupID) {
        mTourVersionGroupID = tourVersionGroupID;
    }

    @Nullable
    public Integer getCustomGeofenceRadius() {
        return mGeofenceRadius;
    }

    @Nullable
    public Double getCustomGeofenceLat() {
        return mGeofenceLat;
    }

    @Nullable
    public Double getCustomGeofenceLng() {
        return mGeofenceLng;
    }

    public boolean isGeofenceEnabled() {
        // Null counts as true, so a stop with no stored flag still takes part in geofencing.
        return (mGeofenceEnabled == null) ? true : mGeofenceEnabled;
    }

    /**
     * Both override values must be non-null and non-zero; getGeofenceLatitude, by contrast, uses
     * any non-null override, 0.0 included.
     */
    public boolean hasGeofenceLocation() {
        return (
                mGeofenceLat != null &&
                mGeofenceLng != null &&
                mGeofenceLat != 0 &&
                mGeofenceLng != 0
        );
    }

    @Nullable
    public String getAdditionalSectionsLabel() {
        return mAdditionalSectionsLabel;
    }

    public boolean isSlideshowSyncEnabled() {
        return (mSlideshowSyncEnabled == null) ? true : mSlideshowSyncEnabled;
    }

    @NonNull
    @Override
    public Integer getUniqueId() {
        // An int autoboxed here, so the value is never null; it is 0 when the version group id was
        // never set.
        return mVersionGroupID;
    }

    @NonNull
    @Override
    public String getTitle() {
        // Title and notification text both come from the stop name; the body is always empty.
        return mName;
    }

    @NonNull
    @Override
    public String getGeofenceBody() {
        return "";
    }

    @NonNull
    @Override
    public String getNotificationText() {
        return mName;
    }

    @Override
    public double getGeofenceLatitude() {
        // An override of 0.0 is returned as is because only null triggers the fallback; otherwise
        // the stop's own latitude is used.
        return (mGeofenceLat != null) ? mGeofenceLat : mLat;
    }

    @Override
    public double getGeofenceLongitude() {
        return (mGeofenceLng != null) ? mGeofenceLng : mLng;
    }

    @NonNull
    @Override
    public Integer getGeofenceRadius() {
        // Example: a null radius gives 50, and a stored 120 gives 120.
        return (mGeofenceRadius != null) ? mGeofenceRadius : 50;
    }

    @Override
    public boolean isTriggered() {
        // The fixed values here report the stop as never triggered and as belonging to a tour.
        return false;
    }

    @Override
    public boolean isTourGeofence() {
        return true;
    }

    /**
     * Sets the attachment list.
     *
     * @param tourStopAttachments
     */
    public void setTourStopAttachments(List<MYTTourStopAttachment> tourStopAttachments) {
        mTourStopAttachments = tourStopAttachments;
    }

    /**
     * Gets the attachment list.
     *
     * @return the attachment list.
     */
    public List<MYTTourStopAttachment> getTourStopAttachments() {
        // On first call, a stop loaded from the database with three related attachments gets a new
        // list holding those three; later calls return the same list, so additions stay in it and
        // do not reach mRelatedStopAttachments.
        if (mTourStopAttachments == null) {

            mTourStopAttachments = new ArrayList<>();
            if (!JSAArrayUtil.isEmpty(mRelatedStopAttachments)) {
                mTourStopAttachments.addAll(mRelatedStopAttachments); // this happens in case of initial sync from the db
            }
        }
        return mTourStopAttachments;
    }

    /**
     * Add tour stop attachment
     *
     * @param tourStopAttachment
     */
    public void addAttachment(MYTTourStopAttachment tourStopAttachment) {
        // The duplicate check uses the attachment's equals, and the new item goes only into the
        // lazy transient list.
        if (!getTourStopAttachments().contains(tourStopAttachment)) {
            getTourStopAttachments().add(tourStopAttachment);
        }
    }

    /**
     * Gets the list of images + videos
     *
     * @return the image list.
     */
    public List<MYTTourStopAttachment> getTourStopImages() {
        // Keeps images and videos together in list order, so a gallery built from this shows both
        // kinds in one sequence.
        List<MYTTourStopAttachment> imageAttachments = new ArrayList<>();
        for (MYTTourStopAttachment attachment : getTourStopAttachments()) {
            if (attachment.getContentType().startsWith(TYPE_IMAGE) ||
                    attachment.getContentType().startsWith(TYPE_VIDEO)) {

                imageAttachments.add(attachment);
            }

        }
        return imageAttachments;
    }

    /**
     * Gets the tour stop audio.
     *
     * @return the audio. Can be null.
     */
    public MYTTourStopAttachment getTourStopAudio() {
        // Returns the first audio attachment in list order and stops there, or null when none
        // matches.
        MYTTourStopAttachment result = null;

        for (MYTTourStopAttachment attachment : getTourStopAttachments()) {
            if (attachment.getContentType().startsWith(TYPE_AUDIO)) {
                result = attachment;
                break;
            }
        }

        return result;
    }

    @Nullable
    public MYTTourStopAttachment getTourStopPanorama() {
        // Returns the first attachment whose type starts with application/zip, or null when none
        // does.
        MYTTourStopAttachment result = null;

        for (MYTTourStopAttachment attachment : getTourStopAttachments()) {
            if (attachment.getContentType().startsWith(TYPE_PANORAMA)) {
                result = attachment;
                break;
            }
        }

        return result;
    }

    /**
     * @param subStops
     */
    public void setSubStops(List<MYTTourStop> subStops) {
        mSubStops = subStops;
    }

    /**
     * @return the sub stop list; panorama sub stops are only included on API 21+.
     */
    public List<MYTTourStop> getSubStops() {
        // Example: related children [info page, panorama] give only the info page on API 19 and
        // both on API 21 or later; the filter runs only when the list is first built.
        if (mSubStops == null) {

            mSubStops = new ArrayList<>();
            if (!JSAArrayUtil.isEmpty(mRelatedSubStops)) {
                for (MYTTourStop relatedSubStop : mRelatedSubStops) {

                    // getPointType never returns null, because unknown or missing keys map to
                    // INFO_PAGE, so this comparison needs no null check.
                    if (relatedSubStop.getPointType().equals(PointType.PANORAMA)) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mSubStops.add(relatedSubStop);
                        }

                    } else {

                        mSubStops.add(relatedSubStop);
                    }

                }
            }

        }
        return mSubStops;
    }

    /**
     * Add tour stop sub stop
     *
     * @param subStop
     */
    public void addSubStop(MYTTourStop subStop) {
        // Checks and adds through the lazy list, so a panorama child that was left out by the API
        // filter is not found there and would be added.
        if (!getSubStops().contains(subStop)) {
            getSubStops().add(subStop);
        }
    }

    public boolean isPointOnMap() {
        // A stop at exactly 0 on either axis counts as not placed on the map.
        return mLat != 0 && mLng != 0;
    }

    public boolean isSubStop() {
        return mParentStopId != 0;
    }
    public boolean hasSubStops() {
        // Calling this forces the lazy sub-stop list to be built, with its API-level filter.
        return getSubStops().size() != 0;
    }

    public boolean isFirstStop() {
        return mPosition == 0;
    }

    public String getCustomMarkerName() {
        // Never returns null; a missing name comes back as NONE.
        return (mCustomMarkerName != null) ? mCustomMarkerName : MYTCustomMarkerUtil.NONE;
    }

    public void setCustomMarkerName(String customMarkerName) {
        // Null is stored as NONE, so the stored value and the getter agree.
        if (customMarkerName != null) {
            mCustomMarkerName = customMarkerName;
        } else {
            mCustomMarkerName = MYTCustomMarkerUtil.NONE;
        }
    }

    /**
     * Gets the absolute file path for the speicfied tour attachment.
     *
     * @param attachment attachment
     * @return the absolute file path
     */
    public String getAbsoluteFilePath(MYTTourStopAttachment attachment) {

        // Layout is folder/attachments/attachmentId/filename; with folder "/t/7", id 12 and
        // "a.jpg" it gives "/t/7/attachments/12/a.jpg". If an IOException is thrown, the trace is
        // printed and the partial text is returned, which is empty when the folder lookup fails.
        StringBuilder sb = new StringBuilder();
        try {
            String folder = MYTFileUtil.getTourStorageFolder(mTourVersionGroupID).getPath();
            sb.append(folder);
            sb.append(File.separator);
            sb.append("attachments");
            sb.append(File.separator);
            sb.append(attachment.getAttachmentId());
            sb.append(File.separator);
            sb.append(attachment.getFilename());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Gets the Universal Image Loader file path for the specified image.
     *
     * @param imageAttachment image
     * @return the Universal Image Loader file path
     */
    public String getFilePathUIL(MYTTourStopAttachment imageAttachment) {
        return ("file://" + getFilePath(imageAttachment));
    }

    /**
     * Gets the file path for the specified image. Will return display version if available.
     *
     * @param attachment image
     * @return the file path
     */
    public String getFilePath(MYTTourStopAttachment attachment) {

        String result;

        // The type checks run in a fixed order: audio, image, local video, YouTube video, anything
        // else. Only images and local videos are redirected to display files; the others get the
        // plain absolute path.
        if (attachment.isAudio()) {
            result = getAudioFilePath(attachment);
        }
        else if (attachment.isImage()) {
            result = getImageFilePath(attachment);
        }
        else if (attachment.isLocalVideo()) {
            result = getVideoThumbFilePath(attachment);
        }
        else if (attachment.isYoutubeVideo()) {
            result = getAbsoluteFilePath(attachment);
        }
        else {
            result = getAbsoluteFilePath(attachment);
        }

        return result;
    }

    /**
     * Gets the file path for the specified image. Will return display version if available.
     *
     * @param attachment image
     * @return the file path
     */
    private String getImageFilePath(MYTTourStopAttachment attachment) {

        String result;
        String tourPoiImageFilePath = getAbsoluteFilePath(attachment);

        // attempt to load display version first
        if (tourPoiImageFilePath.contains(".jpg")) {
            // Example: ".../12/photo.jpg" becomes ".../12/photo_display.jpg". The match is
            // case-sensitive, so ".JPG" or ".jpeg" paths are left unchanged, and any text after
            // the last ".jpg" is dropped.
            result = tourPoiImageFilePath.substring(0, tourPoiImageFilePath.lastIndexOf(".jpg")) + "_display.jpg";
        }
        else {
            result = tourPoiImageFilePath;
        }

        return result;
    }

    /**
     * Gets the audio file path for the specified audio.
     *
     * @param attachment audio
     * @return the file path
     */
    private String getAudioFilePath(MYTTourStopAttachment attachment) {

        return getAbsoluteFilePath(attachment);
    }

    /**
     * Gets the video thumb file path for the specified video.
     *
     * @param attachment video
     * @return the file path
     */
    private String getVideoThumbFilePath(MYTTourStopAttachment attachment) {

        String result;
        String tourPoiVideoFilePath = getAbsoluteFilePath(attachment);

        String filename = attachment.getFilename();
        // The extension includes the dot, so for "clip.mp4" it is ".mp4". The filename needs a
        // dot, otherwise substring(-1, …) throws. replace changes every ".mp4" in the full path,
        // giving ".../clip_display.jpg".
        String extension = filename.substring(filename.lastIndexOf('.'), filename.length());
        result = tourPoiVideoFilePath.replace(extension, "_display.jpg");

        return result;
    }

    /**
     * Checks if this stop is shareable
     *
     * @return true is sharable
     */
    public boolean canShareStop() {
        // Only stops with a non-zero version group id can be shared.
        return (getVersionGroupId() != 0);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Field order here is the wire format the private Parcel constructor relies on. mTour and
        // mParentStop are never written, so a parcelled copy loses them.
        dest.writeInt(this.mPrimaryKey);
        dest.writeLong(this.mId);
        dest.writeInt(this.mVersionGroupID);
        dest.writeDouble(this.mLat);
        dest.writeDouble(this.mLng);
        dest.writeString(this.mName);
        dest.writeString(this.mPointDescription);
        dest.writeInt(this.mPosition);
        dest.writeInt(this.mStopNumber);
        dest.writeByte(this.mHasAudio ? (byte) 1 : (byte) 0);
        dest.writeInt(this.mAttachmentCount);
        // -1 marks a null date; the constructor turns -1 back into null, so a real timestamp of
        // exactly -1 ms would also come back as null.
        dest.writeLong(mCreatedAt != null ? mCreatedAt.getTime() : -1);
        dest.writeLong(mUpdatedAt != null ? mUpdatedAt.getTime() : -1);
        dest.writeString(this.mCustomMarkerName);
        dest.writeInt(this.mTourId);
        dest.writeInt(this.mTourVersionGroupID);
        dest.writeInt(this.mParentStopId);
        dest.writeString(this.mSubtitle);
        dest.writeString(this.mAudioTranscript);
        dest.writeString(this.mDirections);
        // Calling the getters here builds the lazy lists if needed, so unsaved additions are
        // included, and the sub-stop list is written already API-filtered.
        dest.writeArray(getTourStopAttachments().toArray());
        dest.writeArray(getSubStops().toArray());
        // writeValue keeps a null boxed value as null across the round trip, which keeps the
        // null-means-default rules in the getters working.
        dest.writeValue(this.mGeofenceLat);
        dest.writeValue(this.mGeofenceLng);
        dest.writeValue(this.mGeofenceEnabled);
        dest.writeValue(this.mGeofenceRadius);
        dest.writeString(this.mAdditionalSectionsLabel);
        dest.writeValue(this.mSlideshowSyncEnabled);
        dest.writeString(this.mPointType);
    }

    /**
     * ORMLite and Simple XML create instances through this no-argument constructor before filling
     * fields by reflection.
     */
    public MYTTourStop() {
    }

    /**
     * Must read each value in exactly the order writeToParcel writes it; a missing or reordered
     * read shifts every later field.
     */
    private MYTTourStop(Parcel in) {
        this.mPrimaryKey = in.readInt();
        this.mId = in.readLong();
        this.mVersionGroupID = in.readInt();
        this.mLat = in.readDouble();
        this.mLng = in.readDouble();
        this.mName = in.readString();
        this.mPointDescription = in.readString();
        this.mPosition = in.readInt();
        this.mStopNumber = in.readInt();
        this.mHasAudio = in.readByte() != 0;
        this.mAttachmentCount = in.readInt();
        long tmpCreatedAt = in.readLong();
        this.mCreatedAt = tmpCreatedAt == -1 ? null : new Date(tmpCreatedAt);
        long tmpUpdatedAt = in.readLong();
        this.mUpdatedAt = tmpUpdatedAt == -1 ? null : new Date(tmpUpdatedAt);
        this.mCustomMarkerName = in.readString();
        this.mTourId = in.readInt();
        this.mTourVersionGroupID = in.readInt();
        this.mParentStopId = in.readInt();
        this.mSubtitle = in.readString();
        this.mAudioTranscript = in.readString();
        this.mDirections = in.readString();
        // Restores into the database-side collections and leaves the transient lists null, so the
        // getters rebuild them and filter the sub stops again for the receiving device's API
        // level.
        this.mRelatedStopAttachments = in.readArrayList(MYTTourStopAttachment.class.getClassLoader());
        this.mRelatedSubStops = in.readArrayList(MYTTourStop.class.getClassLoader());
        this.mGeofenceLat = (Double) in.readValue(Double.class.getClassLoader());
        this.mGeofenceLng = (Double) in.readValue(Double.class.getClassLoader());
        this.mGeofenceEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mGeofenceRadius = (Integer) in.readValue(Integer.class.getClassLoader());
        this.mAdditionalSectionsLabel = in.readString();
        this.mSlideshowSyncEnabled = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.mPointType = in.readString();
    }

    /*
     * Object serializable
	 */

    private void writeObject(ObjectOutputStream oos) throws IOException {

        // Write all plain java objects
        oos.defaultWriteObject();

        // Write ORMLite objects
        oos.writeObject(getSubStops());
        // Sub stops are written before attachments, and readObject depends on that order.
        oos.writeObject(getTourStopAttachments());
    }

    /**
     * After the default fields are read, the two lists are read back in written order into the
     * database-side fields. The transient lists, the tour and the parent stay null, so the getters
     * rebuild the lists on first use.
     */
    private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {

        // Read all plain java objects
        ois.defaultReadObject();

        // Read ORMLite objects
        //noinspection unchecked
        mRelatedSubStops = (List<MYTTourStop>) ois.readObject();
        //noinspection unchecked
        mRelatedStopAttachments = (List<MYTTourStopAttachment>) ois.readObject();
    }

    @NonNull
    public PointType getPointType() {
        // Never null: the enum lookup falls back to INFO_PAGE.
        return PointType.getTypeForKey(mPointType);
    }

    @Override
    public int compareTo(MYTTourStop another) {

        // Sorts ascending by position; positions 2 and 5 give -3, so the stop at 2 comes first.
        return this.mPosition - another.mPosition;
    }

    /**
     * Each constant holds the server key it is matched against when parsing the point-type string.
     */
    public enum PointType {
        INFO_PAGE("information_page"),
        PANORAMA("panorama");

        @NonNull
        private final String mKey;

        PointType(@NonNull String typeKey) {
            this.mKey = typeKey;
        }

        @NonNull
        public static PointType getTypeForKey(@Nullable String key) {
            // Only the exact, case-sensitive key "panorama" gives PANORAMA; null,
            // "information_page" or any other string gives INFO_PAGE.
            return ((key == null) ? INFO_PAGE : ((key.equals(INFO_PAGE.mKey)) ? INFO_PAGE : ((key.equals(PANORAMA.mKey)) ? PANORAMA : INFO_PAGE)));
        }

    }
}
