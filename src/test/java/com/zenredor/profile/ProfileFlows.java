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
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.function.BooleanSupplier;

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
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The app did not get there in 15 s");
            }
            AppHost.settle(200);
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

    /** Runs the screen the app started for a result (another app or uCrop) and hands its result back to the app, as the system does. */
    static void answer(Activity app, int resultCode, Intent result) {
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        shadowOf(app).receiveResult(request.intent, resultCode, result);
        AppHost.settle(300);
    }

    /** Runs the app's own screen it started for a result (the crop screen) and hands the result back. */
    static void runForResult(Activity app) {
        ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
        Activity screen = Robolectric.buildActivity(classOf(request.intent), request.intent).setup().get();
        shadowOf(app).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppHost.settle(300);
    }

    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
