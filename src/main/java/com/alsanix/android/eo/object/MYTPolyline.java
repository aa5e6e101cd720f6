/*
 * Represents a tour's polyline read from XML, stored as an ORMLite row in POLYLINE_TABLE, and
 * passed between Android components as a Parcelable. The coordinates stay as the string from
 * "coord-json" in mCoord. The tour link is held both as the numeric mTourID and as the foreign
 * mTour object, and each has its own setter. Only the primary key, id, tour id and coordinates go
 * into a Parcel, written and read in the same order.
 */
package com.alsanix.android.eo.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import nz.co.meldavia.android.proguard.JSAKeep;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * MYTPolyline Object
 */
@DatabaseTable(tableName = "POLYLINE_TABLE")
@Root(name="polyline", strict=false)
public class MYTPolyline implements Serializable, Parcelable {
    private static final long serialVersionUID = -5772629006650524624L;

    // ------------------------------------------------------
    // Table Fields
    // ------------------------------------------------------

    public static final String PRIMARY_KEY_COLUMN = "primary_key";
    /**
     * These constants are the column names used by the annotations below and can be used in
     * ORMLite queries.
     */
    public static final String ID_COLUMN = "id";
    public static final String TOUR_ID_COLUMN = "tour_id";
    public static final String COORD_COLUMN = "coord_json";
    public static final String TOUR_COLUMN = "tour";

    /**
     * Generated by the database on insert; it stays 0 until the row has been created.
     */
    @DatabaseField(columnName = PRIMARY_KEY_COLUMN, generatedId = true)
    public int mPrimaryKey;

    @DatabaseField(columnName = ID_COLUMN)
    @Element(name="id", required = false)
    public int mID;

    @DatabaseField(columnName = TOUR_ID_COLUMN)
    @Element(name="tour-id", required = false)
    public int mTourID;

    @DatabaseField(columnName = COORD_COLUMN)
    @Element(name="coord-json", required = false)
    public String mCoord;

    /**
     * The column stores the tour's id as a foreign key; transient keeps the tour out of Java
     * serialization, and the parcel methods skip it as well.
     */
    @DatabaseField(columnName = TOUR_COLUMN, foreign = true)
    private transient MYTTour mTour;

    /**
     * Sets only the object link; mTourID is not updated from it, so callers set both if they need
     * both.
     */
    public void setTour(MYTTour tour) {
        mTour = tour;
    }
    public void setTourID(int tourID) {
        mTourID = tourID;
    }

    /**
     * ORMLite and Simple XML create instances through this no-argument constructor.
     */
    @JSAKeep
    public MYTPolyline () {

    }
    // ------------------------------------------------------
    // Parcelable Interface
    // ------------------------------------------------------
    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the private Parcel constructor, or
        // values land in the wrong fields.
        dest.writeInt(mPrimaryKey);
        dest.writeInt(mID);
        dest.writeInt(mTourID);
        dest.writeString(mCoord);
    }

    /**
     * Android looks up this static CREATOR to rebuild objects and arrays from a Parcel.
     */
    public static Parcelable.Creator<MYTPolyline> CREATOR = new Parcelable.Creator<MYTPolyline>() {
        public MYTPolyline createFromParcel(Parcel in) {
            return new MYTPolyline(in);
        }

        public MYTPolyline[] newArray(int size) {
            return new MYTPolyline[size];
        }
    };

    /**
     * Reads the four values in the order writeToParcel wrote them; mTour stays null on the new
     * object.
     */
    private MYTPolyline(Parcel in) {
        mPrimaryKey = in.readInt();
        mID = in.readInt();
        mTourID = in.readInt();
        mCoord = in.readString();
    }
}
