/*
 * Request body carrying a container's name, website URL and description under "name",
 * "website_url" and "description", all set in the constructor.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostEditContainer {

    @SerializedName("name")
    String name;

    @SerializedName("website_url")
    String website_url;

    @SerializedName("description")
    String description;

    public PostEditContainer(String name, String website_url, String description) {
        this.name = name;
        this.website_url = website_url;
        this.description = description;
    }
}
