/*
 * Jackson wrapper that reads the "collections" array into a public list of collection headers,
 * left null when the key is absent.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MYTJsonCollections {

    @JsonProperty("collections")
    public List<MYTJsonCollectionInfo> collections;

    public MYTJsonCollections(){

    }

}
