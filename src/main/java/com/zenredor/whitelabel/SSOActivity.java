/*
 * Shows a single sign-on landing screen whose title, description and button label come from
 * translation strings and app properties, and goes straight to the main screen when a stored
 * access token is accepted. onCreate fills the views, restyles the links in the description, loads
 * an optional banner and then calls loadData, which asks the server for the current user only if a
 * token is held. A successful reply stores the user and moves on, while a no-internet failure
 * falls back to the local check in doOfflineLogin. The login button opens the sign-on dialog and
 * tells it whether the configured protocol is SAML.
 */
package com.zenredor.whitelabel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.commons.GlideUtils;
import com.zenredor.login.SSOLoginFragmentDialog;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.UserLogged;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SSOActivity extends BaseActivityNew {

    private TextView title;
    private TextView description;
    private Button loginButton;
    private ImageView bannerImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sso_saml);

        FontContainer.setFont(App.latoBold, title, loginButton);
        FontContainer.setFont(App.latoRegular, description);

        title.setText(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginTitle()));
        if (!TextUtils.isEmpty(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginDescription()))) {
            // The description is treated as HTML: [app_name] is replaced with the app name, each "
            // href" attribute gets an inline style through addLinkColorToHtml, and the markup is
            // then parsed into spanned text.
            description.setText(UIUtils.fromHtml(addLinkColorToHtml(App.data.getTranslation().getString(Properties.getInstance().getTranslationKeyEmailLoginDescription()).replace("[app_name]", Properties.getInstance().APP_NAME))));
            description.setLinkTextColor(Properties.getInstance().getGlobalColor());
            // This must follow setText, because it reads the spans back from the view's current
            // text and replaces each URL span with colour and click spans.
            removeUrlSpansAndAddClicks(description);
            // Without LinkMovementMethod the ClickableSpans would not receive taps.
            description.setMovementMethod(LinkMovementMethod.getInstance());
        }


        // [idp_name] in the button label becomes the configured identity provider name with its
        // first letter upper-cased, so "example" gives "Example".
        loginButton.setText(App.data.getTranslation().loginSSOButton.replace("[idp_name]", capitalizeWord(Properties.getInstance().getSsoIdpName())));
        UIUtils.setBackgroundDrawableGlobalTint(loginButton);

        // With an empty or null banner URL nothing is loaded, and the ImageView keeps whatever the
        // layout gives it.
        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl())) {
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);
        }

        loadData();
    }

    @Override
    protected void bindView() {

        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        loginButton = findViewById(R.id.btn_login);
        bannerImage = findViewById(R.id.banner);
        loginButton.setOnClickListener(v -> onLoginClick());
    }

    private void onLoginClick() {
        // TextUtils.equals returns false for a null protocol, so only the exact string "saml"
        // turns on SAML mode.
        SSOLoginFragmentDialog.newInstance(android.text.TextUtils.equals(Properties.getInstance().getSsoProtocol(), "saml")).show(getSupportFragmentManager(), "SSOLoginFragmentDialog");
    }

    private void loadData() {
        // A token counts as present if it is on the signed-in user or stored under the
        // ACCESS_TOKEN shared preference. With neither, no request is made and the screen waits
        // for the login button.
        if ((App.getInstance().hasUser() && App.getInstance().getSignedInUser().getAccessToken() != null) || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {
            showProgress();

            // The request runs on a new thread and its callbacks run on the main thread, so the
            // observer can touch views and start activities.
            RetrofitApi.getInstance().getApiInterface().getMe()
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<BaseModel<UserLogged>>() {
                                   @Override
                                   public void onCompleted() {
                                   }

                                   @Override
                                   public void onError(Throwable e) {
                                       // For offline failures the progress indicator stays up only
                                       // if doOfflineLogin navigates away. Other errors hide it
                                       // and are shown to the user.
                                       if (e instanceof NoInternetException) {
                                           doOfflineLogin();
                                       } else {
                                           hideProgress();
                                           SSOActivity.this.showAndLogError(e);
                                       }
                                   }

                                   @Override
                                   public void onNext(BaseModel<UserLogged> model) {

                                       // The returned user is stored first, so the check below
                                       // sees the server's user and its access token.
                                       App.getInstance().setUser(model.data);

                                       if ((App.getInstance().hasUser() && App.getInstance().getSignedInUser().getAccessToken() != null) || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN")) {

                                           SSOActivity.this.goToMainFragmentActivity();
                                       }
                                   }
                               }
                    );
        }
    }

    public void goToMainFragmentActivity() {
        // The launching intent's extras and data URI are forwarded, so a link that opened this
        // screen reaches the main screen. CLEAR_TOP removes activities above an existing
        // main-screen instance.
        startActivity(new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent()).setData(getIntent().getData()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // Calling finish keeps this screen off the back stack after navigation.
        finish();
    }

    private void doOfflineLogin() {
        // Unlike the online check, this needs a stored user as well as a token. Without one, the
        // progress indicator is hidden and the screen stays open.
        if (App.getInstance().hasUser() && (App.getInstance().getSignedInUser().getAccessToken() != null || App.getInstance().getSharedPrefs().contains("ACCESS_TOKEN"))) {
            goToMainFragmentActivity();
        } else {
            hideProgress();
        }
    }

    private void removeUrlSpansAndAddClicks(TextView textView) {
        // The view's text is copied into a new SpannableString so spans can be removed and added,
        // and the result is set back at the end.
        Spannable s = (Spannable) new SpannableString(textView.getText());
        int end = s.length();
        // getSpans returns an array, so removing spans inside the loop does not disturb the
        // iteration. Each link's start and end positions are kept for the replacement spans.
        for (final URLSpan span : s.getSpans(0, end, URLSpan.class)) {
            int spanStart = s.getSpanStart(span);
            int spanEnd = s.getSpanEnd(span);
            s.removeSpan(span);
            s.setSpan(new ForegroundColorSpan(Properties.getInstance().getGlobalColor()), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The empty updateDrawState drops the default underline and link colour, leaving the
            // ForegroundColorSpan above to colour the text.
            s.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                }

                @Override
                public void onClick(View widget) {
                    // The captured span's URL is opened with ACTION_VIEW, and the system chooses
                    // the app that handles it.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(span.getURL()));
                    startActivity(intent);
                }
            }, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setText(s);
    }

    private String addLinkColorToHtml(String descriptionHtml) {
        // Only attributes preceded by a space match, so <a href="x"> becomes <a
        // style="color:green;" href="x">.
        return descriptionHtml.replace(" href", " style=\"color:green;\" href");
    }

    /**
     * Returns an empty string for null or empty input. Otherwise only the first character is
     * upper-cased and the rest is left unchanged, so a single character simply becomes upper case.
     */
    private String capitalizeWord(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }
}
