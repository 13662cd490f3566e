/*
 * Gson request body that sends a list of words as the JSON field words; the list starts empty
 * unless one is passed in.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PostUserMatches {

    @SerializedName("words")
    public ArrayList<String> words = new ArrayList<>();

    public PostUserMatches() {
    }

    public PostUserMatches(ArrayList<String> words) {
        this.words = words;
    }
}
