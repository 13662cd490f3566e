/*
 * Mutable request body filled one field at a time through setters before it is sent. Any field
 * never set stays null. Under Gson's default settings, null fields are left out of the JSON, so
 * only the fields that were set are written.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

/**
 * Body of PATCH thing/user_id with the fields edited on the profile screen.
 */
public class PostMe {

    @SerializedName("first_name")
    String first_name;

    @SerializedName("last_name")
    String last_name;

    /**
     * The full name is a separate field; nothing here derives it from the first and last names, so
     * callers must set it themselves.
     */
    @SerializedName("name")
    String name;

    @SerializedName("headline")
    String headline;

    @SerializedName("job_title")
    String job_title;

    @SerializedName("company_name")
    String company_name;

    @SerializedName("location")
    String location;

    @SerializedName("summary")
    String summary;

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public void setJob_title(String job_title) {
        this.job_title = job_title;
    }

    public void setCompany_name(String company_name) {
        this.company_name = company_name;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }
}
