/*
 * Implements MYTCollection from only the "collection" header and the paging "meta" block; no
 * "items" key is mapped, so getItems always returns a new empty list. The other getters work as in
 * MYTJsonCollection, returning null when the header or the meta block is absent. It declares its
 * own inner MYTCollectionMeta with the same four paging keys, separate from MYTJsonCollection's
 * inner class of that name.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTCollection;

import java.util.ArrayList;
import java.util.List;

/** This model just takes the MYTCollectionMeta part, and leaves out the details of the items. */
public class MYTJsonCollectionMeta implements MYTCollection {

    @JsonProperty("collection")
    private MYTJsonCollectionInfo collectionInfo;

    @JsonProperty("meta")
    private MYTCollectionMeta meta;

    public MYTJsonCollectionMeta(){

    }

    @Override
    public Integer getId() {
        return collectionInfo != null ? collectionInfo.getId() : null;
    }

    @Override
    public List<MYTJsonCollectionItem> getItems() {
        // Always a new, empty list whatever the JSON holds; the item count from the server is
        // available only through getTotalItems.
        return new ArrayList<MYTJsonCollectionItem>();
    }

    @Override
    public Integer getTotalItems() {
        // Null when the "meta" block is missing, as for the other paging getters.
        return meta != null ? meta.total : null;
    }

    @Override
    public Integer getPerPage() {
        return meta != null ? meta.per_page : null;
    }

    @Override
    public Integer getPage() {
        return meta != null ? meta.page : null;
    }

    @Override
    public Integer getTotalPages() {
        return meta != null ? meta.total_pages : null;
    }

    @Override
    public String getUpdatedAt() {
        return collectionInfo != null ? collectionInfo.getUpdatedAt() : null;
    }

    @Override
    public String getName() {
        return collectionInfo != null ? collectionInfo.getName() : null;
    }

    @Override
    public String getCreatedAt() {
        return collectionInfo != null ? collectionInfo.getCreatedAt() : null;
    }

    @Override
    public String getDeletedAt() {
        return collectionInfo != null ? collectionInfo.getDeletedAt() : null;
    }

    @Override
    public String getCollectionListUrl() {
        return collectionInfo != null ? collectionInfo.getCollectionListUrl() : null;
    }

    /**
     * A distinct type from MYTJsonCollection.MYTCollectionMeta even though the keys match, so an
     * instance of one cannot stand in for the other.
     */
    public class MYTCollectionMeta{

        @JsonProperty("total")
        private Integer total;

        @JsonProperty("per_page")
        private Integer per_page;

        @JsonProperty("page")
        private Integer page;

        @JsonProperty("total_pages")
        private Integer total_pages;

        public MYTCollectionMeta(){

        }

    }

}
