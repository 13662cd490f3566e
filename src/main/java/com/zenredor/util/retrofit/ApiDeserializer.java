/*
 * Turns a JSON object into the requested type with a separate lenient Gson that has its own
 * adapters for UserJobIndustry and GenericModel. RetrofitApi registers it for the BaseModel and
 * BaseArrayModel envelopes.
 */
package com.zenredor.util.retrofit;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.zenredor.util.model.GenericModel;
import com.zenredor.util.retrofit.models.UserJobIndustry;
import com.zenredor.util.retrofit.postmodels.JobIndustryDeserializer;

import java.lang.reflect.Type;

public class ApiDeserializer<T> implements JsonDeserializer<T> {

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)


            throws JsonParseException {

        // The Gson is built on each call instead of using the context. Because this inner Gson has
        // no adapter for BaseModel or BaseArrayModel, it parses them reflectively and never calls
        // back into this class.
        Gson gson = new GsonBuilder()
                .setLenient()
                .registerTypeAdapter(UserJobIndustry.class, new JobIndustryDeserializer())
                .registerTypeAdapter(GenericModel.class, new GenericModelDeserializer())
                .create();
        // getAsJsonObject throws if the element is an array, a primitive or null.
        return gson.fromJson(json.getAsJsonObject(), typeOfT);
    }


}
