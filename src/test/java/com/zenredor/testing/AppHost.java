package com.zenredor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenredor.LauncherMainActivity;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.hostedbuyer.HostedBuyerInfoLoaded;
import com.zenredor.eventbus.userfeed.ApplicationPermissions;
import com.zenredor.eventbus.userfeed.FeedLoadedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;

/** The host side of runs and tests: the stand-in servers on localhost, the main looper, screens and their screenshots. */
public final class AppHost {
    private static BackendServer backend;

    private AppHost() {
    }

    /** Starts the stand-in backend once and points the app's server settings at it: call it from @BeforeClass, before the App is created. */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            // As on a device, Retrofit then hands its answers to the main looper (it looks for Dalvik).
            System.setProperty("java.vm.name", "Dalvik");
            backend = BackendServer.start(0);
            System.setProperty("zenredor.api.baseurl", backend.baseUrl() + "1/");
            System.setProperty("zenredor.api.nonversioned", backend.baseUrl());
            System.setProperty("zenredor.translation.baseurl", backend.baseUrl());
        }
        return backend;
    }

    /**
     * Runs the main looper for about the given real time while background threads answer: the looper's clock moves
     * with real time, and frames come only as it moves (an endless animation would otherwise never let it idle).
     */
    public static void settle(long millis) {
        ShadowChoreographer.setPaused(true);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        ShadowChoreographer.setPaused(false);
    }

    /** Creates, starts and resumes the activity; its frames wait for settle() (a screen may animate without end). */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ShadowChoreographer.setPaused(true);
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowChoreographer.setPaused(false);
        return activity;
    }

    /** Opens the activity that the app started last, as the system would, or returns null when there is none. */
    public static Activity openStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return open(type, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens the app from the launcher and returns the screen it moves on to (the sign-in screen). */
    public static Activity start() {
        open(LauncherMainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return next(8000);
    }

    /** Runs the looper until the app starts another screen (at most the given time) and opens it; system dialogs are passed over. */
    public static Activity next(long millis) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + millis;
        do {
            settle(100);
            while (app.peekNextStartedActivity() != null && app.peekNextStartedActivity().getComponent() == null) {
                app.getNextStartedActivity();
            }
        } while (app.peekNextStartedActivity() == null && System.currentTimeMillis() < end);
        return openStarted();
    }

    /** The main screen's start-up answers: the chat flag, then the feed and hosted buyer state that it asks for. */
    public static class StartUpAnswers {
        boolean chatFlag, feed, hostedBuyer;

        @Subscribe
        public void on(ApplicationPermissions answer) {
            chatFlag = true;
        }

        @Subscribe
        public void on(FeedLoadedEvent answer) {
            feed |= chatFlag;
        }

        @Subscribe
        public void on(HostedBuyerInfoLoaded answer) {
            hostedBuyer |= chatFlag;
        }
    }

    /**
     * The legacy sign-in from the start with email and password, up to the main screen. It returns once the main screen's
     * start-up answers are in: they may set a new pager, which goes home and would undo a tap made before.
     */
    public static MainFragmentActivity signIn(String email, String password) {
        Activity login = start();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        StartUpAnswers answers = new StartUpAnswers();
        EventBus.getDefault().register(answers);
        login.findViewById(R.id.btn_login).performClick();
        Activity main = next(8000);
        if (!(main instanceof MainFragmentActivity)) {
            throw new AssertionError("Signed in to " + main + " instead of the main screen");
        }
        until(15000, () -> answers.feed && answers.hostedBuyer);
        EventBus.getDefault().unregister(answers);
        return (MainFragmentActivity) main;
    }

    /** Moves the clock until the condition holds (a view or an answer not there yet counts as not yet) or the time is up; says whether it held. */
    public static boolean until(long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        do {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException | AssertionError notYet) {
                // not there yet
            }
            settle(200);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Taps More until its page shows this view: the event's colours or chat flag, arriving late, take the pager home. */
    public static View moreRow(Activity main, int id) {
        until(15000, () -> main.findViewById(id) != null && main.findViewById(id).isShown()
                || !main.findViewById(R.id.toolbar_more_fl).performClick());
        return main.findViewById(id);
    }

    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG (needs Robolectric's native graphics). */
    public static File screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView().getRootView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
