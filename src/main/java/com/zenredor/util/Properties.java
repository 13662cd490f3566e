/*
 * Keeps the app's settings as one flat map of "section.key" strings and copies the most used ones
 * into public fields. getInstance builds the shared instance from the JSON map saved in shared
 * preferences. readSettingsfromXML adds the bundled values to the map. createProperties builds a
 * separate instance from a config call result, and mergeProperties copies that instance's map over
 * the current one. The first getInstance, readSettingsfromXML and mergeProperties all end in
 * updateFields, which re-reads the public fields and the global colour and posts a
 * ColorChangedEvent. saveProperties writes the shared map back as JSON, and the getters read the
 * map on each call, so they see the latest merge.
 */
package com.zenredor.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.ColorChangedEvent;
import com.zenredor.util.retrofit.models.ConfigCallResultApplication;
import com.zenredor.util.retrofit.models.Container;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's settings: those shipped in res/xml/settings.xml merged with the server's config.
 * Values are kept by "section.key", the sections being those of the config call.
 */
public class Properties {

    /**
     * Shared-preferences key under which saveProperties stores the map as JSON and the first
     * getInstance reads it back.
     */
    private static final String PREFS_KEY = "SAVED_PROPERTIES";
    private static Properties instance;

    /**
     * Keys have the form "section.key", e.g. "general.app_name". Values stay raw strings, and the
     * getters parse booleans, numbers and lists from them on each call.
     */
    private final Map<String, String> settings = new HashMap<>();
    /**
     * ARGB value set by updateGlobalColor. It stays 0 until updateFields has run once on this
     * instance.
     */
    private int globalColor;

    /**
     * The public fields are snapshots of the map taken by updateFields. They are not refreshed by
     * putSection, so an instance made by createProperties leaves them at their defaults.
     */
    public String APP_NAME;
    public String APP_ID;
    public boolean IS_APP_WHITE_LABEL;
    public boolean SWIPES_ENABLED;
    public String sso_idp_issuer;
    public String passwordResetUrl;
    public SsoMetadata SSO_METADATA;

    /**
     * Filled by Gson from the JSON string stored under "sso.metadata".
     */
    public static class SsoMetadata {
        @SerializedName("valid_email_required")
        private boolean validEmailRequired;

        public boolean getValidEmailRequired() {
            return validEmailRequired;
        }
    }

    /**
     * The first call restores the settings saved by saveProperties, if any.
     */
    public static synchronized Properties getInstance() {
        // Synchronized, so two threads cannot both create and fill the shared instance.
        if (instance == null) {
            instance = new Properties();
            String saved = App.getInstance().getSharedPrefs().getString(PREFS_KEY, null);
            if (saved != null) {
                // The TypeToken gives Gson the generic Map type. The restored entries go in before
                // updateFields, so the fields reflect them.
                instance.settings.putAll(App.gson.<Map<String, String>>fromJson(saved, new TypeToken<Map<String, String>>() {
                }.getType()));
            }
            instance.updateFields();
        }
        return instance;
    }

    /**
     * The new instance is not shared, and only its map is filled. Its values reach the shared
     * instance through mergeProperties.
     */
    public static Properties createProperties(ConfigCallResultApplication config) {
        Properties properties = new Properties();
        // Each section's keys get its prefix, e.g. "app_name" in the general settings becomes
        // "general.app_name".
        properties.putSection("general", config.getGeneralSettings());
        properties.putSection("badge_scan", config.getBadgeScanSettings());
        properties.putSection("sso", config.getSsoSettings());
        properties.putSection("locale", config.getLocaleSettings());
        properties.putSection("login", config.getLoginSettings());
        properties.putSection("style", config.getStyleSettings());
        properties.putSection("tracker", config.getTrackerSettings());
        properties.putSection("floorplans", config.getFloorplansSettings());
        return properties;
    }

    public static void saveProperties() {
        // Saves the shared instance's whole map rather than the fields. apply() writes
        // asynchronously.
        App.getInstance().getSharedPrefs().edit().putString(PREFS_KEY, App.gson.toJson(getInstance().settings)).apply();
    }

    private void putSection(String section, Map<String, String> values) {
        // A section missing from the config adds nothing.
        if (values == null) {
            return;
        }
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Null values are dropped, so a later merge cannot replace a stored value with null.
            if (entry.getValue() != null) {
                settings.put(section + "." + entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the shipped settings: one element per section, one attribute per setting.
     */
    public void readSettingsfromXML(Context context) {
        // try-with-resources closes the parser, even when parsing throws.
        try (XmlResourceParser parser = context.getResources().getXml(R.xml.settings)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Depth 2 is a direct child of the root element, so <general app_name="x"/> gives
                // "general.app_name" = "x". Deeper elements and the root's own attributes are
                // skipped.
                if (event == XmlPullParser.START_TAG && parser.getDepth() == 2) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        settings.put(parser.getName() + "." + parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                }
            }
        } catch (Exception e) {
            // A parse error keeps the entries read so far, and the fields are still refreshed
            // below.
            e.printStackTrace();
        }
        updateFields();
    }

    /**
     * The server's values win over the current ones.
     */
    public void mergeProperties(Properties other) {
        // Keys in other replace the same keys here, while keys that only exist here are kept.
        settings.putAll(other.settings);
        updateFields();
    }

    private void updateFields() {
        APP_NAME = get("general.app_name");
        APP_ID = get("general.app_id");
        IS_APP_WHITE_LABEL = getBoolean("general.white_label");
        SWIPES_ENABLED = getBoolean("general.swipes_enabled");
        sso_idp_issuer = get("sso.idp_issuer");
        passwordResetUrl = get("sso.password_reset_url");
        String metadata = get("sso.metadata");
        // A missing or empty string leaves SSO_METADATA null, so readers need to check it.
        SSO_METADATA = TextUtils.isEmpty(metadata) ? null : App.gson.fromJson(metadata, SsoMetadata.class);
        updateGlobalColor();
    }

    /**
     * The current event's own colour, else the app's.
     */
    public void updateGlobalColor() {
        // App.data may not be loaded yet. In that case, or when the container has no colour, the
        // "style.global_color" setting is used.
        Container container = App.data != null ? App.data.getContainer() : null;
        String color = container != null && !TextUtils.isEmpty(container.getColor()) ? container.getColor() : get("style.global_color");
        // A missing colour gives black. Color.parseColor throws IllegalArgumentException on a
        // string it cannot read, such as "red1".
        globalColor = TextUtils.isEmpty(color) ? Color.BLACK : Color.parseColor(color);
        // Posted on each call, even when the colour did not change.
        EventBus.getDefault().post(new ColorChangedEvent());
    }

    private String get(String key) {
        return settings.get(key);
    }

    private boolean getBoolean(String key) {
        String value = settings.get(key);
        // Only "true" in any letter case, or "1", counts as true. A missing key, "yes" or "0" give
        // false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    public int getGlobalColor() {
        return globalColor;
    }

    public String getTranslationBaseUrl() {
        return get("general.translation_base_url");
    }

    public String getBannerUrl() {
        return get("general.banner_url");
    }

    public String getSponsorLogoUrl() {
        return get("general.sponsor_logo_url");
    }

    public boolean isPelveVikEnabled() {
        return getBoolean("general.pelvevik_enabled");
    }

    public boolean isClick2ConnectEnabled() {
        return getBoolean("general.click2connect_enabled");
    }

    public String getScannerPdf417ApiKey() {
        return get("badge_scan.pdf417_api_key");
    }

    public boolean getIsSSOEnabled() {
        return getBoolean("sso.enabled");
    }

    public String getSsoProtocol() {
        return get("sso.protocol");
    }

    public String getSsoIdpName() {
        return get("sso.idp_name");
    }

    public String getDefaultLocale() {
        return get("locale.default_locale");
    }

    public List<String> getSupportedLocales() {
        String locales = get("locale.supported_locales");
        // Splits on commas and trims the spaces around them, so "en, fr ,de" gives [en, fr, de].
        // The split result is a fixed-size list, while the empty case returns a growable
        // ArrayList.
        return TextUtils.isEmpty(locales) ? new ArrayList<String>() : Arrays.asList(locales.split("\\s*,\\s*"));
    }

    public String getDateFormat() {
        return get("locale.date_format");
    }

    public String getTimeFormat() {
        return get("locale.time_format");
    }

    public int getLoginVersion() {
        String version = get("login.version");
        // A missing version means 1. A non-numeric value throws NumberFormatException.
        return TextUtils.isEmpty(version) ? 1 : Integer.parseInt(version);
    }

    public boolean getSocialLoginFirst() {
        return getBoolean("login.social_login_first");
    }

    public boolean getSocialLoginSkipEnabled() {
        return getBoolean("login.social_login_skip_enabled");
    }

    public boolean getFacebookLoginEnabled() {
        return getBoolean("login.facebook_enabled");
    }

    public boolean getLinkedILoginEnabled() {
        return getBoolean("login.linkedin_enabled");
    }

    public boolean getEmailILoginEnabled() {
        return getBoolean("login.email_enabled");
    }

    public String getTranslationKeyEmailLoginTitle() {
        return get("login.translation_key_email_title");
    }

    public String getTranslationKeyEmailLoginDescription() {
        return get("login.translation_key_email_description");
    }

    public String getTranslationKeySocialLoginTitle() {
        return get("login.translation_key_social_title");
    }

    public String getTranslationKeySocialLoginDescription() {
        return get("login.translation_key_social_description");
    }

    public String getTranslationKeySocialLoginDisclaimer() {
        return get("login.translation_key_social_disclaimer");
    }

    public String getMixpanelKey() {
        return get("tracker.mixpanel_key");
    }

    public boolean isFloorPlansEnabled() {
        return getBoolean("floorplans.enabled");
    }

    public String getFloorPlansApiKey() {
        return get("floorplans.api_key");
    }

    public String getFloorPlansServerUrl() {
        return get("floorplans.server_url");
    }

    public String getFloorPlansStyleUrl() {
        return get("floorplans.style_url");
    }
}
