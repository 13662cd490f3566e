/*
 * Request body wrapping one phone number, serialized under the phone_number key.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostPhoneNumber {

    @SerializedName("phone_number")
    String phone_number;

    public PostPhoneNumber(String phone_number) {
        this.phone_number = phone_number;
    }
}
