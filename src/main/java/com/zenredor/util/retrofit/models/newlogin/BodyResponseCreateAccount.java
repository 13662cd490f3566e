/*
 * Holds three flags that Gson reads from a create-account response under the keys "email",
 * "password" and "activation".
 */
package com.zenredor.util.retrofit.models.newlogin;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BodyResponseCreateAccount {

    /**
     * These are boxed Booleans, so a key missing from the JSON stays null. Unboxing a missing flag
     * throws NullPointerException.
     */
    @SerializedName("email")
    @Expose
    private Boolean email;

    @SerializedName("password")
    @Expose
    private Boolean password;

    @SerializedName("activation")
    @Expose
    private Boolean activation;

    public BodyResponseCreateAccount(Boolean email, Boolean password, Boolean activation) {
        this.email = email;
        this.password = password;
        this.activation = activation;
    }

    public Boolean getEmail() {
        return email;
    }

    public Boolean getPassword() {
        return password;
    }

    public Boolean getActivation() {
        return activation;
    }
}
