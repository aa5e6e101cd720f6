/*
 * Stores a geofence offline in an ORMLite table and exposes it through the MYTGeoFence interface.
 * Rows are built from the server JSON model or from explicit values. Both ways leave triggered
 * false, and only setTriggered changes it. The primary key is the geofence's unique id from the
 * server, not a generated one, so saving the same id again refers to the same row. The Parcelable
 * code writes and reads all eight fields in one fixed order.
 */
package com.alsanix.android.eo.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.server.model.MYTJsonGeoFence;

/**
 * Represents an offline geofence model object.
 *
 */
@DatabaseTable(tableName = "GEOFENCE_TABLE")
public class MYTDbGeoFence implements MYTGeoFence, Parcelable {
    private static final long serialVersionUID = 3186270751606208052L;

    public static final String ID_COLUMN = BaseColumns._ID;
    public static final String TITLE_COLUMN = "title";
    public static final String BODY_COLUMN = "body";
    public static final String NOTIFICATION_TEXT_COLUMN = "notification_text";
    public static final String LATITUDE_COLUMN = "latitude";
    public static final String LONGITUDE_COLUMN = "longitude";
    public static final String RADIUS_COLUMN = "radius";
    public static final String TRIGGERED_COLUMN = "triggered";

    /**
     * id = true makes this the primary key, supplied by the caller rather than generated by the
     * database.
     */
    @DatabaseField(columnName = ID_COLUMN, id = true)
    private Integer id;

    @DatabaseField(columnName = TITLE_COLUMN)
    private String title;

    @DatabaseField(columnName = BODY_COLUMN)
    private String body;

    @DatabaseField(columnName = NOTIFICATION_TEXT_COLUMN)
    private String notificationText;

    @DatabaseField(columnName = LATITUDE_COLUMN)
    private Double latitude;

    @DatabaseField(columnName = LONGITUDE_COLUMN)
    private Double longitude;

    @DatabaseField(columnName = RADIUS_COLUMN)
    private Integer radius;

    /**
     * Primitive boolean, so a new object and any constructor here start with false.
     */
    @DatabaseField(columnName = TRIGGERED_COLUMN)
    private boolean triggered;

    public MYTDbGeoFence() {}

    /**
     * Copies every field from the JSON geofence except triggered, which keeps its default of
     * false.
     */
    public MYTDbGeoFence(MYTJsonGeoFence jsonGeoFence) {
        id = jsonGeoFence.getUniqueId();
        title = jsonGeoFence.getTitle();
        body = jsonGeoFence.getGeofenceBody();
        notificationText = jsonGeoFence.getNotificationText();
        latitude = jsonGeoFence.getGeofenceLatitude();
        longitude = jsonGeoFence.getGeofenceLongitude();
        radius = jsonGeoFence.getGeofenceRadius();
    }



    /*************************************************************
     * MYTGeoFence Interface
     ************************************************************/

    @Override
    @NonNull
    public Integer getUniqueId() {
        return id;
    }

    @Override
    @NonNull
    public String getTitle() {
        return title;
    }

    @Override
    @NonNull
    public String getGeofenceBody() {
        return body;
    }

    @Override
    @NonNull
    public String getNotificationText() {
        return notificationText;
    }

    @Override
    public double getGeofenceLatitude() {
        // Unboxes the stored Double, so latitude must be non-null here or a NullPointerException
        // is thrown; the same holds for longitude below.
        return latitude;
    }

    @Override
    public double getGeofenceLongitude() {
        return longitude;
    }

    @Override
    @NonNull
    public Integer getGeofenceRadius() {
        return radius;
    }

    @Override
    public boolean isTriggered() {
        return triggered;
    }

    @Override
    public boolean isTourGeofence() {
        // Every geofence of this type answers false here.
        return false;
    }




    /*************************************************************
     * MYTDbGeoFence Class
     ************************************************************/

    public MYTDbGeoFence setTriggered(boolean triggered) {
        this.triggered = triggered;
        return this;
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
        // Boxed fields go through writeValue so a null survives the round trip; the order here
        // must match the Parcel constructor field for field.
        dest.writeValue(this.id);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString(this.notificationText);
        dest.writeValue(this.latitude);
        dest.writeValue(this.longitude);
        dest.writeValue(this.radius);
        // A boolean is written as one byte, 1 for true and 0 for false, and read back as true for
        // any nonzero byte.
        dest.writeByte(this.triggered ? (byte) 1 : (byte) 0);
    }

    protected MYTDbGeoFence(Parcel in) {
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.title = in.readString();
        this.body = in.readString();
        this.notificationText = in.readString();
        this.latitude = (Double) in.readValue(Double.class.getClassLoader());
        this.longitude = (Double) in.readValue(Double.class.getClassLoader());
        this.radius = (Integer) in.readValue(Integer.class.getClassLoader());
        this.triggered = in.readByte() != 0;
    }

    public static final Creator<MYTDbGeoFence> CREATOR = new Creator<MYTDbGeoFence>() {
        @Override
        public MYTDbGeoFence createFromParcel(Parcel source) {
            return new MYTDbGeoFence(source);
        }

        @Override
        public MYTDbGeoFence[] newArray(int size) {
            return new MYTDbGeoFence[size];
        }
    };

    /**
     * Sets every column except triggered, which stays false.
     */
    public MYTDbGeoFence(
            Integer id, String title, String body, String notificationText, Double latitude,
            Double longitude, Integer radius)
    {
        this.id = id;
        this.title = title;
        this.body = body;
        this.notificationText = notificationText;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

}
