package com.zenredor.start;

import android.app.Activity;
import android.content.Intent;

import com.zenredor.LauncherMainActivity;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: opens the app from LauncherMainActivity under Robolectric (its host here) as a user opens it, against the
 * stand-in servers on localhost, prints each screen that opens with its visible text and saves its screenshot under
 * target/screens. Not a test: it asserts nothing. Run: see README ("Start the app").
 */
public class AppStart {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Run.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowAppUpdateManagerFactory.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Run {
        @BeforeClass
        public static void startServers() {
            System.out.println("Stand-in backend at " + AppHost.backend().baseUrl());
        }

        @Test
        public void open() throws Exception {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity screen = AppHost.open(LauncherMainActivity.class, launcher);
            int shown = 0;
            while (screen != null && shown < 8) {
                AppHost.settle(Long.getLong("start.settle", 4000));
                shown++;
                File png = AppHost.screenshot(screen, new File("target/screens/" + shown + "-" + screen.getClass().getSimpleName() + ".png"));
                System.out.println("Screen " + shown + ": " + screen.getClass().getName() + " " + AppHost.visibleTexts(screen.getWindow().getDecorView()));
                System.out.println("  screenshot: " + png.getPath());
                screen = AppHost.openStarted();
            }
        }
    }
}
