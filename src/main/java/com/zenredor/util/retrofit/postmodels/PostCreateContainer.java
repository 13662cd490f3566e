/*
 * Request body with a container's name, colour, type and reference code, written under "name",
 * "color", "type" and "ref_code". All four are strings set once by the constructor.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

public class PostCreateContainer {

    @SerializedName("name")
    String name;

    @SerializedName("color")
    String color;

    @SerializedName("type")
    String type;

    @SerializedName("ref_code")
    String ref_code;

    public PostCreateContainer (String name, String color, String type, String ref_code) {
        this.name = name;
        this.color = color;
        this.type = type;
        this.ref_code = ref_code;
    }
}
