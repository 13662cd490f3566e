/*
 * Top of the configuration response: the "application" object is read into
 * ConfigCallResultApplication, whose sections hold the settings as string maps; it is null when
 * the key is absent.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfigCallResult {

    @SerializedName("application")
    @Expose
    private ConfigCallResultApplication applicationConfig;

    public ConfigCallResultApplication getApplicationConfig() {
        return applicationConfig;
    }

    public void setApplicationConfig(ConfigCallResultApplication applicationConfig) {
        this.applicationConfig = applicationConfig;
    }
}
