/*
 * Runs the app's Retrofit client and the login endpoint against the backend that AppHost.backend
 * starts once for the class. A subscriber registered around each test collects every posted
 * EventBus event, and await polls that list so a test can assert which event a call led to. The
 * second test covers response decompression, the 412 obsolete-token path, a 403 answered on a
 * background thread, and how the rtm field is deserialised.
 */
package com.zenredor.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.ObsoleteTokenEvent;
import com.zenredor.eventbus.newlogin.EmailFoundNotActivatedEvent;
import com.zenredor.eventbus.newlogin.EmailNotFoundEvent;
import com.zenredor.eventbus.newlogin.EmailVerifiedEvent;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;
import com.zenredor.util.retrofit.ApiEndpoints;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.ConfigCallResult;
import com.zenredor.util.retrofit.models.Rtm;
import com.zenredor.util.retrofit.models.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import retrofit2.Response;

/** The email-verify endpoint call and the interceptors and deserializers on real answers of stubs/backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public class EndpointsTest {
    /**
     * Copy-on-write, because events may be added from the thread that posts them while await
     * iterates the list.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startBackend() {
        AppHost.backend();
    }

    @Before
    public void listen() {
        EventBus.getDefault().register(this);
    }

    @After
    public void stopListening() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Object event) {
        // Subscribing with an Object parameter receives every event type posted while registered.
        events.add(event);
    }

    private boolean await(Class<?> type) {
        // Up to 100 rounds of 50 ms settles, about five seconds. Returns true as soon as any
        // collected event is an instance of type. The list is never cleared, so an event from
        // earlier in the same test also matches.
        for (int i = 0; i < 100; i++) {
            for (Object e : events) {
                if (type.isInstance(e)) {
                    return true;
                }
            }
            AppHost.settle(50);
        }
        return false;
    }

    @Test
    public void verifyEmailPostsTheEventForTheServersAnswer() {
        // Each of the three addresses gets a different answer and so a different event type, which
        // means each await matches only its own call.
        NewLoginEndpoint.getInstance().verifyEmail("anna@example.com");
        assertTrue(await(EmailVerifiedEvent.class));
        NewLoginEndpoint.getInstance().verifyEmail("nobody@example.com");
        assertTrue(await(EmailNotFoundEvent.class));
        NewLoginEndpoint.getInstance().verifyEmail("david@example.com");
        assertTrue(await(EmailFoundNotActivatedEvent.class));
    }

    @Test
    public void interceptorsAndDeserializersActOnRealAnswers() throws Exception {
        ApiEndpoints api = RetrofitApi.getInstance().getApiInterface();

        Response<BaseModel<ConfigCallResult>> config = api.configCall(App.getInstance().getString(R.string.app_authorization)).execute();
        // The network response still carries the gzip header, while body() is parsed JSON, so the
        // client decoded the compressed answer.
        assertEquals("gzip", config.raw().networkResponse().header("Content-Encoding"));
        assertEquals("1", config.body().data.getApplicationConfig().getLoginSettings().get("version"));

        // commit writes the unknown token at once, so the next call sends it. The 412 answer leads
        // to an ObsoleteTokenEvent.
        App.getInstance().getSharedPrefs().edit().putString("ACCESS_TOKEN", "tok-obsolete").commit();
        assertEquals(412, api.getMatches2(1).execute().code());
        assertTrue(await(ObsoleteTokenEvent.class));

        // Ben on his main screen: a 403 answer on a network thread, as to the app's own calls, shows the forbidden alert there.
        App.getInstance().clearToken();
        AppHost.signIn("ben@example.com", "ben-pass-2");
        // The settle lets the main screen come up, so the alert has a screen to appear on.
        AppHost.settle(2500);
        // The call runs on its own executor thread and get() waits for it. The alert reaches the
        // screen later, so its text is polled for.
        assertEquals(403, Executors.newSingleThreadExecutor().submit(() -> api.getMatches2(2).execute()).get().code());
        assertTrue(AppHost.until(5000, () -> AppHost.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("You don't have permission to do this.")));

        // "rtm" comes as a string of encoded JSON: both deserializers read it into Rtm objects.
        User chloe = null;
        // Keeps user 103 from the matches; if the id appeared twice, the last one would win.
        for (User u : api.getMatches2(1).execute().body().data) {
            if (u.getId() == 103) {
                chloe = u;
            }
        }
        Rtm offering = chloe.getRtms().get(0);
        assertEquals("Offering: Venue wayfinding design", offering.getLabel() + ": " + offering.getValue());
        // The single-user call goes through the other deserializer; its first rtm also carries the
        // website flag.
        Rtm website = api.getUser(1, 101).execute().body().data.getRtms().get(0);
        assertEquals("Website https://nordlicht.example true", website.getLabel() + " " + website.getValue() + " " + website.isWebsite());
    }
}
