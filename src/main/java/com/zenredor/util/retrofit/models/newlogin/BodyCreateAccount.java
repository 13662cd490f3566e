/*
 * Request body for account creation, built in one step: the constructor sets email, password and
 * badge, which Gson writes under the same JSON keys; the class has no getters.
 */
package com.zenredor.util.retrofit.models.newlogin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BodyCreateAccount {

    @SerializedName("email")
    @Expose
    private String email;

    @SerializedName("password")
    @Expose
    private String password;

    @SerializedName("badge")
    @Expose
    private String badge;

    public BodyCreateAccount(String email, String password, String badge) {
        this.email = email;
        this.password = password;
        this.badge = badge;
    }
}
