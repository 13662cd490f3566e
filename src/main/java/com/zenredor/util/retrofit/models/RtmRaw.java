/*
 * Serializable Gson model with a single private field parsed from the company_type key.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RtmRaw implements Serializable {

    @Expose
    @SerializedName("company_type")
    private CompanyType companyType;
}
