/*
 * An ORMLite row for a category name that can also be passed in a Parcel; the database fills the
 * id on insert, and a parcelled copy keeps the id and name as they were.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Database model object for a collection item category: one row per distinct name.
 */
@DatabaseTable(tableName = "COLLECTION_CATEGORY_TABLE")
public class MYTDbCategory implements Parcelable {

    public static final String ID_COLUMN = BaseColumns._ID;
    public static final String NAME_COLUMN = "name";

    /**
     * Generated by the database on create, so it stays null for an object built with the name
     * constructor until that object is stored.
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = NAME_COLUMN)
    private String name;

    public MYTDbCategory() {}

    public MYTDbCategory(String name) {
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue is used because the id may be null before the row is stored; the Parcel
        // constructor reads it back with readValue in the same order.
        dest.writeValue(this.id);
        dest.writeString(this.name);
    }

    private MYTDbCategory(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.name = in.readString();
    }

    public static final Creator<MYTDbCategory> CREATOR = new Creator<MYTDbCategory>() {
        public MYTDbCategory createFromParcel(Parcel source) {
            return new MYTDbCategory(source);
        }

        public MYTDbCategory[] newArray(int size) {
            return new MYTDbCategory[size];
        }
    };
}
