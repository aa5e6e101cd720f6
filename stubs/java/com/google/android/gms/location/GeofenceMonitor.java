// Stand-in for the geofencing service behind Google Play services' LocationServices.GeofencingApi, on the platform LocationManager.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Watches the platform providers while any geofence is registered. Each new position is checked
 * against every circle; an entered or left circle whose transition types ask for it sends its
 * PendingIntent with the transition, the triggering geofences and the position. Registrations live
 * as long as the process (its LocationManager), whether or not the client stays connected.
 */
class GeofenceMonitor implements GeofencingApi, android.location.LocationListener {
    private static final int MAX_GEOFENCES = 100;
    private static final int MAX_PENDING_INTENTS = 5;

    /**
     * One registered geofence; mInside is null until a position has been checked.
     */
    private static class Fence {
        final CircularGeofence mGeofence;
        final PendingIntent mPendingIntent;
        final int mInitialTrigger;
        final long mExpiresAt;
        Boolean mInside;

        Fence(CircularGeofence geofence, PendingIntent pendingIntent, int initialTrigger) {
            mGeofence = geofence;
            mPendingIntent = pendingIntent;
            mInitialTrigger = initialTrigger;
            mExpiresAt = geofence.mExpirationDuration < 0 ? Long.MAX_VALUE
                    : SystemClock.elapsedRealtime() + geofence.mExpirationDuration;
        }
    }

    private final Map<String, Fence> mFences = new LinkedHashMap<>();
    private Context mContext;
    private LocationManager mLocationManager;

    @Override
    public PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        // The client only supplies a Context in this stub; Play services throws
        // IllegalStateException while the client is not connected.
        final LocationManager lm = FusedLocationProvider.locationManager(client);
        synchronized (this) {
            if (mLocationManager != null && mLocationManager != lm) {
                // Another LocationManager is another process: the old registrations went with it.
                mLocationManager.removeUpdates(this);
                mLocationManager = null;
                mFences.clear();
            }
            List<String> providers = activeProviders(lm);
            if (providers.isEmpty()) {
                return result(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
            }
            Set<String> ids = new HashSet<>(mFences.keySet());
            Set<PendingIntent> pendingIntents = new HashSet<>();
            pendingIntents.add(pendingIntent);
            for (Geofence geofence : request.getGeofences()) {
                ids.add(geofence.getRequestId());
            }
            for (Fence fence : mFences.values()) {
                pendingIntents.add(fence.mPendingIntent);
            }
            if (ids.size() > MAX_GEOFENCES) {
                return result(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES);
            }
            if (pendingIntents.size() > MAX_PENDING_INTENTS) {
                return result(GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS);
            }
            try {
                if (mLocationManager == null) {
                    mLocationManager = lm;
                    for (String provider : providers) {
                        lm.requestLocationUpdates(provider, 0, 0, this, Looper.getMainLooper());
                    }
                }
            } catch (SecurityException e) {
                stopIfEmpty();
                return result(GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
            }
            mContext = client.getContext();
            for (Geofence geofence : request.getGeofences()) {
                mFences.put(geofence.getRequestId(), new Fence((CircularGeofence) geofence, pendingIntent, request.getInitialTrigger()));
            }
        }
        // The new fences are checked against the current position as soon as they are in.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Location location = FusedLocationProvider.newestLastLocation(lm);
                if (location != null) {
                    onLocationChanged(location);
                }
            }
        });
        return result(0);
    }

    @Override
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        for (Iterator<Fence> it = mFences.values().iterator(); it.hasNext(); ) {
            if (it.next().mPendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
        stopIfEmpty();
        return result(0);
    }

    @Override
    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        mFences.keySet().removeAll(requestIds);
        stopIfEmpty();
        return result(0);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Per PendingIntent, per transition: the geofences to report.
        Map<PendingIntent, Map<Integer, ArrayList<CircularGeofence>>> events = new LinkedHashMap<>();
        Context context;
        synchronized (this) {
            context = mContext;
            long now = SystemClock.elapsedRealtime();
            for (Iterator<Fence> it = mFences.values().iterator(); it.hasNext(); ) {
                Fence fence = it.next();
                if (now >= fence.mExpiresAt) {
                    it.remove();
                    continue;
                }
                boolean inside = fence.mGeofence.contains(location);
                int transition = 0;
                if (fence.mInside == null) {
                    if (inside && (fence.mInitialTrigger & GeofencingRequest.INITIAL_TRIGGER_ENTER) != 0) {
                        transition = Geofence.GEOFENCE_TRANSITION_ENTER;
                    } else if (!inside && (fence.mInitialTrigger & GeofencingRequest.INITIAL_TRIGGER_EXIT) != 0) {
                        transition = Geofence.GEOFENCE_TRANSITION_EXIT;
                    }
                } else if (inside != fence.mInside) {
                    transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                }
                fence.mInside = inside;
                if ((fence.mGeofence.mTransitionTypes & transition) != 0) {
                    Map<Integer, ArrayList<CircularGeofence>> byTransition = events.get(fence.mPendingIntent);
                    if (byTransition == null) {
                        byTransition = new LinkedHashMap<>();
                        events.put(fence.mPendingIntent, byTransition);
                    }
                    if (!byTransition.containsKey(transition)) {
                        byTransition.put(transition, new ArrayList<CircularGeofence>());
                    }
                    byTransition.get(transition).add(fence.mGeofence);
                }
            }
            stopIfEmpty();
        }
        for (Map.Entry<PendingIntent, Map<Integer, ArrayList<CircularGeofence>>> event : events.entrySet()) {
            for (Map.Entry<Integer, ArrayList<CircularGeofence>> transition : event.getValue().entrySet()) {
                Intent fillIn = new Intent();
                fillIn.putExtra(GeofencingEvent.EXTRA_TRANSITION, transition.getKey().intValue());
                fillIn.putParcelableArrayListExtra(GeofencingEvent.EXTRA_GEOFENCES, transition.getValue());
                try {
                    event.getKey().send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    removeGeofences(null, event.getKey());
                }
            }
        }
    }

    private static List<String> activeProviders(LocationManager lm) {
        List<String> providers = new ArrayList<>(lm.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    private void stopIfEmpty() {
        if (mFences.isEmpty() && mLocationManager != null) {
            mLocationManager.removeUpdates(this);
            mLocationManager = null;
        }
    }

    private static PendingResult<Status> result(int statusCode) {
        return new PendingResult<>(new Status(statusCode));
    }
}
