/*
 * Request body that sends "source": "manual" when built with true.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostManualSessionAdded {

    @SerializedName("source")
    String source = "manual";

    public PostManualSessionAdded(boolean isManual) {
        // With false the field becomes null, which Gson leaves out by default, so the JSON is an
        // empty object.
        if (!isManual) {
            source = null;
        }
    }
}
