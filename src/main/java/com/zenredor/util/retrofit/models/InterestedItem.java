package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * User entry in a list of people who showed interest. Fields typed Object hold whatever JSON type
 * Gson found: a String, a Double for numbers, a map for objects or a list for arrays.
 */
public class InterestedItem implements Serializable {

	/**
	 * Boxed, so a missing id stays null instead of becoming 0.
	 */
	@SerializedName("id")
	@Expose
	private Integer id;
	@SerializedName("name")
	@Expose
	private String name;
	@SerializedName("headline")
	@Expose
	private String headline;
	/**
	 * Callers must test the runtime type before casting, since the Object type gives no guarantee.
	 * Java serialization of this class fails if any Object field holds a value that is not
	 * Serializable.
	 */
	@SerializedName("industry")
	@Expose
	private Object industry;
	@SerializedName("summary")
	@Expose
	private Object summary;
	@SerializedName("location")
	@Expose
	private Object location;
	@SerializedName("profile_image_url")
	@Expose
	private String profileImageUrl;
	@SerializedName("rtm")
	@Expose
	private Object rtm;
	@SerializedName("rtm_score")
	@Expose
	private Object rtmScore;
	@SerializedName("community_name")
	@Expose
	private Object communityName;
	@SerializedName("community_image")
	@Expose
	private Object communityImage;

	/**
	 * Sets only id, name and headline; every other field stays null until a setter assigns it.
	 */
	public InterestedItem(Integer id, String name, String headline) {
		this.id = id;
		this.name = name;
		this.headline = headline;
	}

	/**
	 * This method returns the id of the user liking someone
	 *
	 * @return id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * This method sets the id of the user liking someone
	 *
	 * @param id
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * This method returns the name of the user liking someone
	 *
	 * @return name
	 */
	public String getName() {
		return name;
	}

	/**
	 * This method sets the name of the user liking someone
	 *
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * This method returns the headline of the user liking someone
	 *
	 * @return headline
	 */
	public String getHeadline() {
		return headline;
	}

	/**
	 * This method sets the headline of the user liking someone
	 *
	 * @param headline
	 */
	public void setHeadline(String headline) {
		this.headline = headline;
	}

	/**
	 * This method returns the industry of the user liking someone
	 *
	 * @return industry
	 */
	public Object getIndustry() {
		return industry;
	}

	/**
	 * This method sets the industry of the user liking someone
	 *
	 * @param industry
	 */
	public void setIndustry(Object industry) {
		this.industry = industry;
	}

	/**
	 * This method returns the summary of the user liking someone
	 *
	 * @return summary
	 */
	public Object getSummary() {
		return summary;
	}

	/**
	 * This method sets the summary of the user liking someone
	 *
	 * @param summary
	 */
	public void setSummary(Object summary) {
		this.summary = summary;
	}

	/**
	 * This method returns the location of the user liking someone
	 *
	 * @return location
	 */
	public Object getLocation() {
		return location;
	}

	/**
	 * This method sets the location of the user liking someone
	 *
	 * @param location
	 */
	public void setLocation(Object location) {
		this.location = location;
	}

	/**
	 * This method returns the url of the profile image of a user liking someone
	 *
	 * @return profileImageUrl
	 */
	public String getProfileImageUrl() {
		return profileImageUrl;
	}

	/**
	 * This method sets the url of the profile image of a user liking someone
	 *
	 * @param profileImageUrl
	 */
	public void setProfileImageUrl(String profileImageUrl) {
		this.profileImageUrl = profileImageUrl;
	}

	/**
	 * This method returns the rtm of a user liking someone
	 *
	 * @return rtm
	 */
	public Object getRtm() {
		return rtm;
	}

	/**
	 * This method sets the rtm of the user liking someone
	 *
	 * @param rtm
	 */
	public void setRtm(Object rtm) {
		this.rtm = rtm;
	}

	/**
	 * This method returns the rtm score of a user liking someone
	 *
	 * @return rtmScore
	 */
	public Object getRtmScore() {
		return rtmScore;
	}

	/**
	 * This method sets the rtm score of a user liking someone
	 *
	 * @param rtmScore
	 */
	public void setRtmScore(Object rtmScore) {
		this.rtmScore = rtmScore;
	}

	/**
	 * This method returns the community name of a user liking someone
	 *
	 * @return communityName
	 */
	public Object getCommunityName() {
		return communityName;
	}

	/**
	 * This method sets a communityName for a user liking someone
	 *
	 * @param communityName
	 */
	public void setCommunityName(Object communityName) {
		this.communityName = communityName;
	}

	/**
	 * This method returns the community image of a user liking someone
	 *
	 * @return communityImage
	 */
	public Object getCommunityImage() {
		return communityImage;
	}

	/**
	 * This method sets a community image for a user liking someone
	 *
	 * @param communityImage
	 */
	public void setCommunityImage(Object communityImage) {
		this.communityImage = communityImage;
	}

}
