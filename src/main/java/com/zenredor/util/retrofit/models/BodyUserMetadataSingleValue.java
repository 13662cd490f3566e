/*
 * Request body sending one string under "values", where BodyUserMetadataValues sends a list under
 * the same key.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BodyUserMetadataSingleValue {

    @SerializedName("values")
    @Expose
    private String values;

    public BodyUserMetadataSingleValue(String values) {
        this.values = values;
    }

    public String getValues() {
        return values;
    }

}
