package com.alsanix.android.data;

import java.util.List;

/**
 * An item of a collection, from the server JSON or from the database.
 */
public interface MYTCollectionItem {

    String getContext();

    String getType();

    String getDeletedAt();

    List<? extends MYTMediaObject> getMediaObjects();

    Integer getId();

    String getUpdatedAt();

    List<? extends MYTPotentialAction> getPotentialActions();

    String getDescription();

    String getName();

    String getCreatedAt();

    List<? extends MYTContactPoint> getContactPoints();

    /**
     * These are boxed Doubles and either may be null. Check both before treating them as a
     * position.
     */
    Double getLongitude();

    Double getLatitude();

    String getAddress();
}
