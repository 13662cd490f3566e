/*
 * Gson-mapped wrapper whose only field is the "data" object; getData returns null when the body
 * has no "data" key.
 */
package com.zenredor.util.retrofit.contactsharing;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Body of GET config?container_name=: {"data":{"container":{"general":{...}}}}.
 */
public class ContactSharingResponse implements Serializable {

    @SerializedName("data")
    @Expose
    private ContactSharingData data;

    public ContactSharingData getData() {
        return data;
    }
}
