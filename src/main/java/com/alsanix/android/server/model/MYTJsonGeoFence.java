/*
 * Non-tour geofence read by Jackson that can also be written to and rebuilt from an Android
 * Parcel. Coordinates are kept as the JSON strings and parsed to double on every getter call,
 * falling back to 0.0 and reporting the error when parsing fails. The parcel format writes the
 * seven fields in a fixed order that the Parcel constructor reads back in the same order, and
 * isTriggered and isTourGeofence always return false.
 */
package com.alsanix.android.server.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTGeoFence;
import com.alsanix.android.util.MYTRaygunUtil;

/**
 * A (non-tour) geofence
 */
public class MYTJsonGeoFence implements MYTGeoFence {

    private static final long serialVersionUID = -5938050975426615351L;

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("title")
    private String title;

    @JsonProperty("body")
    private String body;

    /**
     * The JSON "alert_message" is what getNotificationText returns.
     */
    @JsonProperty("alert_message")
    private String notificationText;

    /**
     * Kept as a string; getGeofenceLatitude parses it on every call.
     */
    @JsonProperty("latitude")
    private String latitude;

    @JsonProperty("longitude")
    private String longitude;

    @JsonProperty("radius")
    private Integer radius;

    public MYTJsonGeoFence(){

    }

    @Override
    public @NonNull Integer getUniqueId() {
        return id;
    }

    @Override
    public @NonNull String getTitle() {
        return title;
    }

    @Override
    public @NonNull String getGeofenceBody() {
        return body;
    }

    @Override
    public @NonNull String getNotificationText() {
        return notificationText;
    }

    @Override
    public double getGeofenceLatitude() {

        // On a parse failure the value 0.0 is returned and the exception is reported. A null
        // string throws NullPointerException, which is also caught, so a missing key yields 0.0 as well.
        double latitudeDouble = 0.0d;

        try{
            latitudeDouble = Double.parseDouble(latitude);
        } catch (NumberFormatException | NullPointerException e){
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }

        return latitudeDouble;

    }

    @Override
    public double getGeofenceLongitude() {

        // Same 0.0 fallback and reporting as latitude, so a failed parse cannot be told apart from
        // a real longitude of 0.0.
        double longitudeDouble = 0.0d;

        try{
            longitudeDouble = Double.parseDouble(longitude);
        } catch (NumberFormatException | NullPointerException e){
            e.printStackTrace();
            MYTRaygunUtil.sendException(e);
        }

        return longitudeDouble;

    }

    @Override
    public @NonNull Integer getGeofenceRadius() {
        return radius;
    }

    @Override
    public boolean isTriggered() {
        // Always false here; no code in this class changes it.
        return false;
    }

    @Override
    public boolean isTourGeofence() {
        return false;
    }

    // region Parcelable implementation
    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly; writeValue is used for the
        // Integer fields so that a null id or radius survives the round trip.
        dest.writeValue(this.id);
        dest.writeString(this.title);
        dest.writeString(this.body);
        dest.writeString(this.notificationText);
        dest.writeString(this.latitude);
        dest.writeString(this.longitude);
        dest.writeValue(this.radius);
    }

    protected MYTJsonGeoFence(Parcel in) {
        // Reads in write order, passing Integer's class loader to readValue for the boxed values.
        this.id = (Integer) in.readValue(Integer.class.getClassLoader());
        this.title = in.readString();
        this.body = in.readString();
        this.notificationText = in.readString();
        this.latitude = in.readString();
        this.longitude = in.readString();
        this.radius = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Static CREATOR required by Parcelable, rebuilding instances through the protected Parcel
     * constructor.
     */
    public static final Parcelable.Creator<MYTJsonGeoFence> CREATOR = new Parcelable.Creator<MYTJsonGeoFence>() {
        @Override
        public MYTJsonGeoFence createFromParcel(Parcel source) {return new MYTJsonGeoFence(source);}

        @Override
        public MYTJsonGeoFence[] newArray(int size) {return new MYTJsonGeoFence[size];}
    };
    // endregion

}
