/*
 * Jackson model of a potential action whose "@type" and url strings are returned unchanged through
 * MYTPotentialAction.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTPotentialAction;

public class MYTJsonPotentialAction implements MYTPotentialAction {

    @JsonProperty("@type")
    private String type;

    @JsonProperty("url")
    private String url;

    public MYTJsonPotentialAction(){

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
