package com.zenredor.util.webservice;

import com.zenredor.util.model.Translation;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Reads the flat translation JSON: one text per key (see {@link Translation#put}).
 */
public class Parser {

    public static Translation parseTranslation(JSONObject json) {
        return mergeTranslation(json, new Translation());
    }

    /**
     * The texts in the JSON replace those of the given translation, which is returned.
     */
    public static Translation mergeTranslation(JSONObject json, Translation translation) {
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = json.optString(key, null);
            if (value != null) {
                translation.put(key, value);
            }
        }
        return translation;
    }
}
