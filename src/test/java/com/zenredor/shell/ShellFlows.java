package com.zenredor.shell;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.zenredor.MainFragmentActivity;
import com.zenredor.menu.MenuFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;

/** Main-screen and app-wide jobs from the app's start; one class per job (a signed-in main screen keeps working after its test). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public abstract class ShellFlows {
    static BackendServer backend;

    @BeforeClass
    public static void backend() {
        backend = AppHost.backend();
    }

    @After
    public void settle() {
        AppHost.settle(1000);
    }

    static MainFragmentActivity signIn(String email, String password) {
        MainFragmentActivity main = AppHost.signIn(email, password);
        AppHost.settle(2500);
        return main;
    }

    static Fragment top(MainFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(main.getFragmentResource());
    }

    /** Waits up to 5 s for the view to show the text (answers come from the backend thread). */
    static void assertShows(View view, String text) {
        AppHost.until(5000, () -> AppHost.visibleTexts(view).contains(text));
        assertTrue(text + " not in " + AppHost.visibleTexts(view), AppHost.visibleTexts(view).contains(text));
    }

    /** The system ends a screen that finished itself (a Robolectric activity otherwise lives on). */
    static void destroyFinished(Activity activity) {
        assertTrue(activity.isFinishing());
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(activity);
        system.callActivityOnStop(activity);
        system.callActivityOnDestroy(activity);
    }

    /** Opens the screen of the given type that the app started, passing over the others (left-over screens that live on). */
    static <T extends Activity> T opened(Class<T> type) {
        long end = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < end) {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                AppHost.settle(100);
            } else if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return AppHost.open(type, next);
            }
        }
        throw new AssertionError(type + " not started");
    }

    static MenuFragment menu(MainFragmentActivity main) {
        return main.getMenuFragment();
    }
}
