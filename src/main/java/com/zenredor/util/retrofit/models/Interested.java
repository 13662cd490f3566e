package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class Interested {

    /**
     * Starts as null, and Gson leaves it null when the users key is absent, so callers must check
     * before iterating.
     */
    @SerializedName("users")
    @Expose
    private ArrayList<InterestedItem> users = null;

    /**
     * This method returns an arraylist with interested users
     * @return ArrayList<InterestedItem>
     */
    public ArrayList<InterestedItem> getUsers() {
        return users;
    }

    /**
     * This method sets the arraylist of interested users
     * @param users
     */
    public void setUsers(ArrayList<InterestedItem> users) {
        this.users = users;
    }

}
