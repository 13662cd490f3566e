/*
 * Base for the app's activities. It wraps each screen's layout in a shared frame that holds a
 * progress overlay, then calls the subclass's bindView. From onStart to onStop it listens to the
 * EventBus and to install-state updates from the Play update manager. On each resume it checks for
 * updates and may redirect to LauncherMainActivity, resume an immediate update or offer a restart.
 * It also provides progress and error display, keyboard helpers, a clipboard blocker, and a retry
 * hook that fires when NoConnectionActivity returns with RESULT_CODE_NETWORK_CALL_RETRY.
 */
package com.zenredor.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.gson.Gson;
import com.zenredor.App;
import com.zenredor.LauncherMainActivity;
import com.zenredor.R;
import com.zenredor.eventbus.ConnectivityEvent;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.postmodels.PostHttpException;
import com.zenredor.util.widgets.ErrorUtils;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.adapter.rxjava.HttpException;

public abstract class BaseActivityNew extends AppCompatActivity {

    /** UI */
    protected ViewGroup contentContainer;
    private View progress;
    private ImageView progressEdge, progressDot;

    /** Data */
    public static final String TAG = "BaseActivityNew";
    public static final int REQUEST_CODE_NO_CONNECTION = 227;
    public static final int RESULT_CODE_NETWORK_CALL_RETRY = 228;
    /**
     * Starts true, is cleared in onStart and is set again in onStop, so it is false only while the
     * activity is started.
     */
    protected boolean isStopped = true;
    /**
     * Set in onResume and cleared in onPause; isResumedOnly exposes it.
     */
    private boolean isResumed;
    protected AppUpdateManager appUpdateManager;
    /**
     * The two request codes identify update flows. IMMEDIATE_CODE and FLEXIBLE_CODE are thresholds
     * compared against updatePriority in onResume.
     */
    protected static final int IMMEDIATE_UPDATE_REQUEST_CODE = 9119;
    protected static final int IMMEDIATE_CODE = 4;
    protected static final int FLEXIBLE_UPDATE_REQUEST_CODE = 9120;
    protected static final int FLEXIBLE_CODE = 2;

    /**
     * Called from setContentView once the layout is inflated. Subclasses look up their views and
     * set listeners here.
     */
    protected abstract void bindView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate because onStart and onResume use it straight away.
        appUpdateManager = AppUpdateManagerFactory.create(this);
    }

    @Override
    protected void onStart() {
        // Registered here and unregistered in onStop, so download notifications reach the listener
        // only while the activity is started.
        appUpdateManager.registerListener(listener);
        super.onStart();

        // Because of this pairing with unregister in onStop, onApiCallFailed gets events only
        // between onStart and onStop.
        EventBus.getDefault().register(this);
        isStopped = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        isResumed = true;
        // The result arrives asynchronously. Example: an available update with priority 3, where
        // the flexible update has not been canceled, redirects any activity other than
        // LauncherMainActivity (3 ≥ 2). An update already in progress with priority 3 does not
        // restart the immediate flow (3 < 4); it only shows the restart snackbar if the download
        // is complete.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo -> {

            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.updatePriority() >= FLEXIBLE_CODE
                    && !App.getInstance().getSharedPrefs().getBoolean("FLEXIBLE_UPDATE_CANCELED", false)
                    && !(this instanceof LauncherMainActivity)) {
                Intent intent = new Intent(this, LauncherMainActivity.class);
                // NEW_TASK with CLEAR_TASK removes the current back stack, so LauncherMainActivity
                // becomes the only activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                if (appUpdateInfo.updatePriority() >= IMMEDIATE_CODE
                        && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                    try {
                        appUpdateManager
                                .startUpdateFlowForResult(
                                        appUpdateInfo,
                                        AppUpdateType.IMMEDIATE,
                                        this,
                                        IMMEDIATE_UPDATE_REQUEST_CODE);
                    } catch (IntentSender.SendIntentException e) {
                        // If the immediate flow cannot be started, the stack trace is printed and
                        // the screen stays as it is.
                        e.printStackTrace();
                    }
                } else if (appUpdateInfo.installStatus()
                        == InstallStatus.DOWNLOADED) {
                    popupSnackbarForCompleteUpdate();
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        isStopped = true;

        appUpdateManager.unregisterListener(listener);
    }

    public boolean isResumedOnly() {
        return isResumed;
    }

    /**
     * This is a field initializer, so the listener exists from construction, before onStart
     * registers it.
     */
    private final InstallStateUpdatedListener listener = state -> {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            popupSnackbarForCompleteUpdate();
        }
    };

    @Override
    public void setContentView(int layoutResID) {
        // The real layout is always activity_base_new. The subclass's layout is inflated into
        // topContentContainer after that container is emptied, which places the progress views
        // from the base layout next to it.
        super.setContentView(R.layout.activity_base_new);
        contentContainer = findViewById(R.id.topContentContainer);
        contentContainer.removeAllViews();
        contentContainer.addView(getLayoutInflater().inflate(layoutResID, null));

        contentContainer = findViewById(R.id.topContentContainer);
        progress = findViewById(R.id.progress_container);
        progressEdge = findViewById(R.id.progress_edge);
        progressDot = findViewById(R.id.progress_dot);

        // bindView runs after inflation so subclass lookups find their views, and before
        // initProgressAnimation starts the pulse on the progress edge.
        bindView();
        initProgressAnimation();

        UIUtils.setImageGlobalTint(progressEdge);
        UIUtils.setImageGlobalTint(progressDot);
    }

    protected void popupSnackbarForCompleteUpdate() {
        Snackbar snackbar = Snackbar.make(
                findViewById(R.id.root),
                "An update has just been downloaded.",
                Snackbar.LENGTH_INDEFINITE);
        // completeUpdate installs the downloaded update and restarts the app. The snackbar stays
        // until the user acts, because its duration is indefinite.
        snackbar.setAction("RESTART", view -> appUpdateManager.completeUpdate());
        snackbar.setActionTextColor(getResources().getColor(R.color.colorAccent));
        snackbar.show();
    }

    protected void initProgressAnimation() {
        Animation mProgressAnim = AnimationUtils.loadAnimation(this, R.anim.pulse);
        progressEdge.startAnimation(mProgressAnim);
    }

    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }

    public void showAndLogError(String errorMessage) {
        ErrorUtils.showAndLogError(contentContainer, errorMessage, TAG);
    }

    /**
     * First tries the HTTP error body as JSON and uses its message. Failing that, it uses the
     * throwable's message, and if that is empty, "Unknown Error". Example: a 400 response whose
     * body parses to a message "Bad email" shows "Bad email"; a network failure with no message
     * shows "Unknown Error".
     */
    public void showAndLogError(Throwable throwable) {
        try {
            String errorMessage = null;
            if (throwable instanceof HttpException) {
                HttpException httpExc = (HttpException) throwable;
                if (httpExc.response() != null && httpExc.response().errorBody() != null) {
                    try {
                        // Reading the body consumes it, so the body is read only once here.
                        errorMessage = httpExc.response().errorBody().string();
                        if (errorMessage != null) {
                            Gson gson = new Gson();
                            PostHttpException excResponse = gson.fromJson(errorMessage, PostHttpException.class);
                            errorMessage = excResponse != null ? excResponse.getMessage() : null;
                        }
                    } catch (IOException | RuntimeException e) {
                        // An unreadable body or a JSON parse failure falls back to the throwable's
                        // message below.
                        errorMessage = null;
                        e.printStackTrace();
                    }
                }
            }

            if (errorMessage == null) {
                if (TextUtils.isEmpty(throwable.getMessage())) {
                    errorMessage = "Unknown Error";
                } else {
                    errorMessage = throwable.getMessage();
                }
            }

            ErrorUtils.showAndLogError(contentContainer, errorMessage, TAG);

            throwable.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideKeyboard() {
        // Before setContentView has run, contentContainer is null and both keyboard helpers do
        // nothing.
        if (contentContainer != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(contentContainer.getWindowToken(), 0);
        }
    }

    public void showKeyboard() {
        if (contentContainer != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(contentContainer,  0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onApiCallFailed(ConnectivityEvent connectivityEvent) {
        // Only API_CALL_FAILED events that carry a non-empty message are shown; all others are
        // ignored.
        if (connectivityEvent.type == ConnectivityEvent.ConnectivityEventType.API_CALL_FAILED && !TextUtils.isEmpty(connectivityEvent.getMessage())) {
            ErrorUtils.showError(contentContainer, connectivityEvent.getMessage());
        }
    }

    public void showNoConnectionScreen() {
        Intent intent = new Intent(this, NoConnectionActivity.class);
        startActivityForResult(intent, REQUEST_CODE_NO_CONNECTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // onNetworkRetry fires only when both the request code and the result code match, that is,
        // when NoConnectionActivity returns with the retry result.
        if (requestCode == REQUEST_CODE_NO_CONNECTION && resultCode == RESULT_CODE_NETWORK_CALL_RETRY) {
            onNetworkRetry();
        }
    }

    protected void disableClipboard(EditText et) {
        et.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                // Returning false here stops the selection action mode from starting, so no copy,
                // cut or paste menu appears for this field.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }
        });
    }

    /**
     * The default does nothing; subclasses override it to repeat the call that failed.
     */
    protected void onNetworkRetry() {
        // Hook for subclasses, called when a retry was requested
    }

}
