/*
 * Starts the app from the launch screen. It shows a tinted loading spinner, asks Google Play
 * whether an update is pending, and either starts an in-app update flow or goes on with startup.
 * Startup reads the local XML settings, merges the remote configuration over them, downloads
 * translations, and then routes to a login screen. That last step is chosen from the merged
 * Properties. Control passes through asynchronous callbacks in order: the update-info listener or
 * onActivityResult, then the Retrofit config callback, then the TranslationsLoadedEvent handler,
 * which calls goToView.
 */
package com.zenredor;

import android.content.Intent;
import android.content.IntentSender;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.zenredor.NRwhitelabel.NRWhiteLabelMainActivity;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.activities.GripLoginPassActivity;
import com.zenredor.activities.NewLoginWelcomeActivity;
import com.zenredor.eventbus.TranslationsLoadedEvent;
import com.zenredor.networking.FileDownloadingEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.ConfigCallResult;
import com.zenredor.whitelabel.SSOActivity;
import com.zenredor.whitelabel.WhiteLabelMainActivity;
import com.zenredor.whitelabel.WhiteLabelSSOLoginPassActivity;

import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.Subscribe;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LauncherMainActivity extends BaseActivityNew {
    private TextView loadingText;
    private GifDrawable animationDrawable;
    private GifImageView animationIv;
    private ImageView handsImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher_main);

        // Every creation starts with the flag false. Only a cancelled flexible update flow in
        // onActivityResult sets it back to true.
        App.getInstance().getSharedPrefs().edit()
                .putBoolean("FLEXIBLE_UPDATE_CANCELED", false).apply();

        setUpLoadingProgress();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Every branch that continues startup calls loadConfig before getRemoteConfig. That way
        // the XML settings are loaded first and remote values are merged over them.
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener((appUpdateInfo) -> {


                    // An immediate update that is already in progress is resumed; any other state
                    // that is not UPDATE_AVAILABLE continues with the settings.
                    if ((appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE)) {
                        // Request the update.

                        if (appUpdateInfo.updatePriority() >= IMMEDIATE_CODE
                                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                            // Request immediate update.
                            try {
                                // The outcome returns through onActivityResult under
                                // IMMEDIATE_UPDATE_REQUEST_CODE.
                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, LauncherMainActivity.this, IMMEDIATE_UPDATE_REQUEST_CODE);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }

                        } else if (appUpdateInfo.updatePriority() >= FLEXIBLE_CODE
                                && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                            // Request flexible update.
                            try {
                                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, LauncherMainActivity.this, FLEXIBLE_UPDATE_REQUEST_CODE);
                            } catch (IntentSender.SendIntentException e) {
                                e.printStackTrace();
                            }

                        } else if (appUpdateInfo.updatePriority() >= 0) {
                            //Low priority update. Just load config.
                            loadConfig();
                            getRemoteConfig();
                        } else {
                            // A negative priority does not continue startup here. Only the
                            // snackbar's restart action moves things forward.
                            popupSnackbarForRetryUpdate();
                        }
                    } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                            && appUpdateInfo.updatePriority() >= IMMEDIATE_CODE
                            && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        // BaseActivityNew.onResume resumes this immediate update.
                    } else {

                        loadConfig();
                        getRemoteConfig();
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (requestCode == IMMEDIATE_UPDATE_REQUEST_CODE) {
            // A failed immediate update offers a restart, and cancelling it closes the launcher.
            // Any other result code does nothing in this branch.
            if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                //update failed.
                popupSnackbarForRetryUpdate();
            } else if (resultCode == RESULT_CANCELED) {
                finish();
                //update is canceled
            }
        } else if (requestCode == FLEXIBLE_UPDATE_REQUEST_CODE) {
            // Cancelling a flexible update records the choice and continues startup exactly like a
            // successful start of the flow.
            if (resultCode == RESULT_CANCELED) {
                App.getInstance().getSharedPrefs().edit()
                        .putBoolean("FLEXIBLE_UPDATE_CANCELED", true).apply();
                loadConfig();
                getRemoteConfig();
            } else if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
                //Update failed.
                popupSnackbarForRetryUpdate();
            } else {
                // Every other flexible result, for example RESULT_OK, also continues startup.
                loadConfig();
                getRemoteConfig();
            }
        }
    }

    /**
     * The snackbar is anchored to the toolbar view and stays until its action is tapped. That
     * action is the only way forward from this state.
     */
    private void popupSnackbarForRetryUpdate() {
        Snackbar snackbar =
                Snackbar.make(
                        findViewById(R.id.toolbar),
                        "Application update failed.",
                        Snackbar.LENGTH_INDEFINITE);
        snackbar.setAction("RESTART", view -> restartApp());
        snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
        snackbar.show();
    }

    private void restartApp() {
        Intent i = new Intent(this, LauncherMainActivity.class);
        startActivity(i);
        // finishAffinity closes this task's activities, so only the new launcher instance remains.
        // It repeats the update check from onCreate.
        finishAffinity();
    }

    /**
     * Sets the localized loading text and a looping spinner GIF from assets, tinted with the
     * global color along with the sponsor image. Any exception is printed and the screen stays up
     * without the animation.
     */
    private void setUpLoadingProgress() {
        loadingText.setText(App.data.getTranslation().splashLoadingText);
        FontContainer.setFont(App.latoBold, loadingText);
        try {
            animationDrawable = new GifDrawable(getAssets(), "new_spinner_animation.gif");
            // This is a playback speed multiplier applied to the GIF's frame timing.
            animationDrawable.setSpeed(20000);
            animationIv.setImageDrawable(animationDrawable);
            animationDrawable.setColorFilter(Properties.getInstance().getGlobalColor(), PorterDuff.Mode.SRC_ATOP);
            handsImageView.setColorFilter(Properties.getInstance().getGlobalColor(), PorterDuff.Mode.SRC_ATOP);
            animationDrawable.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the application configuration with the app authorization string. Every outcome
     * except a missing connection ends in checkToken, so the translation download and routing
     * always follow.
     */
    public void getRemoteConfig() {
        RetrofitApi.getInstance().getApiInterface().configCall(getString(R.string.app_authorization)).enqueue(new Callback<BaseModel<ConfigCallResult>>() {
            @Override
            public void onResponse(Call<BaseModel<ConfigCallResult>> call, Response<BaseModel<ConfigCallResult>> response) {
                // On an HTTP error response the locally stored settings are reloaded and startup
                // continues without remote values.
                if (!response.isSuccessful()) {
                    loadConfig();
                    checkToken();
                    return;
                }

                // A successful response is expected to carry a body with data.
                Properties newProperties = Properties.createProperties(response.body().data.getApplicationConfig());
                try {
                    Properties.getInstance().mergeProperties(newProperties);
                    Properties.saveProperties();
                    App.getInstance().initPDF417ifNeeded();
                    // The merge and save must happen first, because the PDF417 setup and the date
                    // and time formats read the merged Properties.
                    NewDateUtils.getInstance().init(Properties.getInstance().getDateFormat(), Properties.getInstance().getTimeFormat());

                } catch (Exception ex) {
                    //Fall back to the locally stored settings
                    loadConfig();
                }

                checkToken();
            }

            @Override
            public void onFailure(Call<BaseModel<ConfigCallResult>> call, Throwable t) {
                // A missing connection shows the no-connection screen, whose retry calls
                // onNetworkRetry and runs this request again. Other failures continue with the
                // settings already loaded, without calling loadConfig here.
                if (t instanceof NoInternetException) {
                    showNoConnectionScreen();
                } else {
                    checkToken();
                }
            }
        });
    }

    private void checkToken() {
        loadTranslationsAndGoToNextScreen();
    }

    /**
     * The download finishes asynchronously, and completion arrives as a TranslationsLoadedEvent.
     * The progress shown here stays up until onTranslationsLoaded hides it.
     */
    private void loadTranslationsAndGoToNextScreen() {
        showProgress();
        FileDownloadingEndpoint.downloadTranslations();
    }

    /**
     * Routing happens only here, after translations are available to the next screen.
     */
    @Subscribe
    public void onTranslationsLoaded(TranslationsLoadedEvent event) {
        goToView();
        hideProgress();
    }

    private void loadConfig() {
        Properties.getInstance().readSettingsfromXML(LauncherMainActivity.this);
    }

    /**
     * Picks the first login screen from the merged Properties. Each route copies the launch
     * intent's extras and finishes this activity.
     */
    private void goToView() {

        boolean isWhiteLabel = Properties.getInstance().IS_APP_WHITE_LABEL;
        boolean isSocialLoginFirst = Properties.getInstance().getSocialLoginFirst();
        boolean isIntegratedVersion = Properties.getInstance().getIsSSOEnabled();
        String ssoProtocol = Properties.getInstance().getSsoProtocol();

        boolean validSSOIssuerUrl = false;

        // The issuer counts as valid only if it is non-empty, parses as a java.net.URL, passes
        // URLUtil.isValidUrl, and fully matches Patterns.WEB_URL. Any failure leaves the flag
        // false.
        try {
            if (!TextUtils.isEmpty(Properties.getInstance().sso_idp_issuer)) {
                new URL(Properties.getInstance().sso_idp_issuer);
                if (URLUtil.isValidUrl(Properties.getInstance().sso_idp_issuer) && Patterns.WEB_URL.matcher(Properties.getInstance().sso_idp_issuer).matches()) {
                    validSSOIssuerUrl = true;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (isWhiteLabel) {
            if (isIntegratedVersion) {
                //integrated login with SSO

                /*
                * SSO screen for SAML, or for proprietary SSO
                * with a valid issuer url; otherwise the
                * login screen
                * */
                if (ssoProtocol != null && (ssoProtocol.equals("saml") ||
                        (ssoProtocol.startsWith("proprietary") && validSSOIssuerUrl))) {
                    Intent intent = new Intent(LauncherMainActivity.this, SSOActivity.class).putExtras(getIntent());
                    startActivity(intent);
                    finish();
                } else {
                    startActivity(new Intent(LauncherMainActivity.this, WhiteLabelSSOLoginPassActivity.class).putExtras(getIntent()));
                    finish();
                }
            } else {
                //Standalone login

                //version 2
                if (Properties.getInstance().getLoginVersion() == 2) {
                    Intent intent = new Intent(this, NewLoginWelcomeActivity.class).putExtras(getIntent());
                    startActivity(intent);
                    finish();
                } else {
                    //version 1
                    if (!isSocialLoginFirst) {
                        //Login & Password first
                        Intent intent = new Intent(this, WhiteLabelMainActivity.class).putExtras(getIntent());
                        startActivity(intent);
                        finish();
                    } else {
                        //Social Login first
                        Intent intent = new Intent(this, NRWhiteLabelMainActivity.class).putExtras(getIntent());
                        startActivity(intent);
                        finish();
                    }
                }
            }
        } else {
            //version 2
            if (Properties.getInstance().getLoginVersion() == 2) {
                // Builds that are not white-label choose only by login version. Version 2 opens
                // the new welcome screen and any other value opens the older login screen.
                Intent intent = new Intent(this, NewLoginWelcomeActivity.class).putExtras(getIntent());
                startActivity(intent);
                finish();
            } else {
                //old login
                Intent intent = new Intent(this, GripLoginPassActivity.class).putExtras(getIntent());
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    protected void onNetworkRetry() {
        // Retrying after a lost connection restarts from the remote config request; the update
        // check is not repeated.
        getRemoteConfig();
    }

    @Override
    protected void bindView() {
        // These views must be bound before setUpLoadingProgress uses loadingText, animationIv and
        // handsImageView.
        animationIv = findViewById(R.id.spinner_animation_view);
        loadingText = findViewById(R.id.loading_text);
        handsImageView = findViewById(R.id.sponsor_image_iv);
    }
}
