/*
 * Application configuration read from JSON: identifiers, an authorization token, branding (logo,
 * primary colour, name), login switches, social login ids, search entries and a right navigation
 * menu. Numeric switches are boxed Integers, so a missing key reads as null rather than 0, and
 * callers must handle both cases before unboxing. Gson reads the search entries and the menu from
 * their own nested JSON objects.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Config implements Serializable {

    /**
     * Both ids are boxed, so an absent key gives null, and unboxing that to int throws
     * NullPointerException.
     */
    @SerializedName("container_id")
    @Expose
    private Integer containerId;

    @SerializedName("application_id")
    @Expose
    private Integer applicationId;

    /**
     * Plain string from "authorization_token"; because the class is Serializable, it is written
     * out with the rest of the object whenever an instance is serialized.
     */
    @SerializedName("authorization_token")
    @Expose
    private String authorizationToken;

    @SerializedName("logo")
    @Expose
    private String logo;

    /**
     * The field name differs from the JSON key "email_in_login"; Gson goes by the annotation, so
     * renaming the field does not change parsing.
     */
    @SerializedName("email_in_login")
    @Expose
    private Integer emailILogin;

    /**
     * Login switches are read as integers rather than booleans; callers compare them with numbers
     * themselves, and each is null when its key is missing.
     */
    @SerializedName("login_facebook")
    @Expose
    private Integer loginFacebook;

    @SerializedName("login_linkedin")
    @Expose
    private Integer loginLinkedin;

    @SerializedName("is_social_first")
    @Expose
    private Integer isSocialFirst;

    @SerializedName("is_social_only")
    @Expose
    private Integer isSocialOnly;

    @SerializedName("skip_social")
    @Expose
    private Integer skipSocial;

    /**
     * Starts null and stays null if "search" is absent; Gson replaces it with an ArrayList when
     * the key is present.
     */
    @SerializedName("search")
    @Expose
    private ArrayList<Search> search = null;

    /**
     * Social login ids are kept as strings exactly as read.
     */
    @SerializedName("facebook_id")
    @Expose
    private String facebookId;
    @SerializedName("linkedin_id")
    @Expose
    private String linkedinId;

    /**
     * Gson matches the keys "appID" and "communityID" with exactly this capitalization.
     */
    @SerializedName("appID")
    @Expose
    private String appID;
    @SerializedName("communityID")
    @Expose
    private String communityID;
    @SerializedName("branch_key")
    @Expose
    private String branchKey;

    @SerializedName("primary_color")
    @Expose
    private String primaryColor;
    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("right_navigation_menu")
    @Expose
    private RightNavigationMenu rightNavigationMenu;

    /**
     * Empty constructor for Gson or for callers that build the object before filling it through
     * setters.
     */
    public Config() {

    }

    public String getPrimaryColor() {
        return primaryColor;
    }

    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public Integer getEmailILogin() {
        return emailILogin;
    }

    public void setEmailILogin(Integer emailILogin) {
        this.emailILogin = emailILogin;
    }

    public Integer getLoginLinkedin() {
        return loginLinkedin;
    }

    public void setLoginLinkedin(Integer loginLinkedin) {
        this.loginLinkedin = loginLinkedin;
    }

    public Integer getLoginFacebook() {
        return loginFacebook;
    }

    public void setLoginFacebook(Integer loginFacebook) {
        this.loginFacebook = loginFacebook;
    }

    public Integer getIsSocialOnly() {
        return isSocialOnly;
    }

    public void setIsSocialOnly(Integer isSocialOnly) {
        this.isSocialOnly = isSocialOnly;
    }

    public Integer getIsSocialFirst() {
        return isSocialFirst;
    }

    public void setIsSocialFirst(Integer isSocialFirst) {
        this.isSocialFirst = isSocialFirst;
    }

    public String getLinkedinId() {
        return linkedinId;
    }

    public void setLinkedinId(String linkedinId) {
        this.linkedinId = linkedinId;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    public String getBranchKey() {
        return branchKey;
    }

    public void setBranchKey(String branchKey) {
        this.branchKey = branchKey;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getCommunityID() {
        return communityID;
    }

    public void setCommunityID(String communityID) {
        this.communityID = communityID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RightNavigationMenu getRightNavigationMenu() {
        return rightNavigationMenu;
    }

    public void setRightNavigationMenu(RightNavigationMenu rightNavigationMenu) {
        this.rightNavigationMenu = rightNavigationMenu;
    }


    public Integer getSkipSocial() {
        return skipSocial;
    }

    public void setSkipSocial(Integer skipSocial) {
        this.skipSocial = skipSocial;
    }

    /**
     * Returns the stored ArrayList typed as List; the setter takes an ArrayList, so the field
     * keeps that type.
     */
    public List<Search> getSearch() {
        return search;
    }

    public void setSearch(ArrayList<Search> search) {
        this.search = search;
    }

    public Integer getContainerId() {
        return containerId;
    }

    public void setContainerId(Integer containerId) {
        this.containerId = containerId;
    }

    public Integer getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Integer applicationId) {
        this.applicationId = applicationId;
    }

    public String getAuthorizationToken() {
        return authorizationToken;
    }

    public void setAuthorizationToken(String authorizationToken) {
        this.authorizationToken = authorizationToken;
    }

}
