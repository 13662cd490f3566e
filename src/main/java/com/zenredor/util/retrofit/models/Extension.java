/*
 * Gson-mapped, read-only extension record. Container matches its type and layout to pick out the
 * badge-scan setting, and only that entry is expected to carry the scan fields.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A container extension: a More-screen tile (layout "list"/"webview"...) or a setting such as
 * the "badge_scan" setting, which carries the barcode formats and whether the system scanner is used.
 */
public class Extension implements Serializable {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("type")
    private String type;

    /**
     * Matched case-insensitively by Container together with type, so "BADGE_SCAN" counts the same
     * as "badge_scan".
     */
    @Expose
    @SerializedName("layout")
    private String layout;

    @Expose
    @SerializedName("category")
    private String category;

    @Expose
    @SerializedName("url")
    private String url;

    @Expose
    @SerializedName("icon")
    private String icon;

    @Expose
    @SerializedName("icon_url")
    private String iconUrl;

    /**
     * Null rather than empty when the key is missing.
     */
    @Expose
    @SerializedName("scan_formats")
    private List<String> scanFormats;

    /**
     * Gson builds the object through its no-argument constructor, so this initializer runs first.
     * A missing "system_scan" key keeps the value true, and only an explicit false in the JSON
     * turns it off.
     */
    @Expose
    @SerializedName("system_scan")
    private boolean systemScan = true;

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getLayout() {
        return layout;
    }

    public String getCategory() {
        return category;
    }

    public String getUrl() {
        return url;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public List<String> getScanFormats() {
        return scanFormats;
    }

    public boolean isSystemScan() {
        return systemScan;
    }
}
