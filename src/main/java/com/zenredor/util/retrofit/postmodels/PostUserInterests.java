/*
 * Sends a list of words as a JSON array under the "words" key.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PostUserInterests {

    @SerializedName("words")
    public ArrayList<String> words = new ArrayList<String>();

    /**
     * The constructor replaces the initial empty list with the given one, so passing null sends no
     * "words" key.
     */
    public PostUserInterests(ArrayList<String> words) {
        this.words = words;
    }
}
