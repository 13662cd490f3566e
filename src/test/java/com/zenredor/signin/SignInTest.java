package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.LauncherMainActivity;
import com.zenredor.MainFragmentActivity;
import com.zenredor.NRwhitelabel.NRStartSwipingActivity;
import com.zenredor.NRwhitelabel.NRWhiteLabelMainActivity;
import com.zenredor.R;
import com.zenredor.activities.BadgeRetrievalActivity;
import com.zenredor.activities.BadgeSentActivity;
import com.zenredor.activities.GripLoginPassActivity;
import com.zenredor.activities.NewLoginBadgeActivity;
import com.zenredor.activities.NewLoginCreateAccountActivity;
import com.zenredor.activities.NewLoginEmailActivity;
import com.zenredor.activities.NewLoginEmailLinkActivity;
import com.zenredor.activities.NewLoginWelcomeActivity;
import com.zenredor.activities.OnboardingFlowActivity;
import com.zenredor.fragments.OnboardingContactSharingFragment;
import com.zenredor.fragments.OnboardingMetadataFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;
import com.zenredor.tutorial.TutorialActivity;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.postmodels.PostRefidAndEmail;
import com.zenredor.whitelabel.SSOActivity;
import com.zenredor.whitelabel.SocialMediaConnectActivity;
import com.zenredor.whitelabel.WhiteLabelMainActivity;
import com.zenredor.whitelabel.WhiteLabelSSOLoginPassActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import stubs.backend.BackendServer;

// B1–B13: each sign-in variant from the app's start, chosen by the config the stand-in backend serves.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public class SignInTest {
    private static BackendServer backend;

    @BeforeClass
    public static void backend() {
        backend = AppHost.backend();
    }

    @After
    public void defaultConfig() {
        backend.setConfig("login", "version", "1");
        backend.setConfig("general", "white_label", "0");
        backend.setConfig("login", "social_login_first", "0");
        backend.setConfig("sso", "enabled", "0");
        backend.setConfig("sso", "protocol", "");
        backend.setConfig("sso", "idp_name", "");
    }

    private static Activity expect(Class<?> type, Activity screen) {
        assertEquals(type, screen == null ? null : screen.getClass());
        return screen;
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Opens the app from the launcher and returns the sign-in screen it moves on to. */
    private static Activity start() {
        AppHost.open(LauncherMainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        return next(8000);
    }

    /** Runs the looper until the app starts another screen (at most the given time) and opens it; system dialogs are passed over. */
    private static Activity next(long millis) {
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
    private static FragmentActivity signIn(String email, String password) {
        Activity login = expect(GripLoginPassActivity.class, start());
        type(login, R.id.email, email);
        type(login, R.id.password, password);
        login.findViewById(R.id.btn_login).performClick();
        return (FragmentActivity) expect(MainFragmentActivity.class, next(8000));
    }

    @Test
    public void b1EmailAndPasswordThenAutoLoginOnNextStart() {
        signIn("anna@example.com", "anna-pass-1");
        assertEquals(101, App.data.getUser().getId());
        assertNotNull(App.data.getUser().getAccessToken());

        expect(GripLoginPassActivity.class, start());
        expect(MainFragmentActivity.class, next(8000));
    }

    @Test
    public void b6LoginV2EmailThenPasswordAndResetLink() {
        backend.setConfig("login", "version", "2");
        Activity welcome = start();
        expect(NewLoginWelcomeActivity.class, welcome);
        welcome.findViewById(R.id.login_button).performClick();
        Activity email = next(100);
        expect(NewLoginEmailActivity.class, email);
        type(email, R.id.email_edit, "anna@example.com");
        email.findViewById(R.id.login_button).performClick();
        AppHost.settle(800);
        email.findViewById(R.id.forgot_password_button).performClick();
        Activity link = next(100);
        expect(NewLoginEmailLinkActivity.class, link);
        link.findViewById(R.id.send_button).performClick();
        AppHost.settle(800);
        assertNotNull(text(link, R.id.success_text));

        type(email, R.id.password_edit, "anna-pass-1");
        email.findViewById(R.id.login_button).performClick();
        expect(MainFragmentActivity.class, next(8000));
        assertNotNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
        assertEquals(101, App.data.getUser().getId());
    }

    @Test
    public void b7ClaimBadgeAndCreateAccount() {
        backend.setConfig("login", "version", "2");
        start().findViewById(R.id.create_account_button).performClick();
        Activity badge = next(100);
        expect(NewLoginBadgeActivity.class, badge);
        type(badge, R.id.badge_edit, "REG-1004");
        badge.findViewById(R.id.arrow_icon).performClick();
        Activity create = next(8000);
        expect(NewLoginCreateAccountActivity.class, create);
        type(create, R.id.email_edit, "david@example.com");
        type(create, R.id.password_edit, "david-pass-4");
        create.findViewById(R.id.create_account_button).performClick();
        expect(MainFragmentActivity.class, next(8000));
        assertEquals(104, App.data.getUser().getId());
    }

    @Test
    public void b2WhiteLabelBadgeAndEmail() {
        backend.setConfig("general", "white_label", "1");
        Activity login = start();
        expect(WhiteLabelMainActivity.class, login);
        type(login, R.id.badge_id_et, "REG-1002");
        type(login, R.id.email_et, "ben@example.com");
        login.findViewById(R.id.toolbar_login_button).performClick();
        expect(MainFragmentActivity.class, next(8000));
        assertEquals(102, App.data.getUser().getId());
    }

    @Test
    public void b8BadgeReminderFromWhiteLabelLogin() {
        backend.setConfig("general", "white_label", "1");
        start().findViewById(R.id.badge_retrieve_button).performClick();
        Activity retrieval = next(100);
        expect(BadgeRetrievalActivity.class, retrieval);
        type(retrieval, R.id.email_et, "eva@example.com");
        retrieval.findViewById(R.id.receive_badge_btn).performClick();
        expect(BadgeSentActivity.class, next(8000));
    }

    private static void facebookAnswers(Activity screen, String token) {
        // On a device the SDK's own start-up provider has done this before any screen.
        FacebookSdk.sdkInitialize(screen.getApplicationContext());
        AccessToken.setCurrentAccessToken(new AccessToken(token, screen.getString(R.string.facebook_app_id), "fb-user",
                null, null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
    }

    // Facebook's answer, a signed-in access token, is handed to the SDK as its login screen would.
    @Test
    public void b3SocialFirstFacebookThenB10StartSwiping() {
        backend.setConfig("general", "white_label", "1");
        backend.setConfig("login", "social_login_first", "1");
        Activity login = expect(NRWhiteLabelMainActivity.class, start());
        facebookAnswers(login, "fb-token-anna");
        login.findViewById(R.id.connect_facebook_button).performClick();
        Activity intro = expect(NRStartSwipingActivity.class, next(8000));
        assertNotNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
        AppHost.settle(1000);
        intro.findViewById(R.id.start_swiping_button).performClick();
        expect(MainFragmentActivity.class, next(8000));
        assertEquals(1, App.data.getContainer().getId());
    }

    // The identity provider's answer, its redirect carrying a token, is handed to the login page's web view.
    @Test
    public void b4SamlSso() {
        backend.setConfig("general", "white_label", "1");
        backend.setConfig("sso", "enabled", "1");
        backend.setConfig("sso", "protocol", "saml");
        backend.setConfig("sso", "idp_name", "corp");
        FragmentActivity sso = (FragmentActivity) expect(SSOActivity.class, start());
        sso.findViewById(R.id.btn_login).performClick();
        AppHost.settle(1000);
        WebView page = (WebView) sso.getSupportFragmentManager().findFragmentByTag("SSOLoginFragmentDialog").getView();
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(backend.baseUrl() + "sso/idp/login"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://app.example/sso/done?token=sso-token-anna");
        expect(MainFragmentActivity.class, next(8000));
        assertEquals(101, App.data.getUser().getId());
        assertNotNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
    }

    @Test
    public void b5WhiteLabelSsoUserAndPassword() {
        backend.setConfig("general", "white_label", "1");
        backend.setConfig("sso", "enabled", "1");
        backend.setConfig("sso", "protocol", "proprietary");
        backend.setConfig("sso", "idp_name", "corp");
        Activity login = expect(WhiteLabelSSOLoginPassActivity.class, start());
        type(login, R.id.email, "chloe@example.com");
        type(login, R.id.password, "chloe-pass-3");
        login.findViewById(R.id.btn_login).performClick();
        expect(MainFragmentActivity.class, next(8000));
        assertEquals(103, App.data.getUser().getId());
        assertNotNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
    }

    // The screen has no starter: it is opened as a badge login would, with the badge's user as App.tempUser.
    @Test
    public void b9ConnectFacebookAfterBadgeLogin() {
        App.getInstance().tempUser = RetrofitApi.getInstance().getApiInterface()
                .postRefidAndEmail(App.data.getGripToken(), new PostRefidAndEmail("REG-1003", "chloe@example.com")).toBlocking().first().data;
        Activity connect = AppHost.open(SocialMediaConnectActivity.class, new Intent());
        facebookAnswers(connect, "fb-token-chloe");
        connect.findViewById(R.id.connect_facebook_button).performClick();
        expect(MainFragmentActivity.class, next(8000));
        assertEquals(103, App.data.getUser().getId());
        assertNotNull(App.getInstance().getSharedPrefs().getString("ACCESS_TOKEN", null));
    }

    // Ben has not seen the consent notice: the swipe tab's check opens the onboarding flow (B12), whose
    // questions he answers, contact sharing he skips and whose consent he gives (B11).
    @Test
    public void b12GdprCheckOpensB11Onboarding() throws Exception {
        signIn("ben@example.com", "ben-pass-2");
        FragmentActivity flow = (FragmentActivity) expect(OnboardingFlowActivity.class, next(8000));
        AppHost.settle(1500);
        Fragment step = flow.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        int answered = 0;
        for (; answered < 5 && step instanceof OnboardingMetadataFragment; answered++) {
            ((ViewGroup) step.getView().findViewById(R.id.available_values_container)).getChildAt(0).performClick();
            step.getView().findViewById(R.id.next_button).performClick();
            AppHost.settle(1000);
            step = flow.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        assertTrue(answered > 0 && step instanceof OnboardingContactSharingFragment);
        flow.findViewById(R.id.button_skip).performClick();
        AppHost.settle(500);
        step = flow.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        step.getView().findViewById(R.id.start_networking_button).performClick();
        AppHost.settle(1000);
        assertTrue(flow.isFinishing());
        assertTrue(RetrofitApi.getInstance().getApiInterface().getConsentInfo().execute().body().data.hasSeenConsent());
    }

    // Opened as More's tutorial row opens it.
    @Test
    public void b13TutorialCardsUntilSwipedAway() {
        signIn("anna@example.com", "anna-pass-1");
        Activity screen = AppHost.open(TutorialActivity.class, new Intent());
        AppHost.settle(1500);
        SwipeFlingAdapterView deck = screen.findViewById(R.id.activity_tutorial_sfav);
        int cards = deck.getAdapter().getCount();
        assertTrue(cards > 0);
        for (int i = 0; i < cards; i++) {
            deck.getTopCardListener().selectLeft();
            AppHost.settle(500);
        }
        assertTrue(screen.isFinishing());
    }

    // The server's refusal reaches the user as the code words it: its message (v1) or the screen's error text (v2).
    @Test
    public void wrongPasswordUnknownEmailAndUnknownBadgeAreRefused() {
        Activity login = expect(GripLoginPassActivity.class, start());
        type(login, R.id.email, "anna@example.com");
        type(login, R.id.password, "anna-pass-2");
        login.findViewById(R.id.btn_login).performClick();
        AppHost.settle(1500);
        assertTrue(AppHost.visibleTexts(login.getWindow().getDecorView()).contains("wrong credentials"));
        type(login, R.id.email, "nobody@example.com");
        login.findViewById(R.id.btn_login).performClick();
        AppHost.settle(1500);
        assertTrue(AppHost.visibleTexts(login.getWindow().getDecorView()).contains("unknown email"));
        assertNull(App.data.getUser());

        backend.setConfig("login", "version", "2");
        start().findViewById(R.id.login_button).performClick();
        Activity email = expect(NewLoginEmailActivity.class, next(100));
        type(email, R.id.email_edit, "anna@example.com");
        email.findViewById(R.id.login_button).performClick();
        AppHost.settle(1000);
        type(email, R.id.password_edit, "anna-pass-2");
        email.findViewById(R.id.login_button).performClick();
        AppHost.settle(1000);
        assertEquals(App.data.getTranslation().gripLoginIncorrect, text(email, R.id.error_text));

        Activity other = AppHost.open(NewLoginEmailActivity.class, new Intent());
        type(other, R.id.email_edit, "nobody@example.com");
        other.findViewById(R.id.login_button).performClick();
        Activity badge = expect(NewLoginBadgeActivity.class, next(8000));
        type(badge, R.id.badge_edit, "REG-9999");
        badge.findViewById(R.id.arrow_icon).performClick();
        AppHost.settle(1000);
        assertEquals(App.data.getTranslation().loginBadgeError1, text(badge, R.id.error_text));
        assertNull(App.data.getUser());
    }
}
