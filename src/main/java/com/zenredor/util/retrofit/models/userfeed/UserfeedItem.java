/*
 * Describes one block of the user feed as Gson reads it from JSON. It holds display fields such as
 * title, images, colour and fallback texts, plus a row order, a list of UserfeedListItem entries
 * and several URLs. Every field has a plain getter and setter, and the only logic is
 * isPendingMeeting, which combines contentType and contentContext. The class implements
 * Serializable and so does UserfeedListItem, so a whole block with its item list can go through
 * Java serialization as long as the list itself is serializable.
 */
package com.zenredor.util.retrofit.models.userfeed;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class UserfeedItem implements Serializable {

    /**
     * Matched against contentType without regard to case, so "Meeting" or "MEETING" also count.
     */
    private static final String BLOCK_TYPE_MEETING = "meeting";
    /**
     * Matched against contentContext, not contentType. A block counts as a pending meeting only
     * when both fields match.
     */
    private static final String BLOCK_SUBTYPE_MEETING_PENDING = "pending";

    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("thumbnail_url")
    @Expose
    private String thumbnailUrl;
    @SerializedName("picture_url")
    @Expose
    private String pictureUrl;
    @SerializedName("block_color")
    @Expose
    private String blockColor;
    @SerializedName("no_data_display")
    @Expose
    private String noDataText;
    /**
     * The field, getter and setter all use the name errorDataTisplay, while the JSON key is
     * "error_data_display".
     */
    @SerializedName("error_data_display")
    @Expose
    private String errorDataTisplay;
    @SerializedName("content_type")
    @Expose
    private String contentType;
    @SerializedName("primary_action")
    @Expose
    private String primaryAction;
    /**
     * Read from "row_order". Because it is a primitive, a block without that key gets 0.
     */
    @SerializedName("row_order")
    @Expose
    private int order;
    @SerializedName("native_list_url")
    @Expose
    private String nativeListUrl;
    @SerializedName("block_id")
    @Expose
    private String blockId;
    /**
     * Stays null when the JSON has no "items" key. getItems returns this same list rather than a
     * copy, so changes made through it affect the block.
     */
    @SerializedName("items")
    @Expose
    private List<UserfeedListItem> items;
    @SerializedName("url")
    @Expose
    private String url;
    /**
     * Within this class it is only compared, in isPendingMeeting, against "pending".
     */
    @SerializedName("content_context")
    @Expose
    private String contentContext;
    @SerializedName("scan_id")
    @Expose
    private String scanId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getBlockColor() {
        return blockColor;
    }

    public void setBlockColor(String blockColor) {
        this.blockColor = blockColor;
    }

    public String getNoDataText() {
        return noDataText;
    }

    public void setNoDataText(String noDataText) {
        this.noDataText = noDataText;
    }

    public String getErrorDataTisplay() {
        return errorDataTisplay;
    }

    public void setErrorDataTisplay(String errorDataTisplay) {
        this.errorDataTisplay = errorDataTisplay;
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

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getNativeListUrl() {
        return nativeListUrl;
    }

    public void setNativeListUrl(String nativeListUrl) {
        this.nativeListUrl = nativeListUrl;
    }

    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    public List<UserfeedListItem> getItems() {
        return items;
    }

    public void setItems(List<UserfeedListItem> items) {
        this.items = items;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getContentContext() {
        return contentContext;
    }

    public void setContentContext(String contentContext) {
        this.contentContext = contentContext;
    }

    public String getScanId() {
        return scanId;
    }

    public void setScanId(String scanId) {
        this.scanId = scanId;
    }

    /**
     * Returns true only when contentType is "meeting" and contentContext is "pending", both
     * ignoring case. For example, "MEETING" with "Pending" gives true, while "meeting" with a null
     * context gives false. Calling equalsIgnoreCase on the constant keeps a null field from
     * throwing.
     */
    public boolean isPendingMeeting() {
        return BLOCK_TYPE_MEETING.equalsIgnoreCase(contentType)
                && BLOCK_SUBTYPE_MEETING_PENDING.equalsIgnoreCase(contentContext);
    }
}
