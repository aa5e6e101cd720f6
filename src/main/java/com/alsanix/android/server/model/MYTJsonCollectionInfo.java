/*
 * Serializable collection header read by Jackson, holding the id, name, list URL and the created,
 * updated and deleted times as raw JSON strings with no parsing. Getters return the fields
 * unchanged, so any absent key reads as null.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MYTJsonCollectionInfo implements Serializable {

    /**
     * Fixed explicitly so Java serialization does not rely on an id computed from the class shape.
     */
    private static final long serialVersionUID = 7075268509023190117L;

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("name")
    private String name;

    @JsonProperty("updated_at")
    private String updatedAt;

    @JsonProperty("created_at")
    private String createdAt;

    @JsonProperty("deleted_at")
    private String deletedAt;

    @JsonProperty("collection_list_url")
    private String collectionListUrl;

    public MYTJsonCollectionInfo(){

    }

    public Integer getId() {
        return id;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getName() {
        return name;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getCollectionListUrl() {
        return collectionListUrl;
    }

    public String getDeletedAt() {
        return deletedAt;
    }

}
