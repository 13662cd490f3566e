/*
 * Gson model of contact data for the item named by thing_id: a sharing setting, email, phone
 * number and a connection indicator, each with a plain getter and setter.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ThingContactInfo {

    /**
     * An absent key leaves the id at 0, the int default.
     */
    @Expose
    @SerializedName("thing_id")
    private int thingId;

    /**
     * Sharing setting kept as the raw string from the response; no values are checked here.
     */
    @Expose
    @SerializedName("contact_sharing")
    private String contactSharing;

    /**
     * Parsed from is_connection as an int rather than a boolean, so callers compare numbers; an
     * absent key reads as 0.
     */
    @Expose
    @SerializedName("is_connection")
    private int isConnectedToMe;

    @Expose
    @SerializedName("email")
    private String email;


    @Expose
    @SerializedName("phone_number")
    private String phoneNumber;

    public int getThingId() {
        return thingId;
    }

    public void setThingId(int thingId) {
        this.thingId = thingId;
    }

    public String getContactSharing() {
        return contactSharing;
    }

    public void setContactSharing(String contactSharing) {
        this.contactSharing = contactSharing;
    }

    public int getIsConnectedToMe() {
        return isConnectedToMe;
    }

    public void setIsConnectedToMe(int isConnectedToMe) {
        this.isConnectedToMe = isConnectedToMe;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
