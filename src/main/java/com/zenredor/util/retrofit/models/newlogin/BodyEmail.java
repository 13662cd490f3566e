/*
 * Wraps one email address that Gson writes under the "email" key. The constructor is the only
 * place that sets it.
 */
package com.zenredor.util.retrofit.models.newlogin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BodyEmail {

    @SerializedName("email")
    @Expose
    private String email;

    public BodyEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
