/*
 * Turns a JSON object into a Connection by reading only its "status" member as a string and
 * passing it to the Connection constructor. All other members of the object are ignored.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.zenredor.util.retrofit.models.Connection;

import java.lang.reflect.Type;

public class ConnectionStatusDeserializer implements JsonDeserializer<Connection> {

    @Override
    public Connection deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        // The input must be a JSON object holding a primitive "status" member. Otherwise
        // getAsJsonObject throws, or the cast inside getAsJsonPrimitive does.
        JsonPrimitive jsonElement = jsonObject.getAsJsonPrimitive("status");
        return new Connection(jsonElement.getAsString());
    }
}
