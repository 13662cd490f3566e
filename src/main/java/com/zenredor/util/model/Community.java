/*
 * Serializable community holding its id, its name and the user count needed to unlock it, all
 * exposed through getters only.
 */
package com.zenredor.util.model;

import java.io.Serializable;

public class Community implements Serializable {

    private int id;
    private String name;
    private int userCountToUnlock;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getUserCountToUnlock() {
        return userCountToUnlock;
    }
}
