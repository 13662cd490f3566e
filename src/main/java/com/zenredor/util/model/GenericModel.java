/*
 * Maps a JSON object onto display fields, promotion data and a group list through Gson, and keeps
 * a local string map of extra field values. The getm...TextView and getmImageUrl accessors return
 * the same title, subtitle, summary and image fields as the plain getters. Instances sort by
 * title, ignoring case.
 */
package com.zenredor.util.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericModel implements Serializable, Comparable<GenericModel> {

  public static final String PROMOTED_TYPE_PREMIUM = "premium";
  public static final String PROMOTED_TYPE_LITE = "lite";

  /**
   * When reading, Gson fills this from either the image or the picture_url key; title and subtitle
   * accept their alternate keys the same way.
   */
  @Expose
  @SerializedName(value = "image", alternate = "picture_url")
  String image;
  @Expose
  @SerializedName(value = "title", alternate = "name")
  String title;
  @Expose
  @SerializedName(value = "subtitle", alternate = "headline")
  String subtitle;
  @Expose
  @SerializedName("summary")
  String summary;
  /**
   * Filled from the JSON id key, not from a key named after the field.
   */
  @Expose
  @SerializedName("id")
  long mUserId;
  @Expose
  @SerializedName("location")
  String location;
  @Expose
  @SerializedName("job_industry")
  String job_industry;
  @Expose
  @SerializedName("company_name")
  String company_name;
  @Expose
  @SerializedName("job_title")
  String job_title;
  @Expose
  @SerializedName("phone_number")
  private String phoneNumber;
  @Expose
  @SerializedName("promotion_level")
  String promotionLevel;
  @Expose
  @SerializedName("promotion_locations")
  List<Map<String, String>> promotionLocations;
  /**
   * Starts as an empty string, so it stays non-null when the JSON has no such key.
   */
  @Expose
  @SerializedName("default_meeting_location")
  String defaultMeetingLocation = "";

  @Expose
  @Deprecated
  @SerializedName("promoted")
  Integer isPromoted = 0;
  boolean mDidAnswerYes;

  /**
   * Not mapped from JSON; starts as an empty map and is replaced wholesale by setFieldValuesMap,
   * which must get a non-null map because getFieldValue reads it directly.
   */
  private Map<String, String> fieldValuesMap = new HashMap<>();

  @Expose
  @SerializedName("groups")
  List<ThingGroup> groups;

  public String getImage() {
    return image;
  }

  public void setImage(String image) {
    this.image = image;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getSubtitle() {
    return subtitle;
  }

  public void setSubtitle(String subtitle) {
    this.subtitle = subtitle;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  public long getmUserId() {
    return mUserId;
  }

  public void setmUserId(long mUserId) {
    this.mUserId = mUserId;
  }

  public boolean ismDidAnswerYes() {
    return mDidAnswerYes;
  }

  public void setmDidAnswerYes(boolean mDidAnswerYes) {
    this.mDidAnswerYes = mDidAnswerYes;
  }

  public String getmDefaultMeetingLocation() {
    return defaultMeetingLocation;
  }

  public void setmDefaultMeetingLocation(String mDefaultMeetingLocation) {
    this.defaultMeetingLocation = mDefaultMeetingLocation;
  }

  public String getmTopTextView() {
    return title;
  }

  public String getmBottomTextView() {
    return subtitle;
  }

  public String getmSummaryTextView() {
    return summary;
  }

  public String getmImageUrl() {
    return image;
  }

  @Deprecated
  public boolean isPromoted() {
    // Unboxes the Integer, so only the value 1 counts as promoted; 0, the default, gives false.
    return isPromoted == 1;
  }

  public List<Map<String, String>> getPromotionLocation() {
    return promotionLocations;
  }

  public String getPromotionLevel() {
    return promotionLevel;
  }

  public void setPromotionLevel(String promotionLevel) {
    this.promotionLevel = promotionLevel;
  }

  public void setFieldValuesMap(Map<String, String> fieldValuesMap) {
    this.fieldValuesMap = fieldValuesMap;
  }

  /**
   * Turns a missing key or a null value into an empty string, so callers never receive null.
   */
  public String getFieldValue(String key) {
    return fieldValuesMap.get(key) == null ? "" : fieldValuesMap.get(key);
  }

  public List<ThingGroup> getGroups() {
    return groups;
  }

  public void setGroups(List<ThingGroup> groups) {
    this.groups = groups;
  }

  /**
   * Returns the name of the first group whose id equals groupId, or null when the list is null,
   * empty or has no match.
   */
  public String getGroupValue(long groupId) {
    if (groups == null || groups.isEmpty()) {
      return null;
    }
    for (ThingGroup group : groups) {
      if (group.groupId == groupId) {
        return group.getGroupName();
      }
    }
    return null;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public void setPhoneNumber(String phoneNumber) {
    this.phoneNumber = phoneNumber;
  }

  /**
   * Compares titles case-insensitively, so "apple" sorts before "Banana"; both titles must be
   * non-null.
   */
  @Override public int compareTo(GenericModel someModel) {
    return (this.getTitle().compareToIgnoreCase(someModel.getTitle()));
  }
}
