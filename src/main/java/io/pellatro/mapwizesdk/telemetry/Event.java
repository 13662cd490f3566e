/*
 * Captures common device and SDK metadata when a telemetry event is constructed and serializes it
 * to a JSONObject. Subclasses supply the final string form through toJSONString. The uuid and
 * application name must be set through their setters before serializing, or they are left out.
 */
package io.pellatro.mapwizesdk.telemetry;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Event {

    private String eventName;
    private String uuid;
    private String platformName;
    private String applicationName;
    private String deviceName;
    private String sdkVersionName;
    private String osVersionName;
    private int apiLevel;
    /**
     * Wall-clock time in milliseconds when the event object was created, not when it is sent.
     */
    private double timestamp;

    public Event(String eventName) {
        this.eventName = eventName;
        this.platformName = "android";
        this.deviceName = Build.MODEL;
        this.sdkVersionName = "3.8.7";
        this.osVersionName = Build.VERSION.RELEASE;
        this.apiLevel = Build.VERSION.SDK_INT;
        this.timestamp = System.currentTimeMillis();
    }

    JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("eventName", eventName);
        // org.json drops a key whose value is null, so uuid and applicationName are absent until
        // setUuid and setApplicationName are called.
        json.put("uuid", uuid);
        json.put("platformName", platformName);
        json.put("applicationName", applicationName);
        json.put("deviceName", deviceName);
        json.put("sdkVersionName", sdkVersionName);
        json.put("osVersionName", osVersionName);
        json.put("apiLevel", apiLevel);
        json.put("timestamp", timestamp);
        return json;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    abstract public String toJSONString();
}
