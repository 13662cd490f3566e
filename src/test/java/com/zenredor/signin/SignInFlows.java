package com.zenredor.signin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.zenredor.R;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;

/** Sign-in jobs from the app's start; one class per job, each in a fresh JVM (a signed-in main screen keeps working after its test). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public abstract class SignInFlows {
    static BackendServer backend;

    @BeforeClass
    public static void backend() {
        backend = AppHost.backend();
    }

    /** Lets the screens' last requests answer within their own test, then serves the default config again. */
    @After
    public void settleAndDefaultConfig() {
        backend.setConfig("login", "version", "1");
        backend.setConfig("general", "white_label", "0");
        backend.setConfig("login", "social_login_first", "0");
        backend.setConfig("sso", "enabled", "0");
        backend.setConfig("sso", "protocol", "");
        backend.setConfig("sso", "idp_name", "");
        AppHost.settle(1500);
    }

    static Activity expect(Class<?> type, Activity screen) {
        assertEquals(type, screen == null ? null : screen.getClass());
        return screen;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    static Activity start() {
        return AppHost.start();
    }

    static Activity next(long millis) {
        return AppHost.next(millis);
    }

    static FragmentActivity signIn(String email, String password) {
        return AppHost.signIn(email, password);
    }

    static void facebookAnswers(Activity screen, String token) {
        // On a device the SDK's own start-up provider has done this before any screen.
        FacebookSdk.sdkInitialize(screen.getApplicationContext());
        AccessToken.setCurrentAccessToken(new AccessToken(token, screen.getString(R.string.facebook_app_id), "fb-user",
                null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
    }
}
