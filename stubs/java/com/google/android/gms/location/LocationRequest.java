// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: the settings of a location update request.
package com.google.android.gms.location;

/**
 * Quality of service for location updates; 0 or less for an interval means "as they come".
 */
public final class LocationRequest {
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_NO_POWER = 105;

    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;
    /**
     * Play services defaults the interval to one hour, where 0 here delivers updates as they come.
     */
    private long mInterval;
    private long mFastestInterval = -1;
    private float mSmallestDisplacement;
    private long mExpirationDuration = Long.MAX_VALUE;
    private int mNumUpdates = Integer.MAX_VALUE;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        mFastestInterval = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float metres) {
        mSmallestDisplacement = metres;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        mExpirationDuration = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        mNumUpdates = numUpdates;
        return this;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * The shortest time between updates: the fastest interval if set, else the interval.
     */
    public long getMinTime() {
        return Math.max(0, mFastestInterval >= 0 ? mFastestInterval : mInterval);
    }

    public float getSmallestDisplacement() {
        return mSmallestDisplacement;
    }

    public long getExpirationDuration() {
        return mExpirationDuration;
    }

    public int getNumUpdates() {
        return mNumUpdates;
    }
}
