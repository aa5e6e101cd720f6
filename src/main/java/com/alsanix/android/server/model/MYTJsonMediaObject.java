/*
 * Jackson model of a media object with its "@type", url and thumbnails; getThumbnails returns a
 * new empty list when the key is absent and the stored list otherwise.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTMediaObject;

import java.util.ArrayList;
import java.util.List;

public class MYTJsonMediaObject implements MYTMediaObject {

    @JsonProperty("@type")
    private String type;

    @JsonProperty("url")
    private String url;

    /**
     * The singular JSON key "thumbnail" holds a list of entries.
     */
    @JsonProperty("thumbnail")
    private List<MYTJsonThumbnailEntry> thumbnails;

    public MYTJsonMediaObject(){

    }

    @Override
    public List<MYTJsonThumbnailEntry> getThumbnails() {

        List<MYTJsonThumbnailEntry> theThumbnails;

        if( thumbnails == null ){
            theThumbnails = new ArrayList<MYTJsonThumbnailEntry>();
        } else {
            theThumbnails = thumbnails;
        }

        return theThumbnails;

    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getUrl() {
        return url;
    }

}
