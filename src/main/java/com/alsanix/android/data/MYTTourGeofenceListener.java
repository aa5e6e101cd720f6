package com.alsanix.android.data;

/**
 * Told when the user enters the geofence of a stop of the current tour.
 */
public interface MYTTourGeofenceListener {

    /**
     * Both arguments are version group ids, not row ids.
     */
    void onGeofenceTriggered(int tourVersionGroupId, int tourStopVersionGroupId);
}
