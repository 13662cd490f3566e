/*
 * Contact sharing setting read from JSON as a raw string plus a "user_has_updated" integer;
 * getContactSharingValue maps that string to a CONTACT_SHARING constant.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContactSharingInfo implements Serializable {

    @SerializedName("contact_sharing")
    @Expose
    private String contact_sharing;

    /**
     * Plain int, so it is 0 when the key is absent.
     */
    @SerializedName("user_has_updated")
    @Expose
    private int userHasUpdated;

    public String getContact_sharing() {
        return contact_sharing;
    }

    public void setContact_sharing(String contact_sharing) {this.contact_sharing = contact_sharing; }

    public int getUserHasUpdated() {
        return userHasUpdated;
    }

    public void setUserHasUpdated(int userHasUpdated) {
        this.userHasUpdated = userHasUpdated;
    }

    public ContactSharingInfo.CONTACT_SHARING getContactSharingValue() {
        return getContactSharingValue(getContact_sharing());
    }

    public static ContactSharingInfo.CONTACT_SHARING getContactSharingValue(String sharing) {
        // A switch on a null String throws NullPointerException, so null becomes "" and falls to
        // default; any unmatched string, including "disabled", also gives DISABLED.
        switch (sharing == null ? "" : sharing) {
            case "private":
                return ContactSharingInfo.CONTACT_SHARING.PRIVATE;
            case "connection":
                return ContactSharingInfo.CONTACT_SHARING.CONNECTIONS_ONLY;
            case "public":
                return ContactSharingInfo.CONTACT_SHARING.PUBLIC;
            default:
                return ContactSharingInfo.CONTACT_SHARING.DISABLED;
        }
    }

    /**
     * Each constant's toString is the string the switch above matches, so
     * getContactSharingValue(c.toString()) returns c for all four; for example, CONNECTIONS_ONLY
     * gives "connection", which maps back to CONNECTIONS_ONLY.
     */
    public enum CONTACT_SHARING {
        PRIVATE("private"),
        CONNECTIONS_ONLY("connection"),
        PUBLIC("public"),
        DISABLED("disabled");

        private String sharingInfo;

        @Override
        public String toString() {
            return sharingInfo;
        }

        CONTACT_SHARING(String sharingInfo) {
            this.sharingInfo = sharingInfo;
        }
    }
}
