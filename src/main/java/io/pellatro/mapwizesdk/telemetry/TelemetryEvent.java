package io.pellatro.mapwizesdk.telemetry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A logged event as kept until it is posted: its JSON text.
 */
class TelemetryEvent {

    private final String json;

    TelemetryEvent(String json) {
        this.json = json;
    }

    JSONObject toJSON() throws JSONException {
        return new JSONObject(json);
    }
}
