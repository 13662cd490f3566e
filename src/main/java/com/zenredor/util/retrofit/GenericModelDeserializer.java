/*
 * Builds a GenericModel in two steps. First it parses reflectively with App.gson. Then it attaches
 * a map of every top-level scalar field as a string, so callers can read fields by name that the
 * model class does not declare.
 */
package com.zenredor.util.retrofit;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.zenredor.App;
import com.zenredor.util.model.GenericModel;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GenericModelDeserializer implements JsonDeserializer {

    @Override
    public GenericModel deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonParser parser = new JsonParser();
        GenericModel model = new GenericModel();

        JsonObject jObject = json.getAsJsonObject();
        model = App.gson.fromJson(jObject,GenericModel.class);

        Map<String, String> fieldsValuesMap = new HashMap<>();
        for(String key : jObject.keySet()){
            // Nulls, arrays and nested objects are skipped, and numbers and booleans become their
            // string form. For example, {"a":1,"b":true,"c":[2],"d":null} yields {a=1, b=true}.
            if(!jObject.get(key).isJsonNull() &&
                    !jObject.get(key).isJsonArray() &&
                    !(jObject.get(key) instanceof  JsonObject)){
                fieldsValuesMap.put(key,jObject.get(key).getAsString());
            }
        }
        model.setFieldValuesMap(fieldsValuesMap);
        return model;
    }
}
