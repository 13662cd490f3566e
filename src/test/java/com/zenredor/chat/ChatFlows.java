package com.zenredor.chat;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenredor.MainFragmentActivity;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/** Networking jobs from the app's start; one class per job, each in a fresh JVM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public abstract class ChatFlows {
    static BackendServer backend;

    @BeforeClass
    public static void backend() {
        backend = AppHost.backend();
    }

    /** Signs another user in at the stand-in, as their own app would, and returns their token. */
    static String tokenOf(String email, String password) throws IOException {
        String key;
        try (InputStream in = ChatFlows.class.getResourceAsStream("/backend-data.json")) {
            key = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("app_key").getAsString();
        }
        JsonObject body = new JsonObject();
        body.addProperty("email", email);
        body.addProperty("reg_id", password);
        return call("Authorization", key, "POST", "container/verify", body).getAsJsonObject().get("access_token").getAsString();
    }

    /** A request of another user's app to the stand-in; returns its "data". */
    static JsonElement as(String token, String method, String path, JsonObject body) throws IOException {
        return call("X-Authorization", token, method, path, body);
    }

    private static JsonElement call(String header, String value, String method, String path, JsonObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.baseUrl() + "1/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty(header, value);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() != 200) {
            throw new IOException(method + " " + path + ": " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("data");
        }
    }

    /** Settles until the condition holds (the machine may be slow), failing after the given time. */
    static void until(String what, long millis, BooleanSupplier condition) {
        assertTrue("waited for " + what, AppHost.until(millis, condition));
    }

    static boolean shows(View view, String text) {
        return view != null && AppHost.visibleTexts(view).contains(text);
    }

    /** The row of the list that shows the text, or null. */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** A resumed fragment of the type anywhere in the activity's fragments, or null. */
    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.isResumed() && f.getView() != null) {
                return type.cast(f);
            }
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** Presses a bottom tab (again, while the main screen is still setting its pages up) until its page shows. */
    static <T extends Fragment> T tab(FragmentActivity main, int tab, Class<T> page) {
        until(page.getSimpleName(), 15000, () -> {
            main.findViewById(tab).performClick();
            AppHost.settle(500);
            return find(main, page) != null;
        });
        return find(main, page);
    }

    /** The screen the main activity shows on top once it is a fragment of the given type. */
    static <T extends Fragment> T onTop(MainFragmentActivity main, Class<T> type) {
        until(type.getSimpleName(), 10000, () -> type.isInstance(main.getFragmentOnTop()));
        return type.cast(main.getFragmentOnTop());
    }
}
