/*
 * An ArrayList of User with a copy constructor, plus id lookup and removal that both stop at the
 * first match.
 */
package com.zenredor.util.model;

import com.zenredor.util.retrofit.models.User;

import java.util.ArrayList;

public class FindList extends ArrayList<User>{

    public FindList() {
    }

    public FindList(FindList someList) {
        clear();
        this.addAll(someList);
    }

    /**
     * The stored id is cut to int before comparing, so an argument outside int range finds nothing
     * and returns null.
     */
    public User getById(long id) {
        for (User someModel:this) {
            if (someModel.getId().intValue() == id) return someModel;
        }
        return null;
    }

    public boolean removeById(long id) {
        for (User u:this) {
            if (u.getId().intValue() == id) {
                this.remove(u);
                return true;
            }
        }
        return false;
    }
}
