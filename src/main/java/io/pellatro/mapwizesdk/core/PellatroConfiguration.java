/*
 * Stores the settings made through the nested Builder and keeps the newest configuration in a
 * static field for code that holds no reference to it. Builder starts from defaults; each setter
 * overwrites one value and returns the builder for chaining. build copies the values into a new
 * configuration. getInstance returns null until build has run once.
 */
package io.pellatro.mapwizesdk.core;

import android.content.Context;

import okhttp3.HttpUrl;

/**
 * Settings shared by the map and the api clients. The last configuration built becomes the one
 * returned by getInstance.
 */
public class PellatroConfiguration {

    /**
     * Replaced on every build call; configurations built earlier stay usable by whoever holds
     * them, but getInstance no longer returns them.
     */
    private static PellatroConfiguration instance;

    private Context context;
    private String apiKey;
    private String serverUrl;
    private String styleUrl;
    private int cacheSize;
    private int refreshInterval;
    private boolean telemetryEnabled;

    private PellatroConfiguration(Builder builder) {
        this.context = builder.context;
        this.apiKey = builder.apiKey;
        this.serverUrl = builder.serverUrl;
        this.styleUrl = builder.styleUrl;
        this.cacheSize = builder.cacheSize;
        this.refreshInterval = builder.refreshInterval;
        this.telemetryEnabled = builder.telemetryEnabled;
    }

    public static PellatroConfiguration getInstance() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Parses serverUrl with OkHttp on every call; HttpUrl.get throws IllegalArgumentException when
     * the value is not a well-formed http or https URL.
     */
    public String getServerScheme() {
        return HttpUrl.get(serverUrl).scheme();
    }

    public String getServerHost() {
        return HttpUrl.get(serverUrl).host();
    }

    public String getStyleUrl() {
        return styleUrl;
    }

    public int getCacheSize() {
        return cacheSize;
    }

    public int getRefreshInterval() {
        return refreshInterval;
    }

    public boolean isTelemetryEnabled() {
        return telemetryEnabled;
    }

    public static class Builder {

        private Context context;
        private String apiKey;
        private String serverUrl = "https://api.pellatro.io";
        private String styleUrl = "https://outdoor.pellatro.io/styles/pellatro/style.json";
        /**
         * Evaluates to 10,485,760.
         */
        private int cacheSize = 10 * 1024 * 1024;
        /**
         * Evaluates to 300,000.
         */
        private int refreshInterval = 5 * 60 * 1000;
        private boolean telemetryEnabled = true;

        public Builder(Context context, String apiKey) {
            // A null context throws here. The application context is kept when there is one, so
            // the static instance does not keep an activity alive.
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.apiKey = apiKey;
        }

        public Builder serverUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        /**
         * Joins the two parts with "://" and does not check them, so getServerScheme and
         * getServerHost work only if the joined result parses.
         */
        public Builder serverUrl(String scheme, String host) {
            this.serverUrl = scheme + "://" + host;
            return this;
        }

        public Builder styleUrl(String styleUrl) {
            this.styleUrl = styleUrl;
            return this;
        }

        public Builder cacheSize(int cacheSize) {
            this.cacheSize = cacheSize;
            return this;
        }

        public Builder refreshInterval(int refreshInterval) {
            this.refreshInterval = refreshInterval;
            return this;
        }

        public Builder telemetryEnable(boolean telemetryEnabled) {
            this.telemetryEnabled = telemetryEnabled;
            return this;
        }

        public PellatroConfiguration build() {
            instance = new PellatroConfiguration(this);
            return instance;
        }
    }
}
