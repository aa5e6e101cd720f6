/*
 * Jackson model of a contact point whose "@type", contactType and url strings are returned
 * unchanged through MYTContactPoint.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTContactPoint;

public class MYTJsonContactPoint implements MYTContactPoint {

    @JsonProperty("@type")
    private String type;

    @JsonProperty("contactType")
    private String contactType;

    @JsonProperty("url")
    private String url;

    public MYTJsonContactPoint(){

    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getContactType() {
        return contactType;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Lists Facebook and Twitter; getContactType returns the raw string and does not convert it to
     * this enum.
     */
    public enum ContactType {

        Facebook,
        Twitter

    }

}
