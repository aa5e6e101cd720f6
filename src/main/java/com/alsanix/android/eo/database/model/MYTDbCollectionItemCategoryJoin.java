/*
 * Holds one ORMLite row that links a collection item to a category, so an item can belong to many
 * categories and a category can hold many items. On a query, ORMLite fully loads the category, but
 * fills only the id of the collection item. When parcelled, only the row id and the category
 * travel. The collection item is dropped, so a copy read from a Parcel has a null item.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Database join table for the collection items and categories.
 *
 */
@DatabaseTable(tableName = "COLLECTION_COLLECTION_ITEM_CATEGORY_JOIN_TABLE")
public class MYTDbCollectionItemCategoryJoin
    implements  Parcelable
{
    public static final String ID_COLUMN = BaseColumns._ID;
    public static final String COLLECTION_ITEM_COLUMN = "collection_item";
    public static final String CATEGORY_COLUMN = "category";


    /**
     * ORMLite assigns this on insert, so it stays null on objects built with the two-argument
     * constructor until they are created in the database.
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private Integer id;

    /**
     * Without foreignAutoRefresh, a queried row gets an item object whose id alone is set; the
     * item must be refreshed through its own DAO before its other fields are read.
     */
    @DatabaseField(columnName = COLLECTION_ITEM_COLUMN, foreign = true)
    private MYTDbCollectionItem collectionItem;

    /**
     * Auto refresh makes ORMLite run an extra query per row to load the whole category.
     */
    @DatabaseField(columnName = CATEGORY_COLUMN, foreign = true, foreignAutoRefresh = true)
    private MYTDbCategory category;


    /**
     * No-argument constructor that ORMLite needs to build instances from query results.
     */
    public MYTDbCollectionItemCategoryJoin() {}

    public MYTDbCollectionItemCategoryJoin(MYTDbCollectionItem collectionItem, MYTDbCategory category) {
        this.collectionItem = collectionItem;
        this.category = category;
    }




    /*************************************************************
     * Object Getters
     ************************************************************/

    public Integer getId() {
        return id;
    }

    public MYTDbCollectionItem getCollectionItem() {
        return collectionItem;
    }

    public MYTDbCategory getCategory() {
        return category;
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
        // Write order must match the read order in the Parcel constructor: id first, then
        // category.
        dest.writeValue(id);
        dest.writeParcelable(category, flags);
    }

    /**
     * collectionItem is not in the Parcel, so it stays null here.
     */
    private MYTDbCollectionItemCategoryJoin(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        category = in.readParcelable(MYTDbCategory.class.getClassLoader());
    }

    public static final Creator<MYTDbCollectionItemCategoryJoin> CREATOR = new Creator<MYTDbCollectionItemCategoryJoin>() {
        public MYTDbCollectionItemCategoryJoin createFromParcel(Parcel source) {
            return new MYTDbCollectionItemCategoryJoin(source);
        }
        public MYTDbCollectionItemCategoryJoin[] newArray(int size) {
            return new MYTDbCollectionItemCategoryJoin[size];
        }
    };

}
