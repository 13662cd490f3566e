/*
 * Parses a single-user response, whose data field is a user object, into a BaseThingModel. The
 * user is parsed through the context. When its rtm string is longer than six characters, that
 * string is parsed as a JSON object. Each entry with both label and sentence becomes an Rtm,
 * flagged as a website when its key ends in _website, and the list is set on the user.
 */
package com.zenredor.util.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenredor.util.retrofit.models.BaseThingModel;
import com.zenredor.util.retrofit.models.Rtm;
import com.zenredor.util.retrofit.models.User;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;

public class ThingDeserializer implements JsonDeserializer {

    @Override
    public BaseThingModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonParser parser = new JsonParser();
        BaseThingModel model = new BaseThingModel();

        JsonObject jObject = json.getAsJsonObject();
        // A missing data key gives null, and the rtm read below then throws NullPointerException.
        JsonObject dataObj = jObject.getAsJsonObject("data");
        User user = context.deserialize(dataObj, User.class);
        // Short rtm strings such as "{}" count as empty and leave the user's rtms unset.
        if (dataObj.get("rtm") != null && dataObj.get("rtm") != JsonNull.INSTANCE && dataObj.get("rtm").getAsString().length() > 6) {
            JsonObject obj = parser.parse(dataObj.get("rtm").getAsString()).getAsJsonObject();
            ArrayList<Rtm> rtmList = new ArrayList<>();
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                if(entry.getValue() instanceof JsonObject
                        && entry.getValue().getAsJsonObject().get("label")!=null
                        && entry.getValue().getAsJsonObject().get("sentence")!=null) {
                    // Flags entries by key suffix. For example, key company_website gives true,
                    // while key title gives false.
                    boolean isWebsite = entry.getKey() != null && entry.getKey().endsWith("_website");
                    // Unlike MatchDeserializer, an array-valued sentence goes straight to
                    // getAsString. That call throws unless the array holds exactly one element.
                    Rtm rtm = new Rtm(entry.getValue().getAsJsonObject().get("label").getAsString(),
                            entry.getValue().getAsJsonObject().get("sentence").getAsString(),
                            isWebsite);
                    rtmList.add(rtm);
                }
            }
            user.setRtms(rtmList);
        }
        // Only data is filled; any other top-level fields of the response are ignored.
        model.data = user;
        return model;
    }
}
