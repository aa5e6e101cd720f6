/*
 * Describes one media file of a tour stop in three forms: Simple XML fills it from the package,
 * ORMLite stores it with a foreign link to its stop, and Parcelable or Java serialization carries
 * it between screens. The content-type prefix and the YouTube id decide whether it counts as
 * audio, image, local video or YouTube video, and the image pager reads isVideo from that.
 * setTourStop must be called before the row is created so that the stop link and the point id
 * agree; the attribution flag lives only in memory.
 */
package com.alsanix.android.eo.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTPagerImage;

import java.io.Serializable;

import nz.co.meldavia.android.proguard.JSAKeep;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An image, video, audio or panorama file of a tour stop, read from a tour package's
 * attachment_*.xml and kept in the database.
 */
@DatabaseTable(tableName = "TOURSTOPATTACHMENT_TABLE")
@Root(name = "attachment", strict = false)
public class MYTTourStopAttachment implements Serializable, Parcelable, MYTPagerImage {

    private static final long serialVersionUID = 2874411956512391042L;

    public static final String PRIMARY_KEY_COLUMN = "primary_key";
    public static final String ID_COLUMN = "id";
    public static final String POINT_COLUMN = "point";
    public static final String POINT_ID_COLUMN = "point_id";
    public static final String POSITION_COLUMN = "position";
    public static final String CONTENT_TYPE_COLUMN = "content_type";
    public static final String FILENAME_COLUMN = "filename";
    public static final String CAPTION_COLUMN = "caption";
    public static final String IMAGE_ATTRIBUTES_COLUMN = "image_attributes";
    public static final String WIDTH_COLUMN = "width";
    public static final String HEIGHT_COLUMN = "height";
    public static final String AUDIO_DURATION_COLUMN = "audio_duration";
    public static final String YOUTUBE_ID_COLUMN = "youtube_id";
    public static final String SLIDESHOW_SYNC_START_TIME_COLUMN = "slideshow_sync_start_time";

    /**
     * Filled by ORMLite on create; separate from mAttachmentId, which comes from the package XML
     * and is the only required element.
     */
    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    private int mPrimaryKey;

    @DatabaseField(columnName = ID_COLUMN)
    @Element(name = "id", required = true)
    private long mAttachmentId;

    /** The server id of the stop, used to delete a tour's attachments. */
    @DatabaseField(columnName = POINT_ID_COLUMN)
    @Element(name = "point-id", required = false)
    private long mPointId;

    /**
     * Stored as the stop's key in the point column; transient, so Java serialization leaves it
     * out, and the Parcel methods do not write it either.
     */
    @DatabaseField(columnName = POINT_COLUMN, foreign = true)
    private transient MYTTourStop mTourStop;

    @DatabaseField(columnName = POSITION_COLUMN)
    @Element(name = "position", required = false)
    private int mPosition;

    @DatabaseField(columnName = CONTENT_TYPE_COLUMN)
    @Element(name = "content-type", required = false)
    private String mContentType;

    @DatabaseField(columnName = FILENAME_COLUMN)
    @Element(name = "filename", required = false)
    private String mFilename;

    @DatabaseField(columnName = CAPTION_COLUMN)
    @Element(name = "caption", required = false)
    private String mCaption;

    @DatabaseField(columnName = IMAGE_ATTRIBUTES_COLUMN)
    @Element(name = "image-attributes", required = false)
    private String mImageAttributes;

    @DatabaseField(columnName = WIDTH_COLUMN)
    @Element(name = "width", required = false)
    private int mWidth;

    @DatabaseField(columnName = HEIGHT_COLUMN)
    @Element(name = "height", required = false)
    private int mHeight;

    /** In milliseconds. */
    @DatabaseField(columnName = AUDIO_DURATION_COLUMN)
    @Element(name = "duration", required = false)
    private int mAudioDuration;

    @DatabaseField(columnName = YOUTUBE_ID_COLUMN)
    @Element(name = "youtube-id", required = false)
    private String mYouTubeId;

    @DatabaseField(columnName = SLIDESHOW_SYNC_START_TIME_COLUMN)
    @Element(name = "slideshow-sync-start-time", required = false)
    private Integer mSlideshowSyncStartTime;

    /** Screen state only: the user hid the image attribution. */
    private transient boolean mAttributionHidden;

    /**
     * ORMLite and Simple XML build instances through this no-argument constructor and then set the
     * fields.
     */
    @JSAKeep
    public MYTTourStopAttachment() {
    }

    public long getAttachmentId() {
        return mAttachmentId;
    }

    public long getPointId() {
        return mPointId;
    }

    /**
     * Sets both the foreign stop and mPointId from tourStop.getId(), so the two cannot disagree;
     * tourStop must not be null.
     */
    public void setTourStop(MYTTourStop tourStop) {
        mTourStop = tourStop;
        mPointId = tourStop.getId();
    }

    public String getContentType() {
        return mContentType;
    }

    public String getFilename() {
        return mFilename;
    }

    public String getCaption() {
        return mCaption;
    }

    public String getImageAttributes() {
        return mImageAttributes;
    }

    /**
     * Stored inverted so that the default false of the transient field means the attribution
     * shows, including on a copy rebuilt from a Parcel or by deserialization.
     */
    public boolean shouldShowAttribution() {
        return !mAttributionHidden;
    }

    public void setShouldShowAttribution(boolean showAttribution) {
        mAttributionHidden = !showAttribution;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getAudioDuration() {
        return mAudioDuration;
    }

    public String getYouTubeId() {
        return mYouTubeId;
    }

    /**
     * Matches by prefix of the content type, so any subtype after the MYTTourStop constant also
     * counts; a null type is never audio, image or local video.
     */
    public boolean isAudio() {
        return mContentType != null && mContentType.startsWith(MYTTourStop.TYPE_AUDIO);
    }

    public boolean isImage() {
        return mContentType != null && mContentType.startsWith(MYTTourStop.TYPE_IMAGE);
    }

    /** A video stored in the tour package; a YouTube video has a YouTube id instead. */
    public boolean isLocalVideo() {
        // A YouTube id wins over the content type: an attachment with both a video type and an id
        // counts only as a YouTube video.
        return mContentType != null && mContentType.startsWith(MYTTourStop.TYPE_VIDEO) && !isYoutubeVideo();
    }

    public boolean isYoutubeVideo() {
        return !TextUtils.isEmpty(mYouTubeId);
    }

    /**
     * True for either kind of video; a YouTube id makes this true even when the content type is an
     * image type, so isImage and isVideo can both be true.
     */
    @Override
    public boolean isVideo() {
        return isLocalVideo() || isYoutubeVideo();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes every persisted field except the stop reference; the nullable sync start time goes
     * through writeValue, while the primitives use writeInt and writeLong.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The read order in the Parcel constructor must match.
        dest.writeInt(mPrimaryKey);
        dest.writeLong(mAttachmentId);
        dest.writeLong(mPointId);
        dest.writeInt(mPosition);
        dest.writeString(mContentType);
        dest.writeString(mFilename);
        dest.writeString(mCaption);
        dest.writeString(mImageAttributes);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mAudioDuration);
        dest.writeString(mYouTubeId);
        dest.writeValue(mSlideshowSyncStartTime);
    }

    private MYTTourStopAttachment(Parcel in) {
        mPrimaryKey = in.readInt();
        mAttachmentId = in.readLong();
        mPointId = in.readLong();
        mPosition = in.readInt();
        mContentType = in.readString();
        mFilename = in.readString();
        mCaption = in.readString();
        mImageAttributes = in.readString();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mAudioDuration = in.readInt();
        mYouTubeId = in.readString();
        // readValue with the Integer class loader pairs with writeValue above and gives back null
        // when null was written.
        mSlideshowSyncStartTime = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Parcelable.Creator<MYTTourStopAttachment> CREATOR = new Parcelable.Creator<MYTTourStopAttachment>() {
        public MYTTourStopAttachment createFromParcel(Parcel in) {
            return new MYTTourStopAttachment(in);
        }

        public MYTTourStopAttachment[] newArray(int size) {
            return new MYTTourStopAttachment[size];
        }
    };
}
