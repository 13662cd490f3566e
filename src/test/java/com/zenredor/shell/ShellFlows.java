package com.zenredor.shell;

import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.zenredor.MainFragmentActivity;
import com.zenredor.menu.MenuFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        long end = System.currentTimeMillis() + 5000;
        while (!AppHost.visibleTexts(view).contains(text) && System.currentTimeMillis() < end) {
            AppHost.settle(200);
        }
        assertTrue(text + " not in " + AppHost.visibleTexts(view), AppHost.visibleTexts(view).contains(text));
    }

    static MenuFragment menu(MainFragmentActivity main) {
        return main.getMenuFragment();
    }
}
