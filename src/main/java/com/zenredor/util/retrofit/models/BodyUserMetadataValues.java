/*
 * Request body sending a JSON array of strings under "values"; the constructor keeps the caller's
 * list reference without copying it.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class BodyUserMetadataValues {

    @SerializedName("values")
    @Expose
    private List<String> values;

    public BodyUserMetadataValues(List<String> values) {
        this.values = values;
    }

    public List<String> getValues() {
        return values;
    }

}
