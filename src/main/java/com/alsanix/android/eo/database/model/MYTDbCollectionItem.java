/*
 * Maps a single collection item between the server's JSON model, the ORMLite table
 * COLLECTION_ITEM_TABLE and Android parcels. The JSON constructor copies the scalar fields and
 * converts nested media objects, potential actions and categories into their own database rows,
 * flattening Facebook and Twitter contact points into two URL fields. The list getters return
 * fresh copies, and the has* helpers turn nullable fields into yes/no checks for display code.
 * Parceling carries the scalar fields plus media objects and potential actions, but not the
 * categories or the parent collection.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTCollectionItem;
import com.alsanix.android.server.model.MYTJsonCollectionItem;
import com.alsanix.android.server.model.MYTJsonContactPoint;
import com.alsanix.android.server.model.MYTJsonMediaObject;
import com.alsanix.android.server.model.MYTJsonPotentialAction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

/**
 * A local database representation of a MYT collection item
 */
@DatabaseTable(tableName = "COLLECTION_ITEM_TABLE")
public class MYTDbCollectionItem implements MYTCollectionItem, Parcelable {

    public static final String ID_COLUMN = "_id";
    public static final String COLLECTION_COLUMN = "collection";
    public static final String TYPE_COLUMN = "type";
    public static final String MEDIA_OBJECTS_COLUMN = "media_objects";
    public static final String UPDATED_AT_COLUMN = "updated_at";
    public static final String POTENTIAL_ACTIONS_COLUMN = "potential_actions";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String NAME_COLUMN = "name";
    public static final String CREATED_AT_COLUMN = "created_at";
    public static final String DELETED_AT_COLUMN = "deleted_at";
    public static final String CATEGORIES_COLUMN = "categories";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String TWITTER_URL_COLUMN = "twitter_url";
    public static final String FACEBOOK_URL_COLUMN = "facebook_url";
    public static final String WEBSITE_COLUMN = "website";
    public static final String PHONE_COLUMN = "phone";
    public static final String EMAIL_COLUMN = "email";
    public static final String ADDRESS_COLUMN = "address";

    /**
     * Foreign key column pointing to the parent collection row. It is marked transient and is
     * neither set by the JSON constructor nor parceled, so setCollection has to supply it.
     */
    @DatabaseField(columnName = COLLECTION_COLUMN, foreign = true)
    private transient MYTDbCollection collection;

    private String context;

    @DatabaseField(columnName = ID_COLUMN, id = true)
    private Integer id;

    @DatabaseField(columnName = TYPE_COLUMN)
    private String type;

    @DatabaseField(columnName = DELETED_AT_COLUMN)
    private String deletedAt;

    @DatabaseField(columnName = UPDATED_AT_COLUMN)
    private String updatedAt;

    /**
     * Like the other foreign collections here, this loads eagerly with the item, ordered by the
     * child rows' _id. That makes the first media object the one with the lowest id.
     */
    @ForeignCollectionField(columnName = MEDIA_OBJECTS_COLUMN, eager = true, orderColumnName = "_id")
    private Collection<MYTDbMediaObject> mediaObjects;

    @ForeignCollectionField(columnName = POTENTIAL_ACTIONS_COLUMN, eager = true, orderColumnName = "_id")
    private Collection<MYTDbPotentialAction> potentialActions;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = NAME_COLUMN)
    private String name;

    @DatabaseField(columnName = CREATED_AT_COLUMN)
    private String createdAt;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private Double latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private Double longitude;

    @DatabaseField(columnName = ADDRESS_COLUMN)
    private String address;

    @DatabaseField(columnName = FACEBOOK_URL_COLUMN)
    private String facebookUrl;

    @DatabaseField(columnName = TWITTER_URL_COLUMN)
    private String twitterUrl;

    @DatabaseField(columnName = WEBSITE_COLUMN)
    private String website;

    @DatabaseField(columnName = PHONE_COLUMN)
    private String phone;

    @DatabaseField(columnName = EMAIL_COLUMN)
    private String email;

    /**
     * Holds join rows rather than categories, so each item–category link is its own row in the
     * join table.
     */
    @ForeignCollectionField(columnName = CATEGORIES_COLUMN, eager = true, orderColumnName = "_id")
    private Collection<MYTDbCollectionItemCategoryJoin> categories;


    public MYTDbCollectionItem() {
    }

    /**
     * website, phone and email are not filled in here, so an item built from JSON reports false
     * from hasWebsite, hasPhone and hasEmail.
     */
    public MYTDbCollectionItem(MYTJsonCollectionItem jsonCollectionItem) {
        this.id             = jsonCollectionItem.getId();
        this.context        = jsonCollectionItem.getContext();
        this.type           = jsonCollectionItem.getType();
        this.deletedAt      = jsonCollectionItem.getDeletedAt();
        this.updatedAt      = jsonCollectionItem.getUpdatedAt();
        this.description    = jsonCollectionItem.getDescription();
        this.name           = jsonCollectionItem.getName();
        this.createdAt      = jsonCollectionItem.getCreatedAt();
        this.latitude       = jsonCollectionItem.getLatitude();
        this.longitude      = jsonCollectionItem.getLongitude();
        this.address        = jsonCollectionItem.getAddress();

        // Get all media objects
        Collection<MYTDbMediaObject> dbMediaObjects = new ArrayList<>();
        // Keeps the JSON order. The image URL getters below rely on this, because they read from
        // whichever media object comes first.
        for (MYTJsonMediaObject jsonMediaObject : jsonCollectionItem.getMediaObjects()) {
            MYTDbMediaObject dbMediaObject = new MYTDbMediaObject(jsonMediaObject);
            dbMediaObjects.add(dbMediaObject);

        }
        mediaObjects = dbMediaObjects;

        // Only Facebook and Twitter contact types are kept, matched against the enum constant
        // names; any other type is skipped. If two Facebook points appear, the later URL
        // overwrites the earlier one.
        for (MYTJsonContactPoint contactPoint : jsonCollectionItem.getContactPoints()) {
            String type = contactPoint.getContactType();
            if (type.equals(MYTJsonContactPoint.ContactType.Facebook.name())) {
                facebookUrl = contactPoint.getUrl();
            } else if (type.equals(MYTJsonContactPoint.ContactType.Twitter.name())) {
                twitterUrl = contactPoint.getUrl();
            }
        }

        // Converted in JSON order, the same way as the media objects.
        Collection<MYTDbPotentialAction> dbPotentialActions = new ArrayList<>();
        for (MYTJsonPotentialAction jsonPotentialAction : jsonCollectionItem.getPotentialActions()) {
            MYTDbPotentialAction dbPotentialAction = new MYTDbPotentialAction(jsonPotentialAction);
            dbPotentialActions.add(dbPotentialAction);
        }
        potentialActions = dbPotentialActions;

        // Makes a new MYTDbCategory and a join row for every category string, linking each join
        // row back to this item. A name that appears twice gives two join rows.
        Collection<MYTDbCollectionItemCategoryJoin> dbCategoryJoinObjects = new ArrayList<>();
        for (String category : jsonCollectionItem.getCategories()) {
            // Create new DbCategory object
            MYTDbCategory dbCategory = new MYTDbCategory(category);
            // Create new cross-reference row object
            MYTDbCollectionItemCategoryJoin dbCategoryJoin = new MYTDbCollectionItemCategoryJoin(this, dbCategory);
            // Add this cross-reference row object
            dbCategoryJoinObjects.add(dbCategoryJoin);
        }
        categories = dbCategoryJoinObjects;
    }


    @Override
    public String getContext() {
        return this.context;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public String getDeletedAt() { return this.deletedAt; }

    @Override
    public List<MYTDbMediaObject> getMediaObjects() {
        return (mediaObjects == null ? new ArrayList<MYTDbMediaObject>() : new ArrayList<>(mediaObjects));
    }

    @Override
    public Integer getId() {
        return this.id;
    }

    @Override
    public String getUpdatedAt() {
        return this.updatedAt;
    }

    @Override
    public List<MYTDbPotentialAction> getPotentialActions() {
        return (potentialActions == null ? new ArrayList<MYTDbPotentialAction>() : new ArrayList<>(potentialActions));
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getCreatedAt() {
        return this.createdAt;
    }

    /**
     * Contact points are not kept as a list. The constructor flattens them into facebookUrl and
     * twitterUrl, and this getter returns null.
     */
    @Override
    public List<MYTJsonContactPoint> getContactPoints() {
        return null;
    }

    @Override
    public Double getLongitude() {
        return this.longitude;
    }

    @Override
    public Double getLatitude() {
        return this.latitude;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    /**
     * Returns a copy, or an empty list when categories is null. That includes every item recreated
     * from a parcel, because categories are not parceled.
     */
    public List<MYTDbCollectionItemCategoryJoin> getCategories() {
        return (categories == null ? new ArrayList<MYTDbCollectionItemCategoryJoin>() : new ArrayList<>(categories));
    }


    public String getFacebookUrl() { return this.facebookUrl; }


    public String getTwitterUrl() { return this.twitterUrl; }

    public String getEmail() {
        return this.email;
    }

    public String getWebsite() {
        return this.website;
    }

    public String getPhone() {
        return phone;
    }


    /**
     * Sets the foreign key used when the item is saved. It needs to be called before persisting,
     * since no constructor sets it.
     */
    public void setCollection(MYTDbCollection collection) { this.collection = collection; }


    public void setId(Integer id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public void setMediaObjects(Collection<MYTDbMediaObject> mediaObjects) { this.mediaObjects = mediaObjects; }

    /**
     * Takes the collection-list image from the first media object, or returns null when there are
     * none. For example, with two media objects the URL comes from the first only.
     */
    public String getCollectionListImageUrl() {
        String url = null;
        if (getMediaObjects().size() > 0) {
            MYTDbMediaObject mediaObject = getMediaObjects().get(0);
            url = mediaObject.getCollectionListUrl();
        }
        return url;
    }


    /**
     * Same rule as the list image, but reads the gallery-browse URL of that first media object.
     */
    public String getCollectionDetailsImageUrl() {
        String url = null;
        if (getMediaObjects().size() > 0) {
            MYTDbMediaObject mediaObject = getMediaObjects().get(0);
            url = mediaObject.getGalleryBrowseUrl();
        }
        return url;
    }



    /**
     * Requires both coordinates. A latitude without a longitude counts as no location.
     */
    public boolean hasLocation() { return (getLatitude() != null && getLongitude() != null); }

    public boolean hasFacebook() { return (!TextUtils.isEmpty(getFacebookUrl())); }

    public boolean hasTwitter() { return (!TextUtils.isEmpty(getTwitterUrl())); }

    public boolean hasWebsite() { return (!TextUtils.isEmpty(getWebsite())); }

    public boolean hasEmail() { return (!TextUtils.isEmpty(getEmail())); }

    public boolean hasPhone() { return (!TextUtils.isEmpty(getPhone())); }

    public boolean hasAddress() { return (!TextUtils.isEmpty(getAddress())); }

    /**
     * Passes a freshly copied list, which is never null, so this is true only when at least one
     * potential action exists.
     */
    public boolean hasPotentialAction() { return (!JSAArrayUtil.isEmpty(getPotentialActions())); }

    public boolean hasDescription() { return (!TextUtils.isEmpty(getDescription())); }


    //
    // Parcelable Implementation
    //



    public int describeContents() {
        return 0;
    }

    /**
     * The order of the writes must match the private Parcel constructor exactly. The Doubles go
     * through writeValue so that null is kept, while collection and categories are not written.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(this.id);
        dest.writeString(this.context);
        dest.writeString(this.type);
        dest.writeString(this.deletedAt);
        dest.writeString(this.updatedAt);
        // The typed lists come from the getters, so a null field is written as an empty list and
        // reads back as an empty list.
        dest.writeTypedList(getMediaObjects());
        dest.writeTypedList(getPotentialActions());
        dest.writeString(this.description);
        dest.writeString(this.name);
        dest.writeString(this.createdAt);
        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
        dest.writeString(this.address);
        dest.writeString(this.facebookUrl);
        dest.writeString(this.twitterUrl);
        dest.writeString(this.website);
        dest.writeString(this.phone);
        dest.writeString(this.email);
    }

    public static final Parcelable.Creator<MYTDbCollectionItem> CREATOR = new Parcelable.Creator<MYTDbCollectionItem>() {
        public MYTDbCollectionItem createFromParcel(Parcel source) {
            return new MYTDbCollectionItem(source);
        }

        public MYTDbCollectionItem[] newArray(int size) {
            return new MYTDbCollectionItem[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel wrote them. The two lists are rebuilt with the
     * media-object and potential-action CREATORs, while categories and collection are left null.
     */
    private MYTDbCollectionItem(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.context = in.readString();
        this.type = in.readString();
        this.deletedAt = in.readString();
        this.updatedAt = in.readString();
        this.mediaObjects = in.createTypedArrayList(MYTDbMediaObject.CREATOR);
        this.potentialActions = in.createTypedArrayList(MYTDbPotentialAction.CREATOR);
        this.description = in.readString();
        this.name = in.readString();
        this.createdAt = in.readString();
        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());
        this.address = in.readString();
        this.facebookUrl = in.readString();
        this.twitterUrl = in.readString();
        this.website    = in.readString();
        this.phone      = in.readString();
        this.email      = in.readString();
    }
}
