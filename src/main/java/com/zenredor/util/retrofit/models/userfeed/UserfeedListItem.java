/*
 * Describes one entry inside a user feed block, filled by Gson from JSON. It holds identity and
 * display fields, promotion data, quick actions, start and end times with their format and time
 * zone, requestor and recipient IDs, a meeting status and a numeric thing ID. Every field has a
 * plain getter and setter except meetingStatus, which has neither and is read only by the two
 * meeting checks. Three predicates classify the entry: isSession looks at contentType and type,
 * while isMeetingPending and isMeetingAwaitingResponse compare meetingStatus with two fixed
 * values. All comparisons ignore case and return false for null fields.
 */
package com.zenredor.util.retrofit.models.userfeed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserfeedListItem implements Serializable {
    /**
     * Accepted in either contentType or type, so an entry counts as a session when either field
     * says "session".
     */
    private static final String ITEM_TYPE_SESSION              = "session";
    /**
     * Compared with meetingStatus by isMeetingPending. This value and the next one differ, so at
     * most one of the two meeting checks can be true for an entry.
     */
    private static final String ITEM_MEETING_TYPE_PENDING      = "pending_me";
    /**
     * The value isMeetingAwaitingResponse looks for in meetingStatus.
     */
    private static final String ITEM_MEETING_TYPE_AWAITING_RESPONSE = "pending_them";

    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("headline")
    @Expose
    private String headline;
    @SerializedName("picture_url")
    @Expose
    private String pictureUrl;
    /**
     * This is an int, not a boolean; a missing "promoted" key leaves it at 0.
     */
    @SerializedName("promoted")
    @Expose
    private int promoted;
    @SerializedName("promotion_level")
    @Expose
    private String promotionLevel;
    @SerializedName("content_type")
    @Expose
    private String contentType;
    @SerializedName("primary_action")
    @Expose
    private String primaryAction;
    @SerializedName("item_quick_action")
    @Expose
    private String itemQuickAction;
    @SerializedName("item_quick_action_icon")
    @Expose
    private String itemQuickActionIcon;
    @Expose
    @SerializedName("color")
    private String color;
    /**
     * A long whose unit is not fixed in this class. A missing "date_start" key leaves 0, which
     * looks the same as an explicit 0. The same holds for dateEnd below.
     */
    @Expose
    @SerializedName("date_start")
    private long dateStart;
    @Expose
    @SerializedName("date_end")
    private long dateEnd;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("requestor_id")
    private String requestorId;
    @Expose
    @SerializedName("recipient_id")
    private String recipientId;

    @SerializedName("date_format")
    @Expose
    private String dateFormat;
    /**
     * The field, getter and setter all use the name fimeFormat, while the JSON key is
     * "time_format".
     */
    @Expose
    @SerializedName("time_format")
    private String fimeFormat;
    @Expose
    @SerializedName("timezone")
    private String timezone;

    /**
     * This field has no accessor, so outside this class it is filled by deserialization and read
     * only through isMeetingPending and isMeetingAwaitingResponse.
     */
    @Expose
    @SerializedName("meeting_status")
    private String meetingStatus;

    /**
     * A long read from "thing_id"; it is 0 when the key is absent.
     */
    @Expose
    @SerializedName("thing_id")
    private long thingId;

    /**
     * Gson uses this explicit no-argument constructor, so every key the JSON omits keeps its field
     * default. Code can also build an entry here and fill it through the setters.
     */
    public UserfeedListItem() {

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeadline() {
        return headline;
    }

    public void setHeadline(String headline) {
        this.headline = headline;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public int getPromoted() {
        return promoted;
    }

    public void setPromoted(int promoted) {
        this.promoted = promoted;
    }

    public String getPromotionLevel() {
        return promotionLevel;
    }

    public void setPromotionLevel(String promotionLevel) {
        this.promotionLevel = promotionLevel;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getPrimaryAction() {
        return primaryAction;
    }

    public void setPrimaryAction(String primaryAction) {
        this.primaryAction = primaryAction;
    }

    public String getItemQuickAction() {
        return itemQuickAction;
    }

    public void setItemQuickAction(String itemQuickAction) {
        this.itemQuickAction = itemQuickAction;
    }

    public String getItemQuickActionIcon() {
        return itemQuickActionIcon;
    }

    public void setItemQuickActionIcon(String itemQuickActionIcon) {
        this.itemQuickActionIcon = itemQuickActionIcon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public long getDateStart() {
        return dateStart;
    }

    public void setDateStart(long dateStart) {
        this.dateStart = dateStart;
    }

    public long getDateEnd() {
        return dateEnd;
    }

    public void setDateEnd(long dateEnd) {
        this.dateEnd = dateEnd;
    }


    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getFimeFormat() {
        return fimeFormat;
    }

    public void setFimeFormat(String fimeFormat) {
        this.fimeFormat = fimeFormat;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRequestorId() {
        return requestorId;
    }

    public void setRequestorId(String requestorId) {
        this.requestorId = requestorId;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(String recipientId) {
        this.recipientId = recipientId;
    }

    public long getThingId() {
        return thingId;
    }

    public void setThingId(long thingId) {
        this.thingId = thingId;
    }

    /**
     * For example, contentType "Person" with type "SESSION" gives true, because the second
     * comparison ignores case. If both fields are null the result is false, since equalsIgnoreCase
     * on the constant returns false for null.
     */
    public boolean isSession() {
        return ITEM_TYPE_SESSION.equalsIgnoreCase(contentType)
                || ITEM_TYPE_SESSION.equalsIgnoreCase(type);
    }

    /**
     * Returns true only when meetingStatus is "pending_me" in any case. A null status or
     * "pending_them" gives false.
     */
    public boolean isMeetingPending() {
        return ITEM_MEETING_TYPE_PENDING.equalsIgnoreCase(meetingStatus);
    }

    /**
     * Returns true only when meetingStatus is "pending_them" in any case; null gives false.
     */
    public boolean isMeetingAwaitingResponse() {
        return ITEM_MEETING_TYPE_AWAITING_RESPONSE.equalsIgnoreCase(meetingStatus);
    }
}
