/*
 * Holds the start-up settings handed to PelveVik.start: credentials, the status callback, the
 * foreground-notification text and icon, and the modules keyed by name. It is filled by
 * ConfigurationBuilder. PelveVik reads it once in its constructor.
 */
package net.pelvevik.android.core;

import java.util.HashMap;
import java.util.Map;

import net.pelvevik.android.core.modules.Module;

public final class Configuration {

    private String appKey;
    private String secret;
    private String token;

    private StatusCallback statusCallback;

    /**
     * Stays 0 and serviceNotificationText stays null unless notification info was given. A null
     * text later puts the lifecycle observer into no-service mode.
     */
    private int serviceNotificationIcon;
    private String serviceNotificationText;

    /**
     * Keyed by Module.getName(). Core iterates the values to start, stop and configure each
     * module.
     */
    private Map<String, Module> modules = new HashMap<>();

    /**
     * Package-private, so outside code has to go through ConfigurationBuilder.
     */
    Configuration() {}

    public void setServiceNotificationIcon(int serviceNotificationIcon) {
        this.serviceNotificationIcon = serviceNotificationIcon;
    }

    public Map<String, Module> getModules() {
        return modules;
    }

    public StatusCallback getStatusCallback() {
        return statusCallback;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public void setModules(Map<String, Module> modules) {
        this.modules = modules;
    }

    public String getAppKey() {
        return appKey;
    }

    public int getServiceNotificationIcon() {
        return serviceNotificationIcon;
    }

    public String getServiceNotificationText() {
        return serviceNotificationText;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setServiceNotificationText(String serviceNotificationText) {
        this.serviceNotificationText = serviceNotificationText;
    }

    public String getSecret() {
        return secret;
    }

    public void setStatusCallback(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public String getToken() {
        return token;
    }
}
