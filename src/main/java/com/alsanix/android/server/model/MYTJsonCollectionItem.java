/*
 * Jackson model of one item in a collection, exposed through MYTCollectionItem. Scalar fields map
 * one to one onto JSON keys, including "@context" and "@type". The list getters return a new empty
 * list when their key is absent, and the nested geo and address objects are flattened so latitude,
 * longitude and address read as null when the object is missing.
 */
package com.alsanix.android.server.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.alsanix.android.data.MYTCollectionItem;

import java.util.ArrayList;
import java.util.List;

public class MYTJsonCollectionItem implements MYTCollectionItem {

    @JsonProperty("@context")
    private String context;

    @JsonProperty("@type")
    private String type;

    @JsonProperty("deleted_at")
    private String deleted_at;

    /**
     * The singular key "mediaObject" holds a list.
     */
    @JsonProperty("mediaObject")
    private List<MYTJsonMediaObject> mediaObject;

    @JsonProperty("id")
    private Integer id;

    @JsonProperty("updated_at")
    private String updated_at;

    @JsonProperty("potentialAction")
    private List<MYTJsonPotentialAction> potentialAction;

    @JsonProperty("description")
    private String description;

    @JsonProperty("name")
    private String name;

    @JsonProperty("created_at")
    private String created_at;

    @JsonProperty("contactPoint")
    private List<MYTJsonContactPoint> contactPoint;

    @JsonProperty("geo")
    private Geo geo;

    @JsonProperty("categories")
    private List<String> categories;

    @JsonProperty("address")
    private Address address;

    public MYTJsonCollectionItem(){

    }

    @Override
    public String getContext() {
        return context;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getDeletedAt() {
        return deleted_at;
    }

    @Override
    public List<MYTJsonMediaObject> getMediaObjects() {

        List<MYTJsonMediaObject> theMediaObjects;

        // A missing key yields a fresh empty list and a present one the stored list itself; the
        // potential-action, contact-point and category getters follow the same rule.
        if( mediaObject == null ){
            theMediaObjects = new ArrayList<MYTJsonMediaObject>();
        } else {
            theMediaObjects = mediaObject;
        }

        return theMediaObjects;

    }

    @Override
    public Integer getId() {
        return id;
    }

    @Override
    public String getUpdatedAt() {
        return updated_at;
    }

    @Override
    public List<MYTJsonPotentialAction> getPotentialActions() {

        List<MYTJsonPotentialAction> thePotentialActions;

        if( potentialAction == null ){
            thePotentialActions = new ArrayList<MYTJsonPotentialAction>();
        } else {
            thePotentialActions = potentialAction;
        }

        return thePotentialActions;

    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCreatedAt() {
        return created_at;
    }

    @Override
    public List<MYTJsonContactPoint> getContactPoints() {

        List<MYTJsonContactPoint> theContactPoints;

        if( contactPoint == null ){
            theContactPoints = new ArrayList<MYTJsonContactPoint>();
        } else {
            theContactPoints = contactPoint;
        }

        return theContactPoints;

    }

    @Override
    public Double getLongitude() {
        // Reads the private field of Geo directly, which the enclosing class may do; null when geo
        // is absent or has no longitude.
        return geo != null ? geo.longitude : null;
    }

    @Override
    public Double getLatitude() {
        return geo != null ? geo.latitude : null;
    }

    @Override
    public String getAddress() {
        // Only fullAddress is exposed; the address's "@type" is read but never returned.
        return address != null ? address.fullAddress : null;
    }

    /**
     * Not part of MYTCollectionItem; it follows the same empty-list rule as the other list
     * getters.
     */
    public List<String> getCategories(){

        List<String> theCategories;

        if( categories == null ){
            theCategories = new ArrayList<String>();
        } else {
            theCategories = categories;
        }

        return theCategories;

    }

    public static class Geo {

        @JsonProperty("@type")
        private String type;

        @JsonProperty("latitude")
        private Double latitude;

        @JsonProperty("longitude")
        private Double longitude;

        public Geo(){

        }

    }

    /**
     * Static nested holder for the "address" object; the item reads only fullAddress from it.
     */
    public static class Address {

        @JsonProperty("@type")
        private String type;

        @JsonProperty("fullAddress")
        private String fullAddress;

        public Address(){

        }

    }

}
