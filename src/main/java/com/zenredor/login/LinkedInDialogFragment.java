/*
 * Runs a LinkedIn OAuth code flow inside a WebView dialog. onCreateView loads the authorization
 * page, and the WebViewClient catches the navigation to the configured redirect URI and takes the
 * code from it. exchangeCode trades that code for a token through the server, and getLogin then
 * uses the token. Results reach the caller only through OnLinkedInDialogListener, which must be
 * set before the flow ends, or the outcomes are dropped. The codeReceived flag lets a code be
 * exchanged only once per attempt, and onError resets it so the user can try again.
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

import androidx.fragment.app.DialogFragment;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.networking.SocialLoginEndpoint;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.LinkedInTokenInfo;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.postmodels.PostLinkedIn;
import com.zenredor.util.retrofit.postmodels.PostLinkedInReqIdNoProfile;
import com.zenredor.util.retrofit.postmodels.PostLinkedInToken;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * LinkedIn sign-in in a web page. The authorization code LinkedIn returns is exchanged by the
 * server for an access token, which is kept in App.data and used to log in (with the
 * "userRegistrationId" argument when given) or, with ARGS_IS_UPDATE_PROFILE_ONLY, to update the
 * profile.
 */
public class LinkedInDialogFragment extends DialogFragment {

    private static final String AUTHORIZATION_URL = "https://www.linkedin.com/oauth/v2/authorization";

    private OnLinkedInDialogListener listener;
    private WebView webView;
    private String redirectUri;
    /**
     * True from the first code taken until the next error; it stops a repeated redirect from
     * starting a second exchange.
     */
    private boolean codeReceived;

    public interface OnLinkedInDialogListener {
        void onLoginSuccess(UserLogged userLogged);

        void onLoginError();
    }

    public void setOnLinkedInDialogListener(OnLinkedInDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        redirectUri = getString(R.string.linkedin_redirect_uri);
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Any other URL, including LinkedIn's own pages, returns false and loads normally
                // in the WebView.
                if (!url.startsWith(redirectUri)) {
                    return false;
                }
                // A redirect such as redirectUri?code=abc yields "abc"; a redirect without a code,
                // as OAuth sends when the user declines, counts as an error.
                String code = Uri.parse(url).getQueryParameter("code");
                if (TextUtils.isEmpty(code)) {
                    onError();
                } else if (!codeReceived) {
                    codeReceived = true;
                    exchangeCode(code);
                }
                // The redirect is consumed in every case, so the WebView never tries to load the
                // redirect URI itself.
                return true;
            }
        });
        // Builds the authorization request with response_type code, the app's client id, the same
        // redirect URI that is later sent with the code, and two space-separated scopes, which
        // appendQueryParameter encodes.
        webView.loadUrl(Uri.parse(AUTHORIZATION_URL).buildUpon()
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", getString(R.string.linkedin_client_id))
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("scope", "r_liteprofile r_emailaddress")
                .build().toString());
        return webView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sized in onStart because the dialog's window exists by then; this stretches the sign-in
        // page to fill the screen.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void exchangeCode(String code) {
        // The token request sends the same redirectUri used in the authorization request, together
        // with the code.
        RetrofitApi.getInstance().getNonVersionedApiInterface()
                .getLinkedInAccessToken(new PostLinkedInToken(code, redirectUri))
                .enqueue(new Callback<BaseModel<LinkedInTokenInfo>>() {
                    @Override
                    public void onResponse(Call<BaseModel<LinkedInTokenInfo>> call, Response<BaseModel<LinkedInTokenInfo>> response) {
                        // An HTTP error, an empty body or a body without data all count as
                        // failure.
                        if (!response.isSuccessful() || response.body() == null || response.body().data == null) {
                            onError();
                            return;
                        }
                        LinkedInTokenInfo tokenInfo = response.body().data;
                        // The token and its lifetime are stored in App.data before the login call
                        // that uses them.
                        App.data.setLinkedInToken(tokenInfo.getAccessToken());
                        App.data.setLinkedInTokenExpireSeconds(tokenInfo.getExpiresIn());
                        getLogin(tokenInfo.getAccessToken());
                    }

                    @Override
                    public void onFailure(Call<BaseModel<LinkedInTokenInfo>> call, Throwable t) {
                        onError();
                    }
                });
    }

    /**
     * Logs in to the server with a LinkedIn access token and tells the listener the outcome.
     */
    public void getLogin(String linkedInToken) {
        Bundle args = getArguments();
        // Profile-update mode skips the login request and reports success right after calling the
        // update, passing the current user from App.data.
        if (args != null && args.getBoolean("ARGS_IS_UPDATE_PROFILE_ONLY", false)) {
            SocialLoginEndpoint.updateProfileWithLinkedIn(linkedInToken);
            if (listener != null) {
                listener.onLoginSuccess(App.data.getUser());
            }
            return;
        }
        // With a non-empty "userRegistrationId", the request carries that id; when it is missing
        // or empty, the plain LinkedIn login is used with an empty string in its place.
        String registrationId = args != null ? args.getString("userRegistrationId") : null;
        Call<BaseModel<UserLogged>> call = TextUtils.isEmpty(registrationId)
                ? RetrofitApi.getInstance().getApiInterface().postLoginLinkedIn(linkedInToken, new PostLinkedIn("", "linked"))
                : RetrofitApi.getInstance().getApiInterface().postLoginLinkedInWithRegIdNoProfile(linkedInToken, new PostLinkedInReqIdNoProfile(registrationId, "linked"));
        call.enqueue(new Callback<BaseModel<UserLogged>>() {
            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                // Only an HTTP failure or a missing body is an error here; the listener receives
                // body.data even when it is null.
                if (!response.isSuccessful() || response.body() == null) {
                    onError();
                    return;
                }
                if (listener != null) {
                    listener.onLoginSuccess(response.body().data);
                }
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                onError();
            }
        });
    }

    private void onError() {
        // Clearing the flag lets the next redirect that has a code start a new exchange.
        codeReceived = false;
        if (listener != null) {
            listener.onLoginError();
        }
    }

    @Override
    public void onDestroyView() {
        // Destroys the WebView together with the dialog's view so that its page and resources are
        // released.
        webView.destroy();
        super.onDestroyView();
    }
}
