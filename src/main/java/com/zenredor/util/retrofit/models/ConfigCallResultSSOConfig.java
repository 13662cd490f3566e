/*
 * Reads a top-level "sso" JSON value into a boolean that stays false when absent.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfigCallResultSSOConfig {

    @SerializedName("sso")
    @Expose
    private boolean isSSOEnabled;
}
