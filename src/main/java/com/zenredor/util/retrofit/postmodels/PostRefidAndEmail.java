/*
 * Sends a registration ID under "reg_id" and an email under "email", with "context" preset to
 * "user" by its initializer.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostRefidAndEmail {

    @SerializedName("context")
    String context = "user";

    @SerializedName("reg_id")
    String reg_id;

    @SerializedName("email")
    String email;

    public PostRefidAndEmail(String reg_id, String email) {
        this.reg_id = reg_id;
        this.email = email;
    }
}
