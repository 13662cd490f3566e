/*
 * Runs single sign-on inside a full-screen dialog holding a WebView, and finishes the login once
 * the browser is sent to any URL carrying a non-empty "token" query parameter. onCreateView builds
 * the WebView and installs a client that watches each navigation. It then opens either the SAML
 * page the server describes or the configured issuer page. login() sends the token to the server,
 * stores the returned user and access token in App, moves an SSOActivity host on to the main
 * screen and dismisses. The loginStarted flag blocks a second exchange while one is running and is
 * cleared again on failure so the user can retry.
 */
package com.zenredor.login;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.zenredor.App;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.SSOLoginInfo;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.postmodels.PostSSOLoginNew;
import com.zenredor.whitelabel.SSOActivity;

import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Signs in through the identity provider's web page. With SAML the page and its parameters come
 * from the server's login request, otherwise the configured issuer page is opened. The provider
 * returns to the app with a "token" query parameter, which the server exchanges for the user.
 */
public class SSOLoginFragmentDialog extends DialogFragment {

    private static final String ARGS_IS_SAML = "ARGS_IS_SAML";
    private static final String TOKEN_PARAMETER = "token";

    private WebView webView;
    /**
     * True from the moment a token exchange is sent until it fails; a success leaves it set
     * because the dialog is dismissed.
     */
    private boolean loginStarted;

    public static SSOLoginFragmentDialog newInstance(boolean isSaml) {
        SSOLoginFragmentDialog dialog = new SSOLoginFragmentDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARGS_IS_SAML, isSaml);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The host and path are not checked, only the query. For a URL ending in
                // ?token=abc, login("abc") runs and returning true stops the WebView from loading
                // that URL. With no token, or an empty one, false lets the page load normally.
                String token = Uri.parse(url).getQueryParameter(TOKEN_PARAMETER);
                if (!TextUtils.isEmpty(token)) {
                    login(token);
                    return true;
                }
                return false;
            }
        });

        // Missing arguments count as non-SAML, so the issuer page loads.
        if (getArguments() != null && getArguments().getBoolean(ARGS_IS_SAML)) {
            loadSamlLoginPage();
        } else {
            webView.loadUrl(Properties.getInstance().sso_idp_issuer);
        }
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void loadSamlLoginPage() {
        RetrofitApi.getInstance().getApiInterface().getSSOLoginInfo().enqueue(new Callback<BaseModel<SSOLoginInfo>>() {
            @Override
            public void onResponse(Call<BaseModel<SSOLoginInfo>> call, Response<BaseModel<SSOLoginInfo>> response) {
                // On any failure a toast is shown and the WebView stays blank, with no retry.
                if (!response.isSuccessful() || response.body() == null || response.body().data == null) {
                    showError();
                    return;
                }
                SSOLoginInfo info = response.body().data;
                // Each server-supplied parameter is appended, URI-encoded, to the SAML login URL.
                // A URL with no query and the map {a=1} becomes that URL plus ?a=1.
                Uri.Builder uri = Uri.parse(info.getSaml2SsoLoginUrl()).buildUpon();
                if (info.getSsoIdentityQueryParams() != null) {
                    for (Map.Entry<String, String> param : info.getSsoIdentityQueryParams().entrySet()) {
                        uri.appendQueryParameter(param.getKey(), param.getValue());
                    }
                }
                if (info.getSsoIdentityQueryHeaders() != null) {
                    // WebView sends these extra headers only with this first request, not with the
                    // redirects that follow.
                    webView.loadUrl(uri.build().toString(), info.getSsoIdentityQueryHeaders());
                } else {
                    webView.loadUrl(uri.build().toString());
                }
            }

            @Override
            public void onFailure(Call<BaseModel<SSOLoginInfo>> call, Throwable t) {
                showError();
            }
        });
    }

    private void login(String token) {
        if (loginStarted) {
            return;
        }
        // Set before the request is queued, so a repeated redirect carrying the same token returns
        // early above.
        loginStarted = true;
        RetrofitApi.getInstance().getApiInterface().loginWithSSONew(new PostSSOLoginNew(token)).enqueue(new Callback<BaseModel<UserLogged>>() {
            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                if (!response.isSuccessful() || response.body() == null || response.body().data == null) {
                    loginStarted = false;
                    showError();
                    return;
                }
                UserLogged user = response.body().data;
                App.getInstance().setUser(user);
                App.getInstance().saveDataAsync();
                // commit() writes synchronously, so the token is on disk before the activity
                // changes; saveDataAsync above does not wait.
                App.getInstance().getSharedPrefs().edit().putString("ACCESS_TOKEN", user.getAccessToken()).commit();
                // Other hosts get no navigation; the dialog is only dismissed.
                if (getActivity() instanceof SSOActivity) {
                    ((SSOActivity) getActivity()).goToMainFragmentActivity();
                }
                // Allows dismissal even after the host has saved its state, which plain dismiss()
                // would reject with an exception.
                dismissAllowingStateLoss();
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                loginStarted = false;
                showError();
            }
        });
    }

    private void showError() {
        // Callbacks can arrive after the fragment is detached, when there is no context to show a
        // toast in.
        if (getContext() != null) {
            Toast.makeText(getContext(), App.data.getTranslation().loginErrorGeneral, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroyView() {
        webView.destroy();
        super.onDestroyView();
    }
}
