/*
 * Telemetry event named mapStart carrying only the base event fields; a JSONException yields null,
 * which Telemetry.logEvent skips.
 */
package io.pellatro.mapwizesdk.telemetry;

import org.json.JSONException;

public class EventMapStart extends Event {

    public EventMapStart() {
        super("mapStart");
    }

    @Override
    public String toJSONString() {
        try {
            return toJSONObject().toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
