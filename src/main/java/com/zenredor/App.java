/*
 * Application object for the whole app. At start it loads the fonts and settings, builds the
 * translation URLs, restores the saved Data from a JSON file and registers the push-open handler.
 * The static fields (data, the fonts, gson) are shared by every screen, and data and the fonts
 * stay null until onCreate has run. Data is read once in loadData and written back by
 * saveDataAsync, which builds the JSON on the caller's thread and writes it on one background
 * thread. The signed-in user lives inside data. tempUser, firstCommunityToOpen and the pending
 * push action are kept in memory only, and logout clears them.
 */
package com.zenredor;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.microblink.MicroblinkSDK;
import com.onesignal.OneSignal;
import com.zenredor.click2connect.Click2ConnectDelegate;
import com.zenredor.menu.meetings.MeetingUtil;
import com.zenredor.util.Properties;
import com.zenredor.util.model.Data;
import com.zenredor.util.push.PushPayloadActionData;
import com.zenredor.util.retrofit.models.UserLogged;

import io.branch.referral.Branch;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: holds the saved session data, the signed-in user, the fonts and the settings
 * derived URLs.
 */
public class App extends Application {

    /**
     * Crop applied by GlideUtils: NONE leaves the image as loaded, CIRCLE crops it to a circle,
     * and the two corner types round it by 6 dp and 12 dp.
     */
    public enum IMAGE_TRANSFORM_TYPE {NONE, CIRCLE, ROUND_CORNERS, ROUND_CORNERS_BIG}

    /**
     * Chat refresh period in milliseconds: 10000 ms is ten seconds.
     */
    public static final long UPDATE_CHAT_EVERY_MS = 10000;
    public static final int PROFILE_SECTION_COLLAPSED_HEIGHT = 300;
    public static final float CARD_CAMERA_DISTANCE = 8000;
    /**
     * Shared Gson used for the data file and for push payloads. Dates are written as epoch
     * milliseconds, so new Date(1500) becomes the number 1500 and reads back as the same instant.
     * Complex map key serialization writes maps whose keys are not strings as arrays of key-value
     * pairs, instead of calling toString on each key.
     */
    public static final Gson gson = new GsonBuilder()
            .enableComplexMapKeySerialization()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(date.getTime()))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> new Date(json.getAsLong()))
            .create();
    /**
     * File name inside getFilesDir(); loadData and saveDataAsync both use it.
     */
    private static final String DATA_FILE = "app_data.json";
    /**
     * There is only one worker thread, so queued saves run one at a time in the order they were
     * submitted, and the last snapshot submitted is the last one written.
     */
    private static final ExecutorService SAVE_EXECUTOR = Executors.newSingleThreadExecutor();

    public static int FLING_VIEW_HEIGHT;
    public static int FLING_VIEW_WIDTH;
    /**
     * Whole saved session. It is null until loadData runs in onCreate, and every static getter
     * below reads it.
     */
    public static Data data;
    public static Typeface latoBold;
    public static Typeface latoRegular;
    public static Typeface latoitalic;
    public static Typeface latoLight;

    /**
     * Set at the start of onCreate, so code run from later steps can already call getInstance.
     */
    private static App instance;

    public String WEBSERVICE_TRANSLATION_URL;
    public String WEBSERVICE_CLIENT_APP_TRANSLATION_URL;
    /**
     * -1 is both the starting value and the value logout restores.
     */
    public int firstCommunityToOpen = -1;
    public UserLogged tempUser;
    public MeetingUtil meetingUtil;

    /**
     * In-memory flag only; it is not saved with data.
     */
    private boolean offline;
    /**
     * Set by the OneSignal open handler and cleared when read, so a push that was opened once is
     * acted on once.
     */
    private PushPayloadActionData pushPayloadActionData;
    /**
     * Created lazily by setupClick2ConnectIfNeeded and shut down in logout.
     */
    private Click2ConnectDelegate click2ConnectDelegate;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored first, so anything below that calls getInstance already gets this object.
        instance = this;
        // Fonts are read from the assets folder once and shared through the static fields that
        // screens pass to FontContainer.
        latoBold = Typeface.createFromAsset(getAssets(), "fonts/Lato-Bold.ttf");
        latoRegular = Typeface.createFromAsset(getAssets(), "fonts/Lato-Regular.ttf");
        latoitalic = Typeface.createFromAsset(getAssets(), "fonts/Lato-Italic.ttf");
        latoLight = Typeface.createFromAsset(getAssets(), "fonts/Lato-Light.ttf");

        // Settings are read first because the translation base URL below comes from them.
        Properties.getInstance().readSettingsfromXML(this);
        // A JVM system property with this name overrides the configured base. The base and the
        // path are joined with no separator, so a base without a trailing slash runs straight into
        // "translations". The <locale> text is left as it is here.
        String base = System.getProperty("zenredor.translation.baseurl", Properties.getInstance().getTranslationBaseUrl());
        WEBSERVICE_TRANSLATION_URL = base + "translations/<locale>.json";
        WEBSERVICE_CLIENT_APP_TRANSLATION_URL = base + "translations/client/<locale>.json";

        // After this call App.data is never null, whether it was restored or newly created.
        loadData();
        Branch.getAutoInstance(this);
        meetingUtil = MeetingUtil.getInstance();
        // The open handler parses the notification's additional data JSON into
        // PushPayloadActionData and keeps only the latest payload; an earlier one that was not yet
        // read is replaced.
        OneSignal.setNotificationOpenedHandler(result -> pushPayloadActionData =
                gson.fromJson(result.getNotification().getAdditionalData().toString(), PushPayloadActionData.class));
    }

    /**
     * Restores the data saved by saveDataAsync; a missing or unreadable file starts a new session.
     */
    private void loadData() {
        Data loaded = null;
        File file = new File(getFilesDir(), DATA_FILE);
        // On first launch there is no file: loaded stays null and a new Data is used.
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                // Gson returns null for an empty file, which also falls through to a new Data.
                loaded = gson.fromJson(reader, Data.class);
            } catch (Exception e) {
                // A read or parse error is only printed. The broken file stays until the next save
                // overwrites it.
                e.printStackTrace();
            }
        }
        data = loaded != null ? loaded : new Data();
        // init runs for restored data and new data alike.
        data.init();
    }

    /**
     * Writes a snapshot of the data on a background thread; later calls overwrite earlier ones.
     */
    public void saveDataAsync() {
        // The JSON is built on the caller's thread, so changes made to data after this call are
        // not in this write; only the finished string is handed to the worker.
        final String json = gson.toJson(data);
        SAVE_EXECUTOR.execute(() -> {
            synchronized (App.class) {
                // FileWriter truncates the file, so each write replaces the whole content with
                // this snapshot. A failure is only printed, and the next save writes again.
                try (Writer writer = new FileWriter(new File(getFilesDir(), DATA_FILE))) {
                    writer.write(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public SharedPreferences getSharedPrefs() {
        // Private preferences file that holds ACCESS_TOKEN; NewLoginWelcomeActivity checks for
        // that key to sign in again.
        return getSharedPreferences("my_shared_pref", Context.MODE_PRIVATE);
    }

    /**
     * The signed-in user.
     */
    public UserLogged getSignedInUser() {
        return data.getUser();
    }

    /**
     * Stores the user in data and queues a save, so the user survives a restart.
     */
    public void setUser(UserLogged user) {
        data.setUser(user);
        saveDataAsync();
    }

    /**
     * True once setUser has stored a non-null user, including a user restored from the data file.
     */
    public boolean hasUser() {
        return data.getUser() != null;
    }

    public UserLogged getTempUser() {
        return tempUser;
    }

    public void clearToken() {
        // commit writes synchronously, so the token is removed from disk before this returns; its
        // boolean result is ignored.
        getSharedPrefs().edit().remove("ACCESS_TOKEN").commit();
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /**
     * The action of the last opened push; it is handed out once.
     */
    public PushPayloadActionData getPushPayloadActionData() {
        // Read, then cleared: a second call returns null until another push is opened.
        PushPayloadActionData actionData = pushPayloadActionData;
        pushPayloadActionData = null;
        return actionData;
    }

    public Location getCurrentLocation() {
        // Returns null without fine location permission. With permission, the last GPS fix is
        // preferred and the network fix is the fallback; both can be absent, so null is possible
        // here too.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public void initPDF417ifNeeded() {
        String key = Properties.getInstance().getScannerPdf417ApiKey();
        // TextUtils.isEmpty is true for both null and "", so a missing key leaves the license
        // unset here.
        if (!TextUtils.isEmpty(key)) {
            MicroblinkSDK.setLicenseKey(key, this);
        }
    }

    public void setPellatroConfiguration() {
        Properties properties = Properties.getInstance();
        // Server and style URLs are applied only when they are set; empty values leave the
        // builder's own defaults.
        PellatroConfiguration.Builder builder = new PellatroConfiguration.Builder(this, properties.getFloorPlansApiKey());
        if (!TextUtils.isEmpty(properties.getFloorPlansServerUrl())) {
            builder.serverUrl(properties.getFloorPlansServerUrl());
        }
        if (!TextUtils.isEmpty(properties.getFloorPlansStyleUrl())) {
            builder.styleUrl(properties.getFloorPlansStyleUrl());
        }
        builder.build();
    }

    public void setupFloorPlans() {
        // The floor plan SDK is configured only when the settings enable it.
        if (Properties.getInstance().isFloorPlansEnabled()) {
            setPellatroConfiguration();
        }
    }

    public void setupClick2ConnectIfNeeded() {
        // The null check keeps at most one delegate alive; later calls reuse it until logout
        // clears it.
        if (click2ConnectDelegate == null && Properties.getInstance().isClick2ConnectEnabled()) {
            click2ConnectDelegate = new Click2ConnectDelegate();
        }
    }

    /**
     * Releases what belongs to the signed-out user; the caller has already reset the data.
     */
    public void logout() {
        if (click2ConnectDelegate != null) {
            // The delegate is shut down before it is dropped. Dropping it lets
            // setupClick2ConnectIfNeeded create a new one for the next user.
            click2ConnectDelegate.shutdown();
            click2ConnectDelegate = null;
        }
        // These fields are not part of data, so they are reset here by hand.
        tempUser = null;
        firstCommunityToOpen = -1;
        pushPayloadActionData = null;
    }

    public static int getCurrentUserId() {
        // Requires a signed-in user: data.getUser() must not be null.
        return data.getUser().getId();
    }

    public static String getCurrentUserIdString() {
        return String.valueOf(getCurrentUserId());
    }

    public static int getCurrentContainerId() {
        // Reads the container id stored on the user, not the one on data's container.
        return data.getUser().getCurrentContainerId();
    }

    public static String getCurrentContainerName() {
        // Reads the name from data's container, which must be set.
        return data.getContainer().getName();
    }

    /**
     * Virtual and hybrid events show meeting times in the device's zone.
     */
    public static boolean shouldShowMeetingTimeInLocalTimezone() {
        // A null container gives false. The format match ignores case, so "Virtual" or "HYBRID"
        // also count; any other format, including null, gives false.
        return data.getContainer() != null
                && ("virtual".equalsIgnoreCase(data.getContainer().getEventFormat())
                || "hybrid".equalsIgnoreCase(data.getContainer().getEventFormat()));
    }

    public static boolean isSameTimezoneAsLocal(String timezone) {
        // Compares offsets at this moment only: a zone at UTC+1 matches a local UTC+1 zone now,
        // even if their daylight rules differ later. An unknown id makes TimeZone return GMT,
        // which matches only when the local offset is zero right now.
        long now = System.currentTimeMillis();
        return TimeZone.getTimeZone(timezone).getOffset(now) == TimeZone.getDefault().getOffset(now);
    }
}
