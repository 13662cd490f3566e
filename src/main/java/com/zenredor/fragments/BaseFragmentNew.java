/*
 * Base for app fragments that wraps each subclass layout in a shared frame with an optional top
 * toolbar and a no-connection banner. onCreate restores the toolbar flag and text from saved state
 * or arguments. onCreateView then inflates the frame, inserts the subclass content, calls bindView
 * on it and checks connectivity. Between onStart and onStop the fragment is registered on the
 * default EventBus, where connectivity events switch the banner between an offline colour
 * transition and an online message that fades out and then hides. It also offers keyboard helpers,
 * error display that pulls a message out of HTTP error bodies, and a resumed flag kept by onResume
 * and onPause.
 */
package com.zenredor.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.eventbus.ConnectivityEvent;
import com.zenredor.eventbus.SessionChangedEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NetworkUtils;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.postmodels.PostHttpException;
import com.zenredor.util.widgets.ErrorUtils;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.adapter.rxjava.HttpException;

public abstract class BaseFragmentNew extends Fragment {

    /**
     * Subclasses inherit this same tag, so all their logs appear under the base class name.
     */
    public static final String TAG = BaseFragmentNew.class.getName();
    /**
     * These keys are read by retrieveData from either the arguments or the saved state, and
     * written back in onSaveInstanceState.
     */
    public static final String ARGS_SHOULD_SHOW_TOP_TOOLBAR = "ARGS_SHOULD_SHOW_TOP_TOOLBAR";
    public static final String ARGS_TOP_TOOLBAR_TEXT = "ARGS_TOP_TOOLBAR_TEXT";
    /**
     * True from onResume until onPause. It is set before super.onResume, so code running inside
     * that call already sees true.
     */
    protected boolean isResumed;
    protected View parentView;
    protected LayoutInflater inflater;
    private View noConnectionContainer;
    private TextView noConnectionText;
    private View topFragmentToolbar;
    private TextView topToolbarTitle;
    private boolean shouldShowTopToolbar = false;
    private String topToolbarText;
    /**
     * Hides the banner once the going-online fade ends. showNoConnectionView detaches this
     * listener from a running fade so that a new offline banner is not hidden.
     */
    private Animation.AnimationListener goingOnlineAnimationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            hideNoConnectionView();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    /**
     * Called at the end of onCreateView, after the banner views are found, so a fragment created
     * while offline shows the banner straight away.
     */
    public void initResources(View view) {
        if (!NetworkUtils.isOnline(getContext())) {
            showNoConnectionView();
        }
    }

    @Override
    public void onResume() {
        isResumed = true;
        super.onResume();

        // Runs on every resume, not only the first, after the resumed flag is already set.
        setFragment();
    }

    public abstract void setFragment();

    public View getParentView() {
        return parentView;
    }

    public Bundle getCurrentArguments() {
        return getArguments();
    }

    /**
     * Fragment.setArguments throws once the fragment's state is saved. In that case the new values
     * are copied into the existing Bundle instead, and if there is no existing Bundle the new
     * arguments are not applied.
     */
    @Override
    public void setArguments(Bundle args) {
        try {
            super.setArguments(args);
        } catch (Exception e) {
            if (getArguments() != null) {
                getArguments().clear();
                getArguments().putAll(args);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;

        // The frame is inflated without a parent and the subclass layout is added into its
        // fragment_container, so every subclass shares the frame's toolbar and banner.
        parentView = inflater.inflate(R.layout.fragment_base_new, null);
        ViewGroup wrappedContainer = parentView.findViewById(R.id.fragment_container);

        View contentView = inflater.inflate(getLayoutResource(), null);
        wrappedContainer.addView(contentView);

        noConnectionContainer = parentView.findViewById(R.id.no_connection_container);
        noConnectionText = parentView.findViewById(R.id.no_connection_text);

        topFragmentToolbar = parentView.findViewById(R.id.top_fragment_toolbar);
        topToolbarTitle = parentView.findViewById(R.id.top_toolbar_title);
        View toolbarBackArrowLl = parentView.findViewById(R.id.toolbar_back_arrow_ll);
        toolbarBackArrowLl.setOnClickListener(v -> onBackArrowClick());

        // bindView gets the content view, not parentView, so subclass lookups search only their
        // own layout.
        bindView(contentView);

        // Toolbar state comes from retrieveData in onCreate, which runs before onCreateView. With
        // neither saved state nor arguments, the toolbar stays hidden and the text is null.
        topFragmentToolbar.setVisibility(shouldShowTopToolbar ? View.VISIBLE : View.GONE);
        topToolbarTitle.setText(topToolbarText);
        FontContainer.setFont(App.latoBold, topToolbarTitle);

        initResources(parentView);

        return parentView;
    }

    public abstract int getLayoutResource();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        UIUtils.updateScreenWidth(getActivity());
    }

    protected abstract void bindView(View contentView);

    @Override
    public void onPause() {
        super.onPause();

        isResumed = false;
    }

    public boolean isResumedOnly() {
        return isResumed;
    }

    @Deprecated
    public boolean isFragmentActive() {
        return isResumedOnly();
    }

    public boolean isActivityInitilized() {
        return getActivity() != null;
    }

    public void hideKeyboard() {
        if (parentView != null && getContext() != null) {
            InputMethodManager mImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mImm.hideSoftInputFromWindow(parentView.getWindowToken(), 0);
        }
    }

    public void showKeyboard() {
        if (parentView != null) {
            InputMethodManager mImm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            mImm.showSoftInput(parentView, 0);
        }
    }

    public void showAndLogError(String error) {
        ErrorUtils.showAndLogError(parentView, error, TAG);
    }

    /**
     * For a Retrofit HttpException, reads the error body as JSON into PostHttpException and shows
     * its message. A missing body, an IO or parse failure, or a null message falls back to
     * "Unknown Error", as does any other throwable. string() consumes the body, so it can be read
     * only once here.
     */
    public void showAndLogError(Throwable throwable) {
        String errorMessage = null;
        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;

            if (httpException.response() != null && httpException.response().errorBody() != null) {
                try {
                    errorMessage = httpException.response().errorBody().string();
                    if (errorMessage != null) {
                        PostHttpException postHttpException = new Gson().fromJson(errorMessage, PostHttpException.class);
                        errorMessage = postHttpException != null ? postHttpException.getMessage() : null;
                    }
                } catch (IOException | JsonParseException ex) {
                    errorMessage = null;
                    ex.printStackTrace();
                }
            }
        }

        if(errorMessage == null) {
            errorMessage = "Unknown Error";
        }

        ErrorUtils.showAndLogError(parentView, errorMessage, TAG);
        throwable.printStackTrace();
    }

    protected MainFragmentActivity getMainFragmentActivity() {
        return (MainFragmentActivity) getActivity();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the no-connection request code together with the retry result calls onNetworkRetry;
        // every other result just goes to the default handling.
        if (requestCode == BaseActivityNew.REQUEST_CODE_NO_CONNECTION) {
            if (resultCode == BaseActivityNew.RESULT_CODE_NETWORK_CALL_RETRY) {
                onNetworkRetry();
            }
        }
    }

    protected void onNetworkRetry() {
        Toast.makeText(getContext(), "No Retry option available. F", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes priority over arguments. Because onSaveInstanceState copies the
        // arguments into it, the saved Bundle carries both sets of values.
        if(savedInstanceState != null) {
            retrieveData(savedInstanceState);
        } else if(getArguments() != null) {
            retrieveData(getArguments());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getArguments() != null) {
            outState.putAll(getArguments());
        }
        outState.putBoolean(ARGS_SHOULD_SHOW_TOP_TOOLBAR, shouldShowTopToolbar);
        outState.putString(ARGS_TOP_TOOLBAR_TEXT, topToolbarText);
    }

    /**
     * Defaults are a hidden toolbar and empty text when the keys are absent.
     */
    protected void retrieveData(Bundle bundle) {
        shouldShowTopToolbar = bundle.getBoolean(ARGS_SHOULD_SHOW_TOP_TOOLBAR, false);
        topToolbarText = bundle.getString(ARGS_TOP_TOOLBAR_TEXT, "");
    }

    @Subscribe
    public void testMethod(SessionChangedEvent event) {
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered in onStart and unregistered in onStop, so connectivity events reach only
        // started fragments.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    protected void popActivityBackStack() {
        try {
            if (MainFragmentActivity.getInstance() != null) {
                MainFragmentActivity.getInstance().popBackStack();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEvent(ConnectivityEvent connectivityEvent) {
        // A restored connection shows the online message and fade; any other event type re-checks
        // the network and shows or hides the banner directly.
        if (connectivityEvent.type == ConnectivityEvent.ConnectivityEventType.CONNECTION_RESTORED) {
            showOnlineConnectionView();
        } else {
            updateNetworkConnectionUI();
        }
    }

    private void updateNetworkConnectionUI() {
        if (NetworkUtils.isOnline(getContext())) {
            hideNoConnectionView();
        } else {
            showNoConnectionView();
        }
    }

    /**
     * Does nothing until onCreateView has found the banner views.
     */
    public void showNoConnectionView() {
        if (noConnectionContainer == null || noConnectionText == null) {
            return;
        }

        // An already visible banner that is not fading out returns early, so repeated offline
        // events do not restart the colour transition.
        Animation fading = noConnectionContainer.getAnimation();
        if (noConnectionContainer.getVisibility() == View.VISIBLE && fading == null) {
            return;
        }
        if (fading != null) {
            // Without its listener, clearing the fade does not hide the banner.
            fading.setAnimationListener(null);
        }
        noConnectionContainer.clearAnimation();

        FontContainer.setFont(App.latoBold, noConnectionText);
        noConnectionText.setText(App.data.getTranslation().connectionError);

        noConnectionContainer.setBackgroundResource(R.drawable.transition_going_offline_color);
        noConnectionContainer.setVisibility(View.VISIBLE);
        TransitionDrawable transitionDrawable = (TransitionDrawable) noConnectionContainer.getBackground();
        // A fresh drawable is set on each call, so the 300 ms offline transition always starts
        // from its first colour.
        transitionDrawable.startTransition(300);
    }

    public void hideNoConnectionView() {
        if (noConnectionContainer == null) {
            return;
        }

        noConnectionContainer.setVisibility(View.GONE);
    }

    /**
     * Back is dispatched first and the keyboard hidden afterwards; hideKeyboard checks parentView
     * and context itself.
     */
    protected void onBackArrowClick() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
        hideKeyboard();
    }

    /**
     * Sets the back-online colour and text, then fades the banner out. The fade starts after 1500
     * ms and lasts 800 ms, and its listener hides the banner at about 2300 ms.
     */
    public void showOnlineConnectionView() {
        if (noConnectionContainer == null || noConnectionText == null) {
            return;
        }

        FontContainer.setFont(App.latoBold, noConnectionText);
        noConnectionText.setText(App.data.getTranslation().connectionBack);

        noConnectionContainer.setBackgroundResource(R.drawable.transition_going_online_color);
        TransitionDrawable transitionDrawable = (TransitionDrawable) noConnectionContainer.getBackground();
        transitionDrawable.startTransition(300);

        Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
        fadeAnimation.setDuration(800);
        fadeAnimation.setStartOffset(1500);
        fadeAnimation.setAnimationListener(goingOnlineAnimationListener);
        noConnectionContainer.startAnimation(fadeAnimation);
    }

    protected String getToolbarTitle() {
        return "";
    }

    public boolean onBackClicked() {
        return false;
    }
}
