/*
 * Telemetry event venueViewStart: the base event's JSON object with a venueId field added.
 */
package io.pellatro.mapwizesdk.telemetry;

import org.json.JSONException;
import org.json.JSONObject;

public class EventVenueViewStart extends Event {

    private final String venueId;

    public EventVenueViewStart(String venueId) {
        super("venueViewStart");
        this.venueId = venueId;
    }

    @Override
    public String toJSONString() {
        try {
            JSONObject json = toJSONObject();
            // On a JSONException the method returns null, so Telemetry.logEvent never stores this
            // event.
            json.put("venueId", venueId);
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }
}
