/*
 * Two Robolectric checks: app strings resolve through the generated R class, and a Gson instance
 * with ConnectionStatusDeserializer registered builds a Connection only from the JSON's status.
 */
package com.zenredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.postmodels.ConnectionStatusDeserializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesAndParsingTest {

    @Test
    public void appResourcesLoadThroughTheGeneratedR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Zenredor", context.getString(R.string.app_name));
    }

    @Test
    public void connectionIsReadFromItsStatusAlone() {
        // The adapter is registered only for Connection, so this check goes through
        // ConnectionStatusDeserializer.
        Gson gson = new GsonBuilder().registerTypeAdapter(Connection.class, new ConnectionStatusDeserializer()).create();
        // The "id" field is present but ignored; the status "has_match_yes" must map to
        // INTERESTED.
        Connection connection = gson.fromJson("{\"status\":\"has_match_yes\",\"id\":7}", Connection.class);
        assertEquals(Connection.STATUS.INTERESTED, connection.getStatus());
        // A JSON array where an object is expected must fail with JsonParseException.
        assertThrows(JsonParseException.class, () -> gson.fromJson("[]", Connection.class));
    }
}
