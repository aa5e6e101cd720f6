// Stand-in for Google Play services' com.google.android.gms.location.GeofencingEvent: reads the Intent GeofenceMonitor sends.
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * A geofence transition (or an error) as delivered to the app's PendingIntent.
 */
public class GeofencingEvent {
    /**
     * GeofenceMonitor here never sets this extra, so hasError() stays false; Play services sends
     * an error event with GEOFENCE_NOT_AVAILABLE when network location is turned off.
     */
    static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    static final String EXTRA_GEOFENCES = "com.google.android.gms.location.EXTRA_GEOFENCES";

    private final int mErrorCode;
    private final int mTransition;
    private final List<Geofence> mGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> geofences) {
        mErrorCode = errorCode;
        mTransition = transition;
        mGeofences = geofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) {
            return null;
        }
        intent.setExtrasClassLoader(CircularGeofence.class.getClassLoader());
        ArrayList<CircularGeofence> fences = intent.getParcelableArrayListExtra(EXTRA_GEOFENCES);
        List<Geofence> geofences = new ArrayList<>();
        if (fences != null) {
            geofences.addAll(fences);
        }
        return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), intent.getIntExtra(EXTRA_TRANSITION, -1),
                                   geofences);
    }

    public boolean hasError() {
        return mErrorCode != -1;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mGeofences;
    }
}
