/*
 * Sends a reference code under "ref_code", with "context" set to "container" by the field
 * initializer.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostRefcode {

    @SerializedName("context")
    String context = "container";

    @SerializedName("ref_code")
    String ref_code;

    public PostRefcode (String ref_code) {
        this.ref_code = ref_code;
    }
}
