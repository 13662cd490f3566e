package io.pellatro.mapwizesdk.api;

import org.json.JSONObject;

/**
 * What the server read from a shared map link.
 */
public class ParsedUrlObject {

    private JSONObject json;

    ParsedUrlObject(JSONObject json) {
        this.json = json;
    }
}
