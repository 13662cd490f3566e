/*
 * Parses a list response whose data array holds user objects into a BaseThingCardModel. Each user
 * is parsed through the context. If the user has an rtm field, that field is read as a string
 * containing a JSON object. Each entry with both label and sentence becomes an Rtm, and the list
 * is set on the user. Only data is filled on the model; other top-level fields are ignored.
 */
package com.zenredor.util.retrofit;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenredor.util.retrofit.models.BaseThingCardModel;
import com.zenredor.util.retrofit.models.Rtm;
import com.zenredor.util.retrofit.models.User;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MatchDeserializer implements JsonDeserializer {

    @Override
    public BaseThingCardModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonParser parser = new JsonParser();
        BaseThingCardModel model = new BaseThingCardModel();

        JsonObject jObject = json.getAsJsonObject();
        List<User> users = new ArrayList<>();
        // A missing data key gives null, and the loop then throws NullPointerException. An empty
        // array yields an empty data list.
        JsonArray array = jObject.getAsJsonArray("data");
        for (JsonElement element : array) {
            JsonObject userObj = element.getAsJsonObject();
            User  user = context.deserialize(userObj, User.class);
            // rtm holds serialized JSON text. Strings of six or fewer characters, such as "{}" or
            // "[]", count as empty and leave the user's rtms unset.
            if (userObj.get("rtm") != null && userObj.get("rtm") != JsonNull.INSTANCE && userObj.get("rtm").getAsString().length() > 6) {
                // The string must parse to a JSON object; an array string throws here.
                JsonObject obj = parser.parse(userObj.get("rtm").getAsString()).getAsJsonObject();
                ArrayList<Rtm> rtmList = new ArrayList<>();
                for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                    // Entries whose value is not an object, or that lack label or sentence, are
                    // dropped without error.
                    if(entry.getValue() instanceof JsonObject
                            && entry.getValue().getAsJsonObject().get("label")!=null
                            && entry.getValue().getAsJsonObject().get("sentence")!=null) {
                        String label = entry.getValue().getAsJsonObject().get("label").getAsString();
                        String sentence = "";
                        // An array-valued sentence is replaced by an empty string rather than
                        // joined. For example, {"label":"x","sentence":["a"]} gives Rtm("x", "").
                        if(!entry.getValue().getAsJsonObject().get("sentence").isJsonArray()) {
                            sentence = entry.getValue().getAsJsonObject().get("sentence").getAsString();
                        }
                        Rtm rtm = new Rtm(label,sentence);
                        rtmList.add(rtm);
                    }
                }
                user.setRtms(rtmList);
            }
            users.add(user);
        }

        // A fresh list is assigned, so the model only ever holds the users parsed in this call.
        model.data = new ArrayList<>();
        model.data.addAll(users);
        return model;
    }
}
