/*
 * Robolectric tests that start LauncherMainActivity with a home-screen intent and check which
 * screen it routes to, changing one input per test: server config (login version, white label),
 * the update priority offered by a FakeAppUpdateManager, or the active network in the
 * ConnectivityManager shadow. Each screen a test opens goes into `opened`, and closeScreens takes
 * those screens off the default EventBus after every test. serverConfigSwitchesTheLoginScreen also
 * calls closeScreens between its two launches. Every test that changes config, the update fake or
 * the network puts it back in a finally block, so the next test starts from the defaults.
 */
package com.zenredor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.activities.GripLoginPassActivity;
import com.zenredor.activities.NewLoginWelcomeActivity;
import com.zenredor.activities.NoConnectionActivity;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;
import com.zenredor.whitelabel.WhiteLabelMainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** The launcher's update check, settings, translations and routing against stubs/backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public class LaunchTest {
    /**
     * JUnit 4 makes a new instance for each test, so this list only holds the screens of the
     * current test.
     */
    private final List<Activity> opened = new ArrayList<>();

    /**
     * Runs once before any test in the class; the tests call AppHost.backend() again to change its
     * config.
     */
    @BeforeClass
    public static void startBackend() {
        AppHost.backend();
    }

    @After
    public void closeScreens() {
        // Finished screens stay registered on the shared EventBus: drop them before the next test.
        for (Activity a : opened) {
            // The check makes a second pass harmless: serverConfigSwitchesTheLoginScreen calls
            // closeScreens itself, and then @After runs it again over the same list.
            if (EventBus.getDefault().isRegistered(a)) {
                EventBus.getDefault().unregister(a);
            }
        }
    }

    /**
     * Opens the launcher with the ACTION_MAIN plus CATEGORY_LAUNCHER intent that the home screen
     * sends, and records it for cleanup.
     */
    private Activity launch() {
        Activity launcher = AppHost.open(LauncherMainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        opened.add(launcher);
        return launcher;
    }

    /**
     * Returns the activity AppHost reports as started after the wait, or null if none started;
     * only a non-null result is recorded for cleanup.
     */
    private Activity next(long settleMs) {
        AppHost.settle(settleMs);
        Activity started = AppHost.openStarted();
        if (started != null) {
            opened.add(started);
        }
        return started;
    }

    @Test
    public void launcherLoadsConfigAndTranslationsThenOpensTheSelectedLogin() {
        launch();
        Activity login = next(3000);
        // The message is String.valueOf(login), so a failure names the screen that opened, or
        // "null".
        assertTrue(String.valueOf(login), login instanceof GripLoginPassActivity);
        // The app translation file gives "Password" (default "SSO password"); the client file is merged over it.
        assertEquals("Password", ((EditText) login.findViewById(R.id.password)).getHint().toString());
        // The splash text must come from the loaded translations held in App.data, not from a
        // resource default.
        assertEquals("Getting your event ready...", App.data.getTranslation().splashLoadingText);
    }

    @Test
    public void serverConfigSwitchesTheLoginScreen() {
        try {
            // Login version 2 routes to NewLoginWelcomeActivity, while version 1 (restored in the
            // finally block) goes to GripLoginPassActivity.
            AppHost.backend().setConfig("login", "version", "2");
            launch();
            assertTrue(next(3000) instanceof NewLoginWelcomeActivity);
            // Unregisters the first launcher before the second launch, so two launchers are not on
            // the EventBus at once.
            closeScreens();
            AppHost.backend().setConfig("login", "version", "1");
            AppHost.backend().setConfig("general", "white_label", "1");
            launch();
            // Only the class name of the started intent is checked, so WhiteLabelMainActivity is
            // never created.
            assertEquals(WhiteLabelMainActivity.class.getName(), nextComponent(3000));
        } finally {
            // Resets both keys even if an assertion failed, so later tests see login version 1 and
            // white label off.
            AppHost.backend().setConfig("login", "version", "1");
            AppHost.backend().setConfig("general", "white_label", "0");
        }
    }

    /**
     * Pops the next started intent from the application shadow without creating its activity, and
     * returns its class name, or null when nothing started.
     */
    private static String nextComponent(long settleMs) {
        AppHost.settle(settleMs);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void updatePriorityPicksTheLauncherBranch() {
        Context app = RuntimeEnvironment.getApplication();
        try {
            // Expected outcome per priority: 1 goes on to GripLoginPassActivity; 2 and 3 stop at
            // the flexible-update confirmation dialog; 4 shows the immediate flow. For example,
            // priority 3 expects no started screen, the dialog visible and no immediate flow.
            for (int priority : new int[]{1, 2, 3, 4}) {
                // A fresh fake for each pass, so one priority's dialog or flow state does not
                // carry into the next.
                ShadowAppUpdateManagerFactory.reset();
                FakeAppUpdateManager update = ShadowAppUpdateManagerFactory.manager(app);
                update.setUpdateAvailable(2);
                update.setUpdatePriority(priority);
                launch();
                // Waits 3000 ms only when a screen should start; otherwise 500 ms is enough to see
                // that none does.
                String routed = nextComponent(priority < 2 ? 3000 : 500);
                // Labels each assertion, so a failure names the priority that broke.
                String at = "priority " + priority;
                assertEquals(at, priority < 2 ? GripLoginPassActivity.class.getName() : null, routed);
                assertEquals(at, priority >= 2 && priority < 4, update.isConfirmationDialogVisible());
                assertEquals(at, priority >= 4, update.isImmediateFlowVisible());
            }
            // A flexible update the user accepted is downloading: the next start carries on to sign-in.
            ShadowAppUpdateManagerFactory.reset();
            // Uses the same priority 3 that stops at the dialog, then moves the fake to accepted
            // and downloading before the second launch.
            FakeAppUpdateManager update = ShadowAppUpdateManagerFactory.manager(app);
            update.setUpdateAvailable(2);
            update.setUpdatePriority(3);
            launch();
            AppHost.settle(500);
            update.userAcceptsUpdate();
            update.downloadStarts();
            // No reset before this launch, so it sees the same fake with the download under way.
            launch();
            assertEquals(GripLoginPassActivity.class.getName(), nextComponent(3000));
        } finally {
            // Resets after the loop and the download case, so no pending update reaches other
            // tests.
            ShadowAppUpdateManagerFactory.reset();
        }
    }

    @Test
    public void offlineLaunchShowsNoConnectionAndRetryCarriesOn() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved for restoring afterwards; it may be null if the environment reports no network.
        NetworkInfo online = cm.getActiveNetworkInfo();
        try {
            // With no active network, the launcher should route to NoConnectionActivity instead of
            // loading.
            shadowOf(cm).setActiveNetworkInfo(null);
            Activity launcher = launch();
            Activity noConnection = next(1000);
            assertTrue(String.valueOf(noConnection), noConnection instanceof NoConnectionActivity);

            // A retry while still offline must keep the screen open.
            noConnection.findViewById(R.id.retry_button).performClick();
            assertFalse(noConnection.isFinishing());

            // Restores the saved network, or a connected Wi-Fi NetworkInfo when none was saved, so
            // the second retry sees a connection.
            shadowOf(cm).setActiveNetworkInfo(online != null ? online
                    : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            noConnection.findViewById(R.id.retry_button).performClick();
            // Once online, retry finishes the screen with RESULT_CODE_NETWORK_CALL_RETRY.
            assertTrue(noConnection.isFinishing());
            assertEquals(BaseActivityNew.RESULT_CODE_NETWORK_CALL_RETRY, shadowOf(noConnection).getResultCode());
            // Robolectric does not pass the result back by itself; receiveResult delivers it to
            // the launcher for the request made with noConnection's intent.
            shadowOf(launcher).receiveResult(noConnection.getIntent(), shadowOf(noConnection).getResultCode(), null);
            // The delivered retry result lets the launcher go on to the login screen.
            assertTrue(next(3000) instanceof GripLoginPassActivity);
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void systemBroadcastsOfALostAndRestoredConnectionShowOnTheMainScreen() {
        // Added to `opened` so that @After unregisters it from the EventBus.
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        opened.add(main);
        AppHost.settle(2500);
        // The banner texts are read from the menu fragment's view.
        View menu = main.getMenuFragment().getView();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        try {
            // The system's broadcasts alone, no request in between: the banner follows the network.
            shadowOf(cm).setActiveNetworkInfo(null);
            // Sets the active network to null and sends the system CONNECTIVITY_ACTION broadcast
            // with a disconnected Wi-Fi NetworkInfo; no app request runs in between.
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)));
            assertTrue(AppHost.until(1000, () -> AppHost.visibleTexts(menu).contains("Connection error")));

            shadowOf(cm).setActiveNetworkInfo(online);
            // The restored network info goes into the broadcast, so "Connection back" should
            // appear.
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, online));
            assertTrue(AppHost.until(1000, () -> AppHost.visibleTexts(menu).contains("Connection back")));

            // Lost again while "Connection back" fades: the offline banner shows and outlasts the old fade.
            shadowOf(cm).setActiveNetworkInfo(null);
            main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED)));
            // Waits a fixed 3000 ms, longer than the earlier fade, before checking that the error
            // banner is still shown.
            AppHost.settle(3000);
            // The message lists every visible text if the banner is missing.
            assertTrue(AppHost.visibleTexts(menu).toString(), AppHost.visibleTexts(menu).contains("Connection error"));
        } finally {
            shadowOf(cm).setActiveNetworkInfo(online);
            // The main screen goes to the background, its fragments off the EventBus, before the next test.
            InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        }
    }
}
