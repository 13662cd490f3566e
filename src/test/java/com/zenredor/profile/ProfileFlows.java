package com.zenredor.profile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.UserLogged;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Profile and account jobs from the app's start; one class per job (a signed-in main screen keeps working after its test). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowAppUpdateManagerFactory.class, ShadowMediaImages.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ProfileFlows {

    @BeforeClass
    public static void backend() {
        AppHost.backend();
    }

    /** Runs the looper until the condition holds (the screen shows an answer); fails after 15 s. */
    static void until(BooleanSupplier condition) {
        if (!AppHost.until(15000, condition)) {
            throw new AssertionError("The app did not get there in 15 s");
        }
    }

    static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static Fragment top(MainFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.activity_fragment_main_fragment_holder_fl);
    }

    /** The user's record as the server now holds it. */
    static UserLogged serverMe() throws IOException {
        return RetrofitApi.getInstance().getApiInterface().getMeCall().execute().body().data;
    }

    /** The screen the app started for a result that the test answers (permission requests and other screens are passed over). */
    static Intent request(Activity app, Predicate<Intent> wanted) {
        Intent request;
        do {
            request = shadowOf(app).getNextStartedActivityForResult().intent;
        } while (!wanted.test(request));
        return request;
    }

    /** Hands another app's result for the request back to the app, as the system does. */
    static void answer(Activity app, Intent request, int resultCode, Intent result) {
        shadowOf(app).receiveResult(request, resultCode, result);
        AppHost.settle(300);
    }

    /** Runs the app's own screen that it started for a result (the crop screen) and hands its result back. */
    static void runForResult(Activity app, Class<? extends Activity> type) {
        Intent request = request(app, i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
        Activity screen = Robolectric.buildActivity(type, request).setup().get();
        answer(app, request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }
}
