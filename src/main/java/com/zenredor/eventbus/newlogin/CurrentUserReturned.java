/*
 * Wraps the UserLogged value given to the constructor and returns it unchanged from getUserLogged.
 */
package com.zenredor.eventbus.newlogin;

import com.zenredor.util.retrofit.models.UserLogged;

public class CurrentUserReturned {

    private UserLogged userLogged;

    public CurrentUserReturned(UserLogged data) {
        this.userLogged = data;
    }

    public UserLogged getUserLogged() {
        return userLogged;
    }

}
