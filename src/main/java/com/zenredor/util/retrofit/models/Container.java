/*
 * Gson-mapped container record in which every field is read-only except hasJoined, whose setter
 * lets the joined state change locally. Besides its plain getters it scans the extension list:
 * getBarcodeScanExtension walks the extensions in order and returns the first entry whose type is
 * "setting" and whose layout is "badge_scan", comparing both case-insensitively.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * An event or community ("container") with its settings and extensions.
 */
public class Container implements Serializable {

    /**
     * equalsIgnoreCase is called on these constants, so an extension with a null type or layout
     * simply fails to match instead of throwing.
     */
    private static final String EXTENSION_TYPE_SETTING = "setting";
    private static final String EXTENSION_LAYOUT_BADGE_SCAN = "badge_scan";

    @Expose
    @SerializedName("id")
    private int id;

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("type")
    private String type;

    /**
     * Public and read directly, unlike the private fields that are read through getters.
     */
    @Expose
    @SerializedName("ref_code")
    public String ref_code;

    @Expose
    @SerializedName("picture_url")
    private String pictureUrl;

    @Expose
    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("color")
    private String color;

    @Expose
    @SerializedName("sponsor_logo_url")
    private String sponsorLogoUrl;

    @Expose
    @SerializedName("home_feed_banner_url")
    private String homeFeedBannerUrl;

    @Expose
    @SerializedName("floorplan_venue_id")
    private String floorplanVenueId;

    /**
     * owner_id and owner are separate keys; nothing here checks that they agree.
     */
    @Expose
    @SerializedName("owner_id")
    private int ownerId;

    @Expose
    @SerializedName("owner")
    private User owner;

    /**
     * The only field with a setter, so the joined state can be changed after loading.
     */
    @Expose
    @SerializedName("has_joined")
    private boolean hasJoined;

    @Expose
    @SerializedName("user_count")
    private int userCount;

    @Expose
    @SerializedName("unswiped_user_count")
    private int unswipedUserCount;

    @Expose
    @SerializedName("has_sessions")
    private boolean hasSessions;

    @Expose
    @SerializedName("date_format")
    private String dateFormat;

    @Expose
    @SerializedName("time_format")
    private String timeFormat;

    @Expose
    @SerializedName("event_format")
    private String eventFormat;

    @Expose
    @SerializedName("allowed_virtual_meeting")
    private boolean allowedVirtualMeeting;

    /**
     * A count of seconds going by its key; it is 0 when the key is missing.
     */
    @Expose
    @SerializedName("virtual_meeting_allowed_time_before_seconds")
    private int virtualMeetingAllowedTimeBeforeSeconds;

    @Expose
    @SerializedName("extensions")
    private List<Extension> extensions;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getColor() {
        return color;
    }

    public String getSponsorLogoUrl() {
        return sponsorLogoUrl;
    }

    public String getHomeFeedBannerUrl() {
        return homeFeedBannerUrl;
    }

    public String getFloorplanVenueId() {
        return floorplanVenueId;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public User getOwner() {
        return owner;
    }

    public boolean getHasJoined() {
        return hasJoined;
    }

    public void setHasJoined(boolean hasJoined) {
        this.hasJoined = hasJoined;
    }

    public int getUserCount() {
        return userCount;
    }

    public int getUnswipedUserCount() {
        return unswipedUserCount;
    }

    /**
     * The getter is named isHasSessions, not hasSessions.
     */
    public boolean isHasSessions() {
        return hasSessions;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public String getEventFormat() {
        return eventFormat;
    }

    public boolean isAllowedVirtualMeeting() {
        return allowedVirtualMeeting;
    }

    public int getVirtualMeetingAllowedTimeBeforeSeconds() {
        return virtualMeetingAllowedTimeBeforeSeconds;
    }

    public List<Extension> getExtensions() {
        return extensions;
    }

    /**
     * The "badge_scan" setting among the extensions, or null when the container has none.
     */
    public Extension getBarcodeScanExtension() {
        // A missing "extensions" key leaves the list null rather than empty, which this check
        // handles.
        if (extensions == null) {
            return null;
        }
        // The first match wins. For example, with [{type "Setting", layout "BADGE_SCAN"}, {type
        // "setting", layout "badge_scan"}] the first entry is returned, because case is ignored.
        for (Extension extension : extensions) {
            if (EXTENSION_TYPE_SETTING.equalsIgnoreCase(extension.getType())
                    && EXTENSION_LAYOUT_BADGE_SCAN.equalsIgnoreCase(extension.getLayout())) {
                return extension;
            }
        }
        return null;
    }
}
