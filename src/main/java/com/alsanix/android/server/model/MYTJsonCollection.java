/*
 * Jackson model of one collection response, made of the "collection" header, the paging "meta"
 * block and the "items" list, exposed through the MYTCollection interface. Header getters delegate
 * to MYTJsonCollectionInfo and paging getters read MYTCollectionMeta, each returning null when its
 * section is absent, while getItems never returns null.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTCollection;

import java.util.ArrayList;
import java.util.List;

public class MYTJsonCollection implements MYTCollection {

    @JsonProperty("collection")
    private MYTJsonCollectionInfo collectionInfo;

    @JsonProperty("meta")
    private MYTCollectionMeta meta;

    @JsonProperty("items")
    private List<MYTJsonCollectionItem> items;

    public MYTJsonCollection(){

    }

    @Override
    public Integer getId() {
        return collectionInfo != null ? collectionInfo.getId() : null;
    }

    @Override
    public List<MYTJsonCollectionItem> getItems() {

        List<MYTJsonCollectionItem> theItems;

        // A missing "items" key gives a new empty list, so changes made to it are not kept; when
        // the key is present the stored list itself is returned.
        if( items == null ){
            theItems = new ArrayList<MYTJsonCollectionItem>();
        } else {
            theItems = items;
        }

        return theItems;

    }

    @Override
    public Integer getTotalItems() {
        // Each paging getter returns the matching meta value unchanged, or null when the "meta"
        // block is missing.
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
     * Inner non-static holder for the four paging numbers; its private fields are read directly by
     * the enclosing class's getters.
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
