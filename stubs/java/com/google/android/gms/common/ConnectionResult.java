// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult: the outcome of connecting a client.
package com.google.android.gms.common;

/**
 * Result of a {@link com.google.android.gms.common.api.GoogleApiClient} connection attempt.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public boolean isSuccess() {
        return mErrorCode == SUCCESS;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{" + mErrorCode + "}";
    }
}
