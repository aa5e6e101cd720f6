// Stand-in for Google Play services' com.google.android.gms.location.LocationServices: fused location and geofencing on the platform LocationManager.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * The location APIs.
 */
public final class LocationServices {
    public static final Api<Void> API = new Api<>("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProvider();
    public static final GeofencingApi GeofencingApi = new GeofenceMonitor();

    private LocationServices() {
    }
}
