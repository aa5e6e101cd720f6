/*
 * Jackson model of one thumbnail entry with its type, height, width, use and URL, each returned
 * unchanged and null when the key is absent.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class MYTJsonThumbnailEntry {

    @JsonProperty("@type")
    private String type;

    @JsonProperty("height")
    private Integer height;

    @JsonProperty("width")
    private Integer width;

    @JsonProperty("use")
    private String use;

    @JsonProperty("url")
    private String url;

    public MYTJsonThumbnailEntry(){

    }

    public String getType() {
        return type;
    }

    public Integer getHeight() {
        return height;
    }

    public Integer getWidth() {
        return width;
    }

    public String getUse() {
        return use;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Names phone and tablet variants of collection-list and gallery-browse uses; getUse returns
     * the raw string and does not convert it to this enum.
     */
    public enum ThumbnailUse {

        phone_collection_list,
        phone_gallery_browse,
        tablet_collection_list,
        tablet_gallery_browse;

        private ThumbnailUse()
        {

        }

    }

}
