package com.alsanix.android.data;

import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.io.Serializable;

/**
 * A circular area that alerts the user on entry: an app geofence or a tour stop.
 */
public interface MYTGeoFence extends Parcelable, Serializable {

    /**
     * Implementers must be both Parcelable and Serializable, so every field has to survive both.
     */
    @NonNull Integer getUniqueId();

    @NonNull String getTitle();

    @NonNull String getGeofenceBody();

    @NonNull String getNotificationText();

    /**
     * Coordinates are primitive and never null, unlike the boxed id and radius.
     */
    double getGeofenceLatitude();

    double getGeofenceLongitude();

    @NonNull Integer getGeofenceRadius();

    boolean isTriggered();

    boolean isTourGeofence();
}
