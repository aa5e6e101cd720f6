/*
 * Maps a collection between the server's JSON model, the ORMLite table COLLECTION_TABLE and
 * Android parcels. The full JSON constructor copies the metadata and paging fields and converts
 * each item into a MYTDbCollectionItem, while the info-only constructor copies just the metadata.
 * Items are stored as an eager foreign collection ordered by item id, so they load together with
 * the collection row. writeToParcel and the private Parcel constructor must read and write the
 * same fields in the same order, including displayOrder, which only ever comes from the setter or
 * a parcel.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTCollection;
import com.alsanix.android.server.model.MYTJsonCollection;
import com.alsanix.android.server.model.MYTJsonCollectionInfo;
import com.alsanix.android.server.model.MYTJsonCollectionItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A local database copy representation of a MyTours collection
 */
@DatabaseTable(tableName = "COLLECTION_TABLE")
public class MYTDbCollection implements MYTCollection, Parcelable {

    public static final String ID_COLUMN = "_id";
    public static final String ITEMS_COLUMN = "items";
    public static final String UPDATED_AT_COLUMN = "updated_at";
    public static final String NAME_COLUMN = "name";
    public static final String CREATED_AT_COLUMN = "created_at";
    public static final String DELETED_AT_COLUMN = "deleted_at";
    public static final String COLLECTION_LIST_URL_COLUMN = "collection_list_url";
    public static final String TOTAL_ITEMS_COLUMN = "total_items";
    public static final String PER_PAGE_COLUMN = "per_page";
    public static final String PAGE_COLUMN = "page";
    public static final String TOTAL_PAGES_COLUMN = "total_pages";
    public static final String DISPLAY_ORDER_COLUMN = "display_order";



    /**
     * The server's id is reused as the primary key (id = true), so saving the same collection
     * again refers to the same row rather than creating a new one.
     */
    @DatabaseField(columnName = ID_COLUMN, id = true)
    private Integer id;

    /**
     * With eager loading, ORMLite fills this collection whenever the row is queried, sorted by the
     * items' _id column. When an object is built in memory, this holds a plain ArrayList instead.
     */
    @ForeignCollectionField(columnName = ITEMS_COLUMN, eager = true, orderColumnName = "_id")
    private Collection<MYTDbCollectionItem> items;

    @DatabaseField(columnName = UPDATED_AT_COLUMN)
    private String updatedAt;

    @DatabaseField(columnName = NAME_COLUMN)
    private String name;

    @DatabaseField(columnName = CREATED_AT_COLUMN)
    private String createdAt;

    @DatabaseField(columnName = DELETED_AT_COLUMN)
    private String deletedAt;

    @DatabaseField(columnName = COLLECTION_LIST_URL_COLUMN)
    private String collectionListUrl;

    /**
     * Unlike the other fields this one is package-private, so classes in this package can read or
     * set it directly.
     */
    @DatabaseField(columnName = TOTAL_ITEMS_COLUMN)
    Integer totalItems;

    @DatabaseField(columnName = PER_PAGE_COLUMN)
    private Integer perPage;

    @DatabaseField(columnName = PAGE_COLUMN)
    private Integer page;

    @DatabaseField(columnName = TOTAL_PAGES_COLUMN)
    private Integer totalPages;

    /**
     * Local-only ordering value: neither JSON constructor sets it, so it stays null until
     * setDisplayOrder is called or a parcel supplies it.
     */
    @DatabaseField(columnName = DISPLAY_ORDER_COLUMN)
    private Integer displayOrder;


    public MYTDbCollection() {
    }

    /**
     * Builds a complete local copy, including the paging counts and every item. displayOrder is
     * left null.
     */
    public MYTDbCollection(MYTJsonCollection jsonCollection) {
        // Copy the metadata of the json collection
        this.id             = jsonCollection.getId();
        this.updatedAt      = jsonCollection.getUpdatedAt();
        this.name           = jsonCollection.getName();
        this.createdAt      = jsonCollection.getCreatedAt();
        this.deletedAt      = jsonCollection.getDeletedAt();
        this.collectionListUrl = jsonCollection.getCollectionListUrl();
        this.perPage        = jsonCollection.getPerPage();
        this.page           = jsonCollection.getPage();
        this.totalItems     = jsonCollection.getTotalItems();
        this.totalPages     = jsonCollection.getTotalPages();


        // Copy all of the collection items
        Collection<MYTDbCollectionItem> dbCollectionItems = new ArrayList<>();
        // Each item is converted independently, so the items keep the order the JSON list gives
        // them. The items' back-reference to this collection is not set here, so it has to be set
        // through setCollection before they are saved as children of this row.
        for (MYTJsonCollectionItem jsonCollectionItem : jsonCollection.getItems()) {
            MYTDbCollectionItem dbCollectionItem = new MYTDbCollectionItem(jsonCollectionItem);
            dbCollectionItems.add(dbCollectionItem);
        }

        this.items = dbCollectionItems;
    }

    /**
     * Copies only the descriptive metadata. items and the four paging fields stay null, so
     * getItems returns an empty list and the paging getters return null.
     */
    public MYTDbCollection(MYTJsonCollectionInfo jsonCollection) {
        // Copy the metadata of the json collection
        this.id             = jsonCollection.getId();
        this.updatedAt      = jsonCollection.getUpdatedAt();
        this.name           = jsonCollection.getName();
        this.createdAt      = jsonCollection.getCreatedAt();
        this.deletedAt      = jsonCollection.getDeletedAt();
        this.collectionListUrl = jsonCollection.getCollectionListUrl();
    }


    @Override
    public Integer getId() {
        return id;
    }


    /**
     * Returns a new ArrayList each time, so callers can modify the result without touching the
     * stored collection. A null collection gives an empty list rather than null.
     */
    @Override
    public List<MYTDbCollectionItem> getItems() {
        return (items == null ? new ArrayList<MYTDbCollectionItem>() : new ArrayList<>(items));
    }

    @Override
    public Integer getTotalItems() {
        return this.totalItems;
    }

    @Override
    public Integer getPerPage() {
        return this.perPage;
    }

    @Override
    public Integer getPage() {
        return this.page;
    }

    @Override
    public Integer getTotalPages() {
        return this.totalPages;
    }

    @Override
    public String getUpdatedAt() {
        return this.updatedAt;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getCreatedAt() {
        return this.createdAt;
    }

    @Override
    public String getDeletedAt() {
        return this.deletedAt;
    }

    @Override
    public String getCollectionListUrl() {
        return this.collectionListUrl;
    }

    public Integer getDisplayOrder() { return this.displayOrder; }

    /**
     * The collection is stored as given rather than copied, so later changes made through the
     * caller's reference show up here.
     */
    public void setItems(Collection<MYTDbCollectionItem> collectionItems) { this.items = collectionItems; }

    public void setDisplayOrder(@NonNull Integer displayOrder) { this.displayOrder = displayOrder; }

    //
    // Parcelable Implementation
    //

    @Override
    public int describeContents() {
        return 0;
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Nullable Integers are written with writeValue so that null survives the round trip. The
        // field order here must match the Parcel constructor exactly.
        dest.writeValue(this.id);
        // Goes through getItems, so a null items field is written as an empty list and comes back
        // as an empty ArrayList rather than null.
        dest.writeTypedList(getItems());
        dest.writeString(this.updatedAt);
        dest.writeString(this.name);
        dest.writeString(this.createdAt);
        dest.writeString(this.deletedAt);
        dest.writeString(this.collectionListUrl);
        dest.writeValue(this.totalItems);
        dest.writeValue(this.perPage);
        dest.writeValue(this.page);
        dest.writeValue(this.totalPages);
        dest.writeValue(this.displayOrder);
    }

    /**
     * Parcelable factory that Android looks up by the name CREATOR; it delegates to the private
     * Parcel constructor.
     */
    public static final Creator<MYTDbCollection> CREATOR = new Creator<MYTDbCollection>() {
        public MYTDbCollection createFromParcel(Parcel source) {
            return new MYTDbCollection(source);
        }
        public MYTDbCollection[] newArray(int size) {
            return new MYTDbCollection[size];
        }
    };
    private MYTDbCollection(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        // Reads the items back using the item class's own CREATOR, so the item's parcel layout has
        // to stay compatible with this position in the stream.
        this.items = in.createTypedArrayList(MYTDbCollectionItem.CREATOR);
        this.updatedAt = in.readString();
        this.name = in.readString();
        this.createdAt = in.readString();
        this.deletedAt = in.readString();
        this.collectionListUrl = in.readString();
        this.totalItems = (Integer) in.readValue(Integer.class.getClassLoader());
        this.perPage = (Integer) in.readValue(Integer.class.getClassLoader());
        this.page = (Integer) in.readValue(Integer.class.getClassLoader());
        this.totalPages = (Integer) in.readValue(Integer.class.getClassLoader());
        this.displayOrder = (Integer) in.readValue(Integer.class.getClassLoader());
    }
}
