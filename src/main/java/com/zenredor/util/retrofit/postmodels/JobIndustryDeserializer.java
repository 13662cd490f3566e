/*
 * Builds a UserJobIndustry from a JSON value. A primitive is taken as its string unchanged, any
 * other value is flattened into one string, and any failure yields an entry built from an empty
 * string.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zenredor.util.retrofit.models.UserJobIndustry;

import java.lang.reflect.Type;

public class JobIndustryDeserializer implements JsonDeserializer<UserJobIndustry> {

    @Override
    public UserJobIndustry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        try {
            if (json.isJsonPrimitive()) {
                return new UserJobIndustry(json.getAsString());
            }
            // tightens separators and strips brackets and dots
            return new UserJobIndustry(json.getAsString().replace(", ", ",").replaceAll("[\\[.\\]]", ""));
        } catch (Exception e) {
            // Every exception ends here, so this method never throws and never returns null.
            return new UserJobIndustry("");
        }
    }
}
