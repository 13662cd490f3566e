/*
 * Application settings grouped into eight sections read from JSON ("general", "badge_scan", "sso",
 * "locale", "login", "style", "tracker", "floorplans"), each kept as a flat map from setting name
 * to string value. Nothing here interprets the entries: callers look up keys and parse numbers or
 * flags from the strings themselves. A section missing from the JSON leaves its map null.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class ConfigCallResultApplication {


    /**
     * Gson's string adapter turns JSON numbers and booleans into their text, but a nested object
     * or array as a value cannot be read into Map<String, String> and makes parsing fail.
     */
    @SerializedName("general")
    @Expose
    private Map<String, String> generalSettings;

    /**
     * Keys inside each map are whatever the server sends, and Map.get returns null for a key that
     * is not there.
     */
    @SerializedName("badge_scan")
    @Expose
    private Map<String, String> badgeScanSettings;

    @SerializedName("sso")
    @Expose
    private Map<String, String> ssoSettings;

    @SerializedName("locale")
    @Expose
    private Map<String, String> localeSettings;

    @SerializedName("login")
    @Expose
    private Map<String, String> loginSettings;

    @SerializedName("style")
    @Expose
    private Map<String, String> styleSettings;

    @SerializedName("tracker")
    @Expose
    private Map<String, String> trackerSettings;

    @SerializedName("floorplans")
    @Expose
    private Map<String, String> floorplansSettings;

    /**
     * Getters return the stored map itself, so changes made through them change this object's
     * settings.
     */
    public Map<String, String> getBadgeScanSettings() {
        return badgeScanSettings;
    }

    public void setBadgeScanSettings(Map<String, String> badgeScanSettings) {
        this.badgeScanSettings = badgeScanSettings;
    }

    public Map<String, String> getGeneralSettings() {
        return generalSettings;
    }

    public void setGeneralSettings(Map<String, String> generalSettings) {
        this.generalSettings = generalSettings;
    }

    public Map<String, String> getSsoSettings() {
        return ssoSettings;
    }

    public void setSsoSettings(Map<String, String> ssoSettings) {
        this.ssoSettings = ssoSettings;
    }

    public Map<String, String> getLocaleSettings() {
        return localeSettings;
    }

    public void setLocaleSettings(Map<String, String> localeSettings) {
        this.localeSettings = localeSettings;
    }

    public Map<String, String> getLoginSettings() {
        return loginSettings;
    }

    public void setLoginSettings(Map<String, String> loginSettings) {
        this.loginSettings = loginSettings;
    }

    public Map<String, String> getStyleSettings() {
        return styleSettings;
    }

    public void setStyleSettings(Map<String, String> styleSettings) {
        this.styleSettings = styleSettings;
    }

    public Map<String, String> getTrackerSettings() {
        return trackerSettings;
    }

    public void setTrackerSettings(Map<String, String> trackerSettings) {
        this.trackerSettings = trackerSettings;
    }

    public Map<String, String> getFloorplansSettings() {
        return floorplansSettings;
    }

    public void setFloorplansSettings(Map<String, String> floorplansSettings) {
        this.floorplansSettings = floorplansSettings;
    }
}
