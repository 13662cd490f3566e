package com.zenredor.util.retrofit.models;

import java.io.Serializable;

/**
 * One "reason to meet": a label and its sentence, parsed from the thing's rtm string.
 */
public class Rtm implements Serializable {

    private String label;

    private String value;

    private boolean website;

    public Rtm(String label, String value) {
        this(label, value, false);
    }

    public Rtm(String label, String value, boolean website) {
        this.label = label;
        this.value = value;
        this.website = website;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public boolean isWebsite() {
        return website;
    }
}
