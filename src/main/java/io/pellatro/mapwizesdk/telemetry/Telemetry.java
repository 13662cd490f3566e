/*
 * Keeps logged events as a JSON array of JSON strings under the events key of a private
 * preferences file, and posts them all in one request. start creates the process-wide instance;
 * getInstance returns null until start has run. logEvent stamps each event with the application
 * name and a stored UUID before appending it, and pushEvents posts a snapshot whose entries
 * removeFirst drops once the post succeeds. Every instance method that reads or writes the stored
 * events holds the instance lock, and the pushing flag stops a second push while one is in flight.
 */
package io.pellatro.mapwizesdk.telemetry;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import io.pellatro.mapwizesdk.api.ApiCallback;
import io.pellatro.mapwizesdk.core.PellatroConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Collects usage events (kept in the shared preferences until posted) and posts them to the
 * server's telemetry endpoint. Nothing is collected when telemetry is disabled.
 */
public class Telemetry {

    private static final String PREFERENCES = "pellatro_telemetry";
    private static Telemetry instance;

    private final PellatroConfiguration configuration;
    private final String applicationName;
    private final SharedPreferences preferences;
    private final String uuid;
    /**
     * True from the post until its callback runs; while it is true pushEvents returns at once.
     */
    private boolean pushing;

    private Telemetry(PellatroConfiguration configuration, String applicationName) {
        this.configuration = configuration;
        this.applicationName = applicationName;
        this.preferences = configuration.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // The UUID is created once and kept in the preferences, so later runs reuse it until the
        // preferences are cleared.
        String storedUuid = preferences.getString("uuid", null);
        if (storedUuid == null) {
            storedUuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", storedUuid).apply();
        }
        this.uuid = storedUuid;
    }

    public static synchronized void start(PellatroConfiguration configuration, String applicationName) {
        // Compared by reference: a different configuration object replaces the instance, but a new
        // applicationName with the same configuration keeps the old instance.
        if (instance == null || instance.configuration != configuration) {
            instance = new Telemetry(configuration, applicationName);
        }
    }

    public static Telemetry getInstance() {
        return instance;
    }

    public synchronized void logEvent(Event event) {
        if (!configuration.isTelemetryEnabled()) {
            return;
        }
        event.setApplicationName(applicationName);
        event.setUuid(uuid);
        String json = event.toJSONString();
        // A null text means the event could not be serialized; it is dropped.
        if (json == null) {
            return;
        }
        // The whole array is read, extended and written back; the method lock keeps two logEvent
        // calls from overwriting each other's entry.
        JSONArray events = storedEvents();
        events.put(json);
        preferences.edit().putString("events", events.toString()).apply();
    }

    /**
     * Posts the stored events; they are dropped once the server took them.
     */
    public synchronized void pushEvents() {
        JSONArray events = storedEvents();
        // The stored array is read first, so an empty store or a push already running returns
        // without a request.
        if (pushing || !configuration.isTelemetryEnabled() || events.length() == 0) {
            return;
        }
        // The count is taken now so that events logged during the request survive. Example: 5 are
        // posted and 2 more logged meanwhile; removeFirst(5) keeps those 2.
        final int count = events.length();
        List<TelemetryEvent> eventList = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            eventList.add(new TelemetryEvent(events.optString(i)));
        }
        String body;
        try {
            body = TelemetryApi.eventsToJSONString(eventList);
        } catch (JSONException e) {
            // One unreadable entry fails the whole body, so every stored event is removed;
            // otherwise each later push would fail on the same entry.
            Log.e("Telemetry", "Dropping unreadable events: " + e.getMessage());
            preferences.edit().remove("events").apply();
            return;
        }
        pushing = true;
        TelemetryApi.postEvents(configuration, body, false, new ApiCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean posted) {
                // The posted entries leave the store only here; on failure they stay in place for
                // the next push.
                removeFirst(count);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e("Telemetry", "Events kept for a later push: " + t.getMessage());
                // The flag is cleared under the same lock pushEvents takes, so a later pushEvents
                // retries the same events.
                synchronized (Telemetry.this) { pushing = false; }
            }
        });
    }

    /**
     * Keeps the entries from index count onward; a count past the end leaves an empty array. Also
     * ends the push by clearing the flag.
     */
    private synchronized void removeFirst(int count) {
        JSONArray events = storedEvents();
        JSONArray left = new JSONArray();
        for (int i = count; i < events.length(); i++) {
            left.put(events.optString(i));
        }
        preferences.edit().putString("events", left.toString()).apply();
        pushing = false;
    }

    /**
     * Stored text that does not parse gives an empty array, and the next logEvent then writes over
     * it.
     */
    private JSONArray storedEvents() {
        try {
            return new JSONArray(preferences.getString("events", "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }
}
