/*
 * Gson model whose list of program items is read from the key speaker; the getter returns null
 * when that key is absent.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class SpeakerSessions implements Serializable {

    @Expose
    @SerializedName("speaker")
    private List<EventProgramItem> sessions;


    public List<EventProgramItem> getSessions() {
        return sessions;
    }

    public void setSessions(List<EventProgramItem> sessions) {
        this.sessions = sessions;
    }
}
