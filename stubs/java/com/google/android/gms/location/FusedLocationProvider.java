// Stand-in for the fused location provider behind Google Play services' LocationServices.FusedLocationApi, on the platform LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges the enabled platform providers (only "passive" for PRIORITY_NO_POWER) into one stream,
 * honouring the request's interval, displacement, number of updates and expiration.
 */
class FusedLocationProvider implements FusedLocationProviderApi {

    private final Map<LocationListener, Forwarder> mForwarders = new HashMap<>();

    static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The newest last known location of the enabled providers, or null.
     */
    static Location newestLastLocation(LocationManager lm) {
        Location best = null;
        try {
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return best;
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        return newestLastLocation(locationManager(client));
    }

    @Override
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager lm = locationManager(client);
        // Play services documents that the calling thread must already be a prepared looper thread
        // and calls back on it; this stub instead falls back to the main looper when the caller
        // has no looper.
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        Forwarder forwarder = new Forwarder(lm, request, listener, new Handler(looper));
        synchronized (mForwarders) {
            mForwarders.put(listener, forwarder);
        }
        List<String> providers = lm.getProviders(true);
        for (String provider : providers) {
            boolean passive = LocationManager.PASSIVE_PROVIDER.equals(provider);
            if (passive == (request.getPriority() == LocationRequest.PRIORITY_NO_POWER)) {
                lm.requestLocationUpdates(provider, request.getMinTime(), request.getSmallestDisplacement(), forwarder, looper);
            }
        }
        if (request.getExpirationDuration() < Long.MAX_VALUE) {
            forwarder.mHandler.postDelayed(forwarder, request.getExpirationDuration());
        }
        return new PendingResult<>(new Status(0));
    }

    @Override
    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder;
        synchronized (mForwarders) {
            forwarder = mForwarders.remove(listener);
        }
        if (forwarder != null) {
            forwarder.stop();
        }
        return new PendingResult<>(new Status(0));
    }

    /**
     * Passes platform locations on to one listener; run() ends the request at its expiration.
     */
    private class Forwarder implements android.location.LocationListener, Runnable {
        private final LocationManager mLocationManager;
        private final LocationRequest mRequest;
        private final LocationListener mListener;
        final Handler mHandler;
        private int mCount;
        private long mLastTime = -1;
        private volatile boolean mStopped;

        Forwarder(LocationManager lm, LocationRequest request, LocationListener listener, Handler handler) {
            mLocationManager = lm;
            mRequest = request;
            mListener = listener;
            mHandler = handler;
        }

        @Override
        public void onLocationChanged(Location location) {
            long now = SystemClock.elapsedRealtime();
            if (mStopped || mLastTime >= 0 && now - mLastTime < mRequest.getMinTime()) {
                return;
            }
            mLastTime = now;
            mListener.onLocationChanged(location);
            if (++mCount >= mRequest.getNumUpdates()) {
                run();
            }
        }

        @Override
        public void run() {
            synchronized (mForwarders) {
                if (mForwarders.get(mListener) == this) {
                    mForwarders.remove(mListener);
                }
            }
            stop();
        }

        void stop() {
            mStopped = true;
            mHandler.removeCallbacks(this);
            mLocationManager.removeUpdates(this);
        }
    }
}
