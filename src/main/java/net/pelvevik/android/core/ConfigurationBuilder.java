/*
 * Fluent builder that collects credentials, the callback, notification info and modules, then
 * copies them into a new Configuration. Each with/add method returns this so calls can be chained.
 * Nothing is validated here; PelveVik.start checks for null fields.
 */
package net.pelvevik.android.core;

import java.util.HashMap;
import java.util.Map;

import net.pelvevik.android.core.modules.Module;

public final class ConfigurationBuilder {

    private String appKey;
    private String secret;
    private String token;

    private StatusCallback statusCallback;

    private int serviceNotificationIcon;
    private String serviceNotificationText;

    private final Map<String, Module> modules = new HashMap<>();

    public Configuration build() {
        Configuration configuration = new Configuration();
        configuration.setAppKey(appKey);
        configuration.setToken(token);
        configuration.setSecret(secret);
        configuration.setStatusCallback(statusCallback);
        // The icon is copied only together with non-null text. Without text, the Configuration
        // keeps icon 0 and null text, which selects no-service mode.
        if (serviceNotificationText != null) {
            configuration.setServiceNotificationText(serviceNotificationText);
            configuration.setServiceNotificationIcon(serviceNotificationIcon);
        }
        // The builder's own map instance is handed over, not a copy, so later addModule calls on
        // this builder also change built configurations.
        configuration.setModules(modules);
        return configuration;
    }

    public ConfigurationBuilder withToken(String token) {
        this.token = token;
        return this;
    }

    public ConfigurationBuilder withStatusCallback(StatusCallback statusCallback) {
        this.statusCallback = statusCallback;
        return this;
    }

    public ConfigurationBuilder withServiceNotificationInfo(String serviceNotificationText, int notificationIcon) {
        this.serviceNotificationText = serviceNotificationText;
        this.serviceNotificationIcon = notificationIcon;
        return this;
    }

    public ConfigurationBuilder withSecret(String secret) {
        this.secret = secret;
        return this;
    }

    public ConfigurationBuilder withAppKey(String appKey) {
        this.appKey = appKey;
        return this;
    }

    public ConfigurationBuilder addModule(Module module) {
        // A second module with the same name replaces the first.
        modules.put(module.getName(), module);
        return this;
    }
}
