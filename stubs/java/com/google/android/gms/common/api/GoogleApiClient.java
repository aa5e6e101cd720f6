// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient: a connection flag whose callbacks arrive on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Entry point to the Play services APIs. Connecting needs no remote service here, so it always
 * succeeds; what the APIs then do runs on the platform (see LocationServices).
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(android.os.Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context mContext;
    private final List<ConnectionCallbacks> mCallbacks;
    private volatile boolean mConnected;

    GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mCallbacks = callbacks;
    }

    /**
     * The application context the client was built with.
     */
    public Context getContext() {
        return mContext;
    }

    public void connect() {
        mConnected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    for (ConnectionCallbacks callbacks : mCallbacks) {
                        callbacks.onConnected(null);
                    }
                }
            }
        });
    }

    /**
     * Returns success at once, ignoring the timeout; the real call blocks and throws on the main
     * thread.
     */
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        if (!mConnected) {
            connect();
        }
        return new ConnectionResult(ConnectionResult.SUCCESS);
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void disconnect() {
        mConnected = false;
    }

    /**
     * Builds a {@link GoogleApiClient}.
     */
    public static final class Builder {
        private final Context mContext;
        private final List<ConnectionCallbacks> mCallbacks = new ArrayList<>();

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Ignored; the real build() rejects a client with no API.
         */
        public Builder addApi(Api<?> api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mCallbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            // Connecting never fails here, so the listener is never called.
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(mContext, new ArrayList<>(mCallbacks));
        }
    }
}
