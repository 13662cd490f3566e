/*
 * Holds an action, thing and meeting ids, a session id and a url that Gson reads from JSON,
 * exposed through getters only.
 */
package com.zenredor.util.push;

import com.google.gson.annotations.SerializedName;

public class PushPayloadActionData {
  private String action;

  @SerializedName("thing_id")
  private long thingId;

  @SerializedName("meeting_id")
  private long meetingId;

  @SerializedName("session_id")
  private String sessionId;

  private String url;

  public PushPayloadActionData(String action, long thingId, long meetingId, String sessionId) {
  }

  public String getAction() {
    return action;
  }

  public long getThingId() {
    return thingId;
  }

  public long getMeetingId() {
    return meetingId;
  }

  public String getSessionId() {
    return sessionId;
  }

  public String getUrl() {
    return url;
  }
}
