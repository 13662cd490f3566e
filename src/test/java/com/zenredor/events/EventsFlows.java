package com.zenredor.events;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.zenredor.MainFragmentActivity;
import com.zenredor.fragments.UserfeedFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;
import com.zenredor.util.retrofit.RetrofitApi;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Request;

/** Event jobs from the app's start; one class per flow, each in a fresh JVM (a signed-in main screen keeps working after its test). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public abstract class EventsFlows {

    @BeforeClass
    public static void backend() {
        AppHost.backend();
    }

    @After
    public void settle() {
        AppHost.settle(1000);
    }

    /** Anna's sign-in, up to her main screen with its final tabs: those of the home feed of her current event. */
    static MainFragmentActivity signInAnna() {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        until(() -> find(main, UserfeedFragment.class) != null);
        AppHost.settle(1000);
        return main;
    }

    /** Runs the looper until the condition holds (at most about 12 s), as a user waits for the server's answer. */
    static void until(BooleanSupplier done) {
        AppHost.until(12000, done);
    }

    /** The first fragment of the type, searched through the activity's fragments and their children. */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
            T child = f.isAdded() ? find(f.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    static <T extends Fragment> T find(MainFragmentActivity main, Class<T> type) {
        return find(main.getSupportFragmentManager(), type);
    }

    static Fragment top(MainFragmentActivity main) {
        return main.getFragmentOnTop();
    }

    static String texts(View view) {
        return String.join("|", AppHost.visibleTexts(view));
    }

    /** The list row (laid out by the list) whose texts contain the given text. */
    static View row(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row with " + text + " in " + texts(list));
    }

    /** The stand-in's answer ("data") to a GET made with the signed-in user's token, as the app's own client sends it. */
    static JsonElement server(String path) {
        Call.Factory client = RetrofitApi.getInstance().getRetrofit().callFactory();
        try {
            String body = client.newCall(new Request.Builder().url(RetrofitApi.API_BASEURL + path).build()).execute().body().string();
            return JsonParser.parseString(body).getAsJsonObject().get("data");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
