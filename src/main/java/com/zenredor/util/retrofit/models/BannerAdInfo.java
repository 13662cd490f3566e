/*
 * Gson-mapped, read-only description of one banner ad, in which every field comes from its JSON
 * key and none has a setter. display_location is mapped onto the BannerAdView.AD_LOCATION enum, so
 * Gson matches the JSON string to a constant, and a value that matches no constant leaves the
 * field null.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.zenredor.ui.BannerAdView;

import java.io.Serializable;

/**
 * An ad of the current container. link is a thing id, a session id or a web address, as link_type says.
 */
public class BannerAdInfo implements Serializable {

    @Expose
    @SerializedName("id")
    private String id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("url")
    private String url;

    /**
     * Only meaningful together with linkType, which says how this string is to be read.
     */
    @Expose
    @SerializedName("link")
    private String link;

    @Expose
    @SerializedName("link_type")
    private String linkType;

    @Expose
    @SerializedName("content_type")
    private String contentType;

    /**
     * For example, a location string that matches none of the AD_LOCATION constants makes
     * getDisplayLocation return null.
     */
    @Expose
    @SerializedName("display_location")
    private BannerAdView.AD_LOCATION displayLocation;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getLink() {
        return link;
    }

    public String getLinkType() {
        return linkType;
    }

    public String getContentType() {
        return contentType;
    }

    public BannerAdView.AD_LOCATION getDisplayLocation() {
        return displayLocation;
    }
}
