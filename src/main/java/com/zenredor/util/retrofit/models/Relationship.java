package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named relationship of a thing (for example the people representing a company).
 */
public class Relationship implements Serializable {

    @Expose
    @SerializedName("name")
    private String name;

    @Expose
    @SerializedName("relations")
    private ArrayList<Relation> relations;

    public String getName() {
        return name;
    }

    public ArrayList<Relation> getRelations() {
        return relations;
    }
}
