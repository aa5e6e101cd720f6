// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesClient (its listener type only).
package com.google.android.gms.common;

/**
 * The older client type; only its connection-failure listener is used.
 */
public interface GooglePlayServicesClient {

    interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
