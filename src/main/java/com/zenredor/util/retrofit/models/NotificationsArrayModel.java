/*
 * Gson target whose notifications array becomes a public list; the list stays null when the key is
 * missing.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class NotificationsArrayModel {

    @SerializedName("notifications")
    public ArrayList<Notification> notifications;

    public NotificationsArrayModel() {

    }
}
