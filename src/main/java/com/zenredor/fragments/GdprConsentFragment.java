/*
 * Shows the data consent screen during onboarding, with translated title, body and footer texts, a
 * consent toggle and a button that sends the toggle state to the server. The body text is a
 * container-specific override when one exists and the default translation otherwise. HTML links in
 * the body and footer open in WebviewActivity rather than as plain URL spans. The back key is
 * swallowed so it cannot dismiss the screen, and a successful consent request posts
 * OnboardingCompleteEvent for other code to act on.
 */
package com.zenredor.fragments;

import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.onboarding.OnboardingCompleteEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.WebviewActivity;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.GdprConsentInfo;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GdprConsentFragment extends BaseFragmentNew {
    /**
     * Template for the per-container translation key; the placeholder is replaced with the
     * container id, so container 42 gives "cid42GDPRConsentOverwrite".
     */
    private final static String CLIENT_GDPR_TEXT_KEY = "cid<container_id>GDPRConsentOverwrite";
    private TextView title;
    private TextView text;
    private TextView textConsent;
    private TextView textFooter;
    private Button startNetworkingButton;
    private ToggleButton toggle;
    private ProgressBar progress;

    /**
     * Returns a new instance on each call, so no fragment or its views outlive their activity.
     */
    public static GdprConsentFragment getInstance() {
        return new GdprConsentFragment();
    }

    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        text = view.findViewById(R.id.text);
        textConsent = view.findViewById(R.id.text_consent);
        textFooter = view.findViewById(R.id.text_footer);
        startNetworkingButton = view.findViewById(R.id.start_networking_button);
        toggle = view.findViewById(R.id.toggle);
        progress = view.findViewById(R.id.progress);

        // Restyles the button as the consent switch flips. When checked, it uses the primary shape
        // with the global tint and also tints the toggle's currently shown state drawable; this
        // cast requires the toggle background to be a StateListDrawable or it throws. When
        // unchecked, it drops any view-level background tint first so a tint left from the checked
        // state does not colour the grey shape.
        toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked) {
                startNetworkingButton.setBackgroundResource(R.drawable.shape_primary_cornered);
                UIUtils.setBackgroundDrawableGlobalTint(startNetworkingButton);
                UIUtils.setDrawableGlobalTint(((StateListDrawable) toggle.getBackground()).getCurrent());
            } else {
                startNetworkingButton.setBackgroundTintList(null);
                startNetworkingButton.setBackgroundResource(R.drawable.shape_greyish_purple_cornered);
            }
        });

        startNetworkingButton.setOnClickListener(v -> startNetworking());
    }

    @Override
    public void setFragment() {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_gdpr_consent;
    }

    /**
     * Dereferences every field set in bindView, so it must run after bindView has bound the views.
     */
    @Override
    public void initResources(View view) {
        // FONTS
        FontContainer.setFont(App.latoBold, title, startNetworkingButton);
        FontContainer.setFont(App.latoRegular, text, textConsent, textFooter);

        // TEXTS
        title.setText(App.data.getTranslation().dataConsentFormTitle);
        startNetworkingButton.setText(App.data.getTranslation().gdprConsentConfirmationButton);
        textConsent.setText(App.data.getTranslation().dataConsentFormButtonDescription);
        // The body goes through setConsentText for the container override, while the footer gets
        // the same HTML and link handling directly.
        setConsentText();
        processAndSetText(App.data.getTranslation().dataConsentFormAgreeDescription, textFooter);

        // Prevent back button
        parentView.setFocusableInTouchMode(true);
        // The key listener only receives events while the root view holds focus, hence making it
        // focusable in touch mode and requesting focus before attaching it.
        parentView.requestFocus();
        parentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // Only the down event of BACK is consumed; every other key and action returns
                // false and continues through normal dispatch.
                if( event.getAction() == KeyEvent.ACTION_DOWN ) {
                    if( keyCode == KeyEvent.KEYCODE_BACK ) {
                        return true;  // Do nothing
                    }
                }
                return false;
            }
        } );
    }

    /**
     * Picks the body text. With a positive current container id it looks up the per-container
     * override and falls back to the default description when the lookup is null or empty, since
     * TextUtils.isEmpty covers both. With an id of zero or below, the default is used directly.
     */
    private void setConsentText() {
        String gdprText = App.data.getTranslation().dataConsentFormDescription;

        if(App.getCurrentContainerId() > 0) {
            String key = CLIENT_GDPR_TEXT_KEY.replace("<container_id>", String.valueOf(App.getCurrentContainerId()));
            gdprText = App.data.getTranslation().getString(key);
            if(TextUtils.isEmpty(gdprText)) gdprText = App.data.getTranslation().dataConsentFormDescription;
        }

        processAndSetText(gdprText, text);
    }

    /**
     * Order matters here. The HTML must be set first because removeUrlSpansAndAddClicks reads the
     * spans back from the TextView, and LinkMovementMethod is what makes the resulting
     * ClickableSpans respond to taps.
     */
    private void processAndSetText(String text, TextView textView) {
        textView.setText(UIUtils.fromHtml(text));
        textView.setLinkTextColor(Properties.getInstance().getGlobalColor());
        removeUrlSpansAndAddClicks(textView);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Starts WebviewActivity with the link target and the visible link text passed as the "url"
     * and "title" extras.
     */
    private void openUrl(String url, String title) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        Intent i = new Intent(getActivity(), WebviewActivity.class);
        bundle.putString("title", title);
        i.putExtras(bundle);
        startActivity(i);
    }

    /**
     * Hides the button and shows progress while the request is pending, so it cannot be submitted
     * twice. The request body is built from the toggle's checked state, so an unchecked toggle is
     * submitted as well as a checked one.
     */
    private void startNetworking() {
        progress.setVisibility(View.VISIBLE);
        startNetworkingButton.setVisibility(View.GONE);
        
        RetrofitApi.getInstance().getApiInterface()
                   .putConsent(new GdprConsentInfo(toggle.isChecked()))
                   .enqueue(new Callback<BaseModel>() {
                        @Override
                        public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                        // Both outcomes restore the button. Only a 2xx response posts the
                        // completion event; any other response leaves the user on this screen with
                        // no message.
                        progress.setVisibility(View.GONE);
                        startNetworkingButton.setVisibility(View.VISIBLE);

                        if (response.isSuccessful()) {
                            EventBus.getDefault().post(new OnboardingCompleteEvent());
                            return;
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseModel> call, Throwable t) {
                        progress.setVisibility(View.GONE);
                        startNetworkingButton.setVisibility(View.VISIBLE);
                        showAndLogError(t);
                    }
                });
    }

    /**
     * Rebuilds the text so every HTML link keeps its range but is drawn in the global colour and
     * handled in-app. For <a href="u">terms</a>, the URLSpan over "terms" is replaced by a colour
     * span and a ClickableSpan whose tap calls openUrl("u", "terms"). Copying into a
     * SpannableString gives a mutable text, which is set back on the view at the end.
     */
    private void removeUrlSpansAndAddClicks(final TextView textView) {
        Spannable spannable = new SpannableString(textView.getText());

        for (final URLSpan span : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(span);
            int end = spannable.getSpanEnd(span);
            spannable.removeSpan(span);
            spannable.setSpan(new ForegroundColorSpan(Properties.getInstance().getGlobalColor()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    openUrl(span.getURL(), spannable.subSequence(start, end).toString());
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Skip the default link styling
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        textView.setText(spannable);
    }

}
