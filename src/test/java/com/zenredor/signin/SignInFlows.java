package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.zenredor.App;
import com.zenredor.LauncherMainActivity;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.GripLoginPassActivity;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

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

    /** Opens the app from the launcher and returns the sign-in screen it moves on to. */
    static Activity start() {
        AppHost.open(LauncherMainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return next(8000);
    }

    /** Runs the looper until the app starts another screen (at most the given time) and opens it; system dialogs are passed over. */
    static Activity next(long millis) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + millis;
        do {
            AppHost.settle(100);
            while (app.peekNextStartedActivity() != null && app.peekNextStartedActivity().getComponent() == null) {
                app.getNextStartedActivity();
            }
        } while (app.peekNextStartedActivity() == null && System.currentTimeMillis() < end);
        return AppHost.openStarted();
    }

    /** B1's sign-in from the start, up to the main screen. */
    static FragmentActivity signIn(String email, String password) {
        Activity login = expect(GripLoginPassActivity.class, start());
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.btn_login).performClick();
        return (FragmentActivity) expect(MainFragmentActivity.class, next(8000));
    }

    static void facebookAnswers(Activity screen, String token) {
        // On a device the SDK's own start-up provider has done this before any screen.
        FacebookSdk.sdkInitialize(screen.getApplicationContext());
        AccessToken.setCurrentAccessToken(new AccessToken(token, screen.getString(R.string.facebook_app_id), "fb-user",
                null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
    }

    // Facebook's answer, a signed-in access token, is handed to the SDK as its login screen would.
    // The identity provider's answer, its redirect carrying a token, is handed to the login page's web view.
    // The screen has no starter: it is opened as a badge login would, with the badge's user as App.tempUser.
    // Ben has not seen the consent notice: the swipe tab's check opens the onboarding flow (B12), whose
    // questions he answers, contact sharing he skips and whose consent he gives (B11).
    // Opened as More's tutorial row opens it.
    // The server's refusal reaches the user as the code words it: its message (v1) or the screen's error text (v2).
}
