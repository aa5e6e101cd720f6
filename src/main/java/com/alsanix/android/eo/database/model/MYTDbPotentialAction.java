/*
 * Stores one typed link of a collection item in an ORMLite table. An instance is built from the
 * server JSON action, which supplies only type and url. It is then tied to its parent through
 * setCollectionItem and saved, at which point the database assigns the id. Parcelling carries the
 * id, type and url but not the parent.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTPotentialAction;
import com.alsanix.android.server.model.MYTJsonPotentialAction;

/**
 * Database model object to represent a single potential action.
 *
 */
@DatabaseTable(tableName = "COLLECTION_POTENTIAL_ACTION_TABLE")
public class MYTDbPotentialAction implements MYTPotentialAction, Parcelable {
    public static final String ID_COLUMN = BaseColumns._ID;
    public static final String COLLECTION_ITEM_COLUMN = "collection_item";
    public static final String TYPE_COLUMN = "type";
    public static final String URL_COLUMN = "url";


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
     * The type of link.
     */
    @DatabaseField(columnName = TYPE_COLUMN)
    private String type;

    /**
     * The url link.
     */
    @DatabaseField(columnName = URL_COLUMN)
    private String url;


    /**
     * No-argument constructor that ORMLite needs to build instances from query results.
     */
    public MYTDbPotentialAction() {}

    /**
     * The id stays null until the row is inserted, and the parent item must be set separately
     * before saving.
     */
    public MYTDbPotentialAction(MYTJsonPotentialAction jsonPotentialAction) {
        type = jsonPotentialAction.getType();
        url = jsonPotentialAction.getUrl();
    }


    
    /*************************************************************
     * Object Getters and Setters
     ************************************************************/

    public Integer getId() {
        return id;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Assigning the parent before a create lets ORMLite write the parent's id into the
     * collection_item column.
     */
    public void setCollectionItem(MYTDbCollectionItem collectionItem) {
        this.collectionItem = collectionItem;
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
        // The read order in the Parcel constructor must match: id, type, url; the parent item is
        // left out and is null after reading.
        dest.writeValue(this.id);
        dest.writeString(this.type);
        dest.writeString(this.url);
    }

    private MYTDbPotentialAction(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.type = in.readString();
        this.url = in.readString();
    }

    public static final Creator<MYTDbPotentialAction> CREATOR = new Creator<MYTDbPotentialAction>() {
        public MYTDbPotentialAction createFromParcel(Parcel source) {
            return new MYTDbPotentialAction(source);
        }

        public MYTDbPotentialAction[] newArray(int size) {
            return new MYTDbPotentialAction[size];
        }
    };

}
