package com.alsanix.android.data;

import java.util.List;

/**
 * One page of a collection, from the server JSON or from the database.
 */
public interface MYTCollection {

    Integer getId();

    List<? extends MYTCollectionItem> getItems();

    Integer getTotalItems();

    Integer getPerPage();

    /**
     * Counts and page numbers are boxed Integers. Unboxing a null one throws, so check first.
     */
    Integer getPage();

    Integer getTotalPages();

    String getUpdatedAt();

    String getName();

    String getCreatedAt();

    String getDeletedAt();

    String getCollectionListUrl();
}
