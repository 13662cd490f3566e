/*
 * Serializable profile exposed through getters only. It nests its own type for common connections
 * and a Wef holder for extra details. Each list getter returns null when its field was never
 * filled.
 */
package com.zenredor.util.model;

import com.zenredor.util.retrofit.models.Position;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Legacy profile shape used by the one-liner and the common-connection buttons.
 */
public class User implements Serializable {

    public static final String TAG = User.class.getSimpleName();

    private long id;
    private String name;
    private String profileImageUrl;
    /**
     * isWefUser depends only on whether this object exists, not on whether any of its fields are
     * set.
     */
    private Wef wef;
    /**
     * The list holds this same legacy User type, so a connection can carry its own nested
     * connections.
     */
    private ArrayList<User> commonConnections;
    private SkillList skillsList;
    private ArrayList<Position> positionsList;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    /**
     * A user is a WEF user when the WEF details are present.
     */
    public boolean isWefUser() {
        return wef != null;
    }

    public Wef getWef() {
        return wef;
    }

    public ArrayList<User> getCommonConnections() {
        return commonConnections;
    }

    public SkillList getSkillsList() {
        return skillsList;
    }

    public ArrayList<Position> getPositionsList() {
        return positionsList;
    }

    /**
     * Its three fields are public strings that are read directly, with no getters.
     */
    public static class Wef implements Serializable {
        public String nationality;
        public String gacCouncils;
        public String mainSector;
    }
}
