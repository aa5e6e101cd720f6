package com.alsanix.android.data;

/**
 * A social contact of a collection item (Facebook or Twitter).
 */
public interface MYTContactPoint {

    /**
     * getType and getContactType are separate values; don't use one in place of the other.
     */
    String getType();

    String getContactType();

    String getUrl();
}
