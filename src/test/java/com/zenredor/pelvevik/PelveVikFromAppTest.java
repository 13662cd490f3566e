/*
 * Builds the main activity with PelveVik enabled in Properties and a signed-in user, then sets a
 * container, which leads MenuFragment to call PelveVik.start. Exceptions from MenuFragment's
 * subscribers are collected from EventBus, and the test expects exactly one LinkageError raised
 * within PelveVik.start, with no instance left. The flag is set back to "0" after each test.
 */
package com.zenredor.pelvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.menu.MenuFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.models.ConfigCallResultApplication;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.UserLogged;

import net.pelvevik.android.core.PelveVik;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// A container change in the main screen starts PelveVik from MenuFragment.initPelveVik.
@RunWith(RobolectricTestRunner.class)
public class PelveVikFromAppTest {
    /**
     * Filled only while the test is registered, which covers just the container change.
     */
    private final List<SubscriberExceptionEvent> failures = new ArrayList<>();

    @Subscribe
    public void onSubscriberException(SubscriberExceptionEvent event) {
        // Only errors from MenuFragment count; failures from any other subscriber are ignored.
        if (event.causingSubscriber instanceof MenuFragment) {
            failures.add(event);
        }
    }

    @BeforeClass
    public static void backend() {
        AppHost.backend();
    }

    @After
    public void disable() {
        setPelveVikEnabled("0");
    }

    private static void setPelveVikEnabled(String value) {
        // Merges a config holding only general.pelvevik_enabled into the global Properties, with
        // "1" for this test and "0" afterwards.
        Properties.getInstance().mergeProperties(Properties.createProperties(App.gson.fromJson(
                "{\"general\":{\"pelvevik_enabled\":\"" + value + "\"}}", ConfigCallResultApplication.class)));
    }

    // PelveVik.start ends where the SDK's API client cannot initialise (its JSON media type is a hidden,
    // blank string); EventBus reports the error thrown in MenuFragment and no instance is left.
    @Test
    public void containerChangeStartsPelveVikUntilTheSdkFails() {
        // Permission, flag and user are all in place before the activity is built and the
        // container changes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        setPelveVikEnabled("1");
        App.data.setUser(App.gson.fromJson("{\"id\":7,\"current_container_id\":1}", UserLogged.class));
        // Created and started only: resumed, its swipe tab needs a spinner asset the build lacks.
        Robolectric.buildActivity(MainFragmentActivity.class, new Intent()).create().start();
        // Registering only after create and start keeps anything raised there out of failures.
        EventBus.getDefault().register(this);

        // The asserts follow right after unregistering, with no wait, so the start and its error
        // happen within this call.
        App.data.setContainer(App.gson.fromJson("{\"id\":1,\"name\":\"Expo\"}", Container.class));
        EventBus.getDefault().unregister(this);

        assertNull(PelveVik.getInstance());
        assertEquals(1, failures.size());
        assertTrue(failures.get(0).throwable instanceof LinkageError);
        // The stack trace check ties the error to PelveVik.start, not to some other call made in
        // MenuFragment.
        assertTrue(Arrays.stream(failures.get(0).throwable.getStackTrace()).anyMatch(frame ->
                frame.getClassName().equals(PelveVik.class.getName()) && frame.getMethodName().equals("start")));
    }
}
