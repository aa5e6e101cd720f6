/*
 * Stores one image or video of a collection item in an ORMLite table. The JSON constructor
 * flattens the server's thumbnail list into two sets of columns, collection list and gallery
 * browse. It fills them from either the tablet or the phone entries, depending on the device. Rows
 * are linked to their parent item through setCollectionItem before saving. The row id comes from
 * the database or from setId. The Parcelable code carries every column but the parent item. The
 * class is also usable as a MYTPagerImage.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTMediaObject;
import com.alsanix.android.data.MYTPagerImage;
import com.alsanix.android.server.model.MYTJsonMediaObject;
import com.alsanix.android.server.model.MYTJsonThumbnailEntry;
import com.alsanix.android.util.MYTUtil;

import java.util.List;

/**
 * Database model object to represent a single media object.
 *
 */
@DatabaseTable(tableName = "COLLECTION_MEDIA_OBJECT_TABLE")
public class MYTDbMediaObject implements MYTMediaObject, Parcelable, MYTPagerImage
{
    public static final String ID_COLUMN = BaseColumns._ID;
    public static final String COLLECTION_ITEM_COLUMN = "collection_item";
    public static final String TYPE_COLUMN = "type";
    public static final String URL_COLUMN = "url";
    public static final String COLLECTION_LIST_URL_COLUMN = "collection_list_url";
    public static final String COLLECTION_LIST_HEIGHT_COLUMN = "collection_list_height";
    public static final String COLLECTION_LIST_WIDTH_COLUMN = "collection_list_width";
    public static final String GALLERY_BROWSE_URL_COLUMN = "gallery_browse_url";
    public static final String GALLERY_BROWSE_HEIGHT_COLUMN = "gallery_browse_height";
    public static final String GALLERY_BROWSE_WIDTH_COLUMN = "gallery_browse_width";


    /**
     * Our database's generated id.
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private Integer id;

    /**
     * The Collection Item this belongs to.
     */
    @DatabaseField(columnName = COLLECTION_ITEM_COLUMN, foreign = true)
    private transient MYTDbCollectionItem collectionItem;

    /**
     * The type of this media object (Image or Video).
     */
    @DatabaseField(columnName = TYPE_COLUMN)
    private String type;

    /**
     * The URL to the full image or video.
     */
    @DatabaseField(columnName = URL_COLUMN)
    private String url;

    /**
     * The URL to the paired collection list thumbnail.
     */
    @DatabaseField(columnName = COLLECTION_LIST_URL_COLUMN)
    private String collectionListUrl;

    /**
     * The height of the collection list thumbnail.
     */
    @DatabaseField(columnName = COLLECTION_LIST_HEIGHT_COLUMN)
    private Integer collectionListHeight;

    /**
     * The width of the collection list thumbnail.
     */
    @DatabaseField(columnName = COLLECTION_LIST_WIDTH_COLUMN)
    private Integer collectionListWidth;

    /**
     * The URL to the gallery browse.
     */
    @DatabaseField(columnName = GALLERY_BROWSE_URL_COLUMN)
    private String galleryBrowseUrl;

    /**
     * The height of the gallery browse image.
     */
    @DatabaseField(columnName = GALLERY_BROWSE_HEIGHT_COLUMN)
    private Integer galleryBrowseHeight;

    /**
     * The width of the gallery browse image.
     */
    @DatabaseField(columnName = GALLERY_BROWSE_WIDTH_COLUMN)
    private Integer galleryBrowseWidth;


    /**
     * No-argument constructor that ORMLite needs to build instances from query results.
     */
    public MYTDbMediaObject() {}

    /**
     * id and collectionItem are not taken from the JSON; the database assigns the id on insert,
     * and the parent must be set with setCollectionItem before saving.
     */
    public MYTDbMediaObject(MYTJsonMediaObject jsonMediaObject) {
        type = jsonMediaObject.getType();
        url = jsonMediaObject.getUrl();

        // Read once, so every thumbnail in the loop is judged against the same device type.
        boolean isTablet = MYTUtil.isTablet();

        // Each entry's use is compared with enum names, so use must be non-null. Entries for the
        // other device type, or with any other use, are ignored. If two entries share a matching
        // use, the later one overwrites the earlier. For example, on a phone with entries
        // tablet_collection_list, phone_collection_list and phone_gallery_browse, the first is
        // skipped and the next two fill the list and browse fields. With no matching entry, the
        // fields stay null.
        for(MYTJsonThumbnailEntry jsonThumbnailEntry : jsonMediaObject.getThumbnails()) {
            String use = jsonThumbnailEntry.getUse();

            //1st add in tablet list thumbnail and gallery browse if device is tablet
            if (use.equals(MYTJsonThumbnailEntry.ThumbnailUse.tablet_collection_list.name()) && isTablet) {
                collectionListUrl = jsonThumbnailEntry.getUrl();
                collectionListHeight = jsonThumbnailEntry.getHeight();
                collectionListWidth = jsonThumbnailEntry.getWidth();

            } else if (use.equals(MYTJsonThumbnailEntry.ThumbnailUse.tablet_gallery_browse.name()) && isTablet) {
                galleryBrowseUrl = jsonThumbnailEntry.getUrl();
                galleryBrowseHeight = jsonThumbnailEntry.getHeight();
                galleryBrowseWidth = jsonThumbnailEntry.getWidth();

            //2nd alternatively in phone list thumbnail and gallery browse if device is not tablet
            } else if (use.equals(MYTJsonThumbnailEntry.ThumbnailUse.phone_collection_list.name()) && !isTablet) {
                collectionListUrl = jsonThumbnailEntry.getUrl();
                collectionListHeight = jsonThumbnailEntry.getHeight();
                collectionListWidth = jsonThumbnailEntry.getWidth();

            } else if (use.equals(MYTJsonThumbnailEntry.ThumbnailUse.phone_gallery_browse.name()) && !isTablet) {
                galleryBrowseUrl = jsonThumbnailEntry.getUrl();
                galleryBrowseHeight = jsonThumbnailEntry.getHeight();
                galleryBrowseWidth = jsonThumbnailEntry.getWidth();
            }
        }
    }

    
    /*************************************************************
     * Object Getters and Setters
     ************************************************************/

    public Integer getId() {
        return id;
    }

    @Override
    public List<MYTJsonThumbnailEntry> getThumbnails() {
        // No thumbnail list is kept on this object; the selected entries live only in the
        // collection list and gallery browse fields, so this returns null.
        return null;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public String getCollectionListUrl() {
        return collectionListUrl;
    }

    public String getGalleryBrowseUrl() {
        return galleryBrowseUrl;
    }

    public Integer getCollectionListHeight() {
        return collectionListHeight;
    }

    public Integer getCollectionListWidth() {
        return collectionListWidth;
    }

    public Integer getGalleryBrowseHeight() {
        return galleryBrowseHeight;
    }

    public Integer getGalleryBrowseWidth() {
        // Falls back to 940 when no width was stored, e.g. a phone whose JSON had no
        // phone_gallery_browse entry; the height getter has no such fallback and can return null.
        return galleryBrowseWidth == null ? 940 : galleryBrowseWidth;
    }

    /**
     * Assigning the parent before a create lets ORMLite write the parent's id into the
     * collection_item column.
     */
    public void setCollectionItem(MYTDbCollectionItem collectionItem) {
        this.collectionItem = collectionItem;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setGalleryBrowseUrl(String galleryBrowseUrl) {
        this.galleryBrowseUrl = galleryBrowseUrl;
    }

    public void setGalleryBrowseHeight(Integer galleryBrowseHeight) {
        this.galleryBrowseHeight = galleryBrowseHeight;
    }

    public void setGalleryBrowseWidth(Integer galleryBrowseWidth) {
        this.galleryBrowseWidth = galleryBrowseWidth;
    }

    @Override
    public boolean isVideo() {
        // Null-safe: a missing type counts as not a video, and only an exact match with the
        // VideoObject enum name is true.
        return type != null && type.equals(MYTMediaObject.MediaObjectTypes.VideoObject.name());
    }




    /*************************************************************
     * Parcelable
     ************************************************************/

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // collectionItem is not written, so a parcelled copy has no parent; the order of the
        // remaining fields must match the Parcel constructor.
        dest.writeValue(this.id);
        dest.writeString(this.type);
        dest.writeString(this.url);
        dest.writeString(this.collectionListUrl);
        dest.writeValue(this.collectionListHeight);
        dest.writeValue(this.collectionListWidth);
        dest.writeString(this.galleryBrowseUrl);
        dest.writeValue(this.galleryBrowseHeight);
        dest.writeValue(this.galleryBrowseWidth);
    }

    private MYTDbMediaObject(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.type = in.readString();
        this.url = in.readString();
        this.collectionListUrl = in.readString();
        this.collectionListHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        this.collectionListWidth = (Integer) in.readValue(Integer.class.getClassLoader());
        this.galleryBrowseUrl = in.readString();
        this.galleryBrowseHeight = (Integer) in.readValue(Integer.class.getClassLoader());
        this.galleryBrowseWidth = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public static final Creator<MYTDbMediaObject> CREATOR = new Creator<MYTDbMediaObject>() {
        public MYTDbMediaObject createFromParcel(Parcel source) {
            return new MYTDbMediaObject(source);
        }

        public MYTDbMediaObject[] newArray(int size) {
            return new MYTDbMediaObject[size];
        }
    };

}
