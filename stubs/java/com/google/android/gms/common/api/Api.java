// Stand-in for Google Play services' com.google.android.gms.common.api.Api: names an API a client is built for.
package com.google.android.gms.common.api;

/**
 * An API that can be added to a {@link GoogleApiClient}.
 */
public final class Api<O> {
    private final String mName;

    public Api(String name) {
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
