/*
 * Runs a step-by-step onboarding flow that shows one fragment per step in a single container.
 * onCreate reads the intent flags, then loadMetadata either waits for the metadata request or goes
 * straight to onMetadataLoaded. onMetadataLoaded builds currentMetadataList from cached metadata
 * that is editable and active, plus optional social, contact-sharing and GDPR steps.
 * currentPageIndex is the shared cursor: showStep maps the entry at that index to a screen and
 * toolbar. onNextStep, reached through the event bus or the skip button, advances the cursor, and
 * the last step finishes the activity.
 */
package com.zenredor.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.onboarding.MetadataLoadedEvent;
import com.zenredor.eventbus.onboarding.NextStepEvent;
import com.zenredor.eventbus.onboarding.OnboardingCompleteEvent;
import com.zenredor.fragments.GdprConsentFragment;
import com.zenredor.fragments.OnboardingContactSharingFragment;
import com.zenredor.fragments.OnboardingMetadataFragment;
import com.zenredor.fragments.OnboardingSocialLoginFragment;
import com.zenredor.metadata.OnboardingMetadata;
import com.zenredor.networking.OnboardingMetadataEndpoint;
import com.zenredor.util.FontContainer;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OnboardingFlowActivity extends BaseActivityNew {

    private static final String TAG = OnboardingFlowActivity.class.getSimpleName();

    /**
     * Intent extra; when true, the GDPR step is dropped and back press closes the flow.
     */
    public static final String ARGS_SHOW_METADATA_ONLY = "ARGS_SHOW_METADATA_ONLY";
    /**
     * Intent extra that defaults to true when absent, so contact sharing is included unless the
     * caller turns it off.
     */
    public static final String ARGS_SHOW_CONTACT_SHARING = "ARGS_SHOW_CONTACT_SHARING";

    private TextView title, subtitle, buttonSkip;
    private View toolbarPaddingDummy;
    private ProgressBar progressBar;
    private ViewGroup fragmentContainer;

    /**
     * Recomputed in onCreate as the inverse of showMetadataOnly, so this initial value is
     * overwritten.
     */
    private boolean showGdpr = true;
    private boolean showSocialLogin = false;
    private boolean showMetadataOnly = false;
    private boolean showContactSharing = true;

    /**
     * Index into currentMetadataList of the step on screen; onNextStep keeps it within 0..size-1.
     */
    private int currentPageIndex;

    /**
     * Ordered steps of the flow, rebuilt from scratch on each onMetadataLoaded call.
     */
    List<OnboardingMetadata> currentMetadataList = new ArrayList<>();

    @Override
    public void onBackPressed() {
        // Back closes the activity only in metadata-only mode; otherwise super is not called, so
        // the press is consumed and the current step stays.
        if (showMetadataOnly){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_flow);
        FontContainer.setFont(App.latoitalic, subtitle);
        FontContainer.setFont(App.latoBold, title, buttonSkip);
        setupToolbarForMetadata();

        // Flags must be read before loadMetadata, because onMetadataLoaded can run synchronously
        // from it and uses them to build the step list.
        showMetadataOnly = getIntent().getBooleanExtra(ARGS_SHOW_METADATA_ONLY,false);
        showContactSharing = getIntent().getBooleanExtra(ARGS_SHOW_CONTACT_SHARING,true);
        showGdpr = !showMetadataOnly;

        decideWhetherToShowSocial();
        loadMetadata();
    }

    @Override
    protected void bindView() {
        title = findViewById(R.id.toolbar_title);
        subtitle = findViewById(R.id.toolbar_subtitle);
        buttonSkip = findViewById(R.id.button_skip);
        toolbarPaddingDummy = findViewById(R.id.toolbar_padding_dummy);
        progressBar = findViewById(R.id.progress);
        fragmentContainer = findViewById(R.id.fragment_container);

        buttonSkip.setOnClickListener(view -> onSkipClicked());
    }

    private void decideWhetherToShowSocial(){
        // Always resets to false, so the social login step is never added to the list.
        showSocialLogin = false;
    }

    private void setupToolbarForMetadata(){
        title.setText(App.data.getTranslation().onboardingConfirmPreferencesTitle);
        subtitle.setText(App.data.getTranslation().onboardingConfirmPreferencesSubtitle);
        buttonSkip.setText(App.data.getTranslation().apptourSkip);
    }

    private void setupToolbarForSocial(){
        title.setText(App.data.getTranslation().onboardingSocialLoginTitle);
        subtitle.setText(App.data.getTranslation().onboardingSocialLoginSubtitle);
        buttonSkip.setText(App.data.getTranslation().apptourSkip);
    }

    /**
     * Arguments are attached before the transaction; each step is pushed on the back stack under
     * "ONBOARDING_STEP_<index>", and any exception from the transaction is logged rather than
     * thrown.
     */
    private void replaceFragment(Fragment fragment,Bundle args, String name, boolean hideAnimation) {
        try {
            if (args != null){
                fragment.setArguments(args);
            }

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The slide animation plays for every step except the social one, which passes true.
            if (!hideAnimation){
                fragmentTransaction.setCustomAnimations(R.anim.transition_drag_right,
                        R.anim.transition_push_left,
                        R.anim.transition_drag_left,
                        R.anim.transition_push_right);
            }

            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.addToBackStack(name);
            fragmentTransaction.commit();
        } catch (Exception e) {
            Log.e(TAG, " addFragment", e);
        }
    }

    private void loadMetadata(){
        showProgress();
        // The return value tells whether a request is now running; if not, the cached metadata is
        // used at once, otherwise onMetadataLoaded runs when the load event arrives.
        boolean metadataIsInProgress = OnboardingMetadataEndpoint.getOnboardingMetadata();
        if (!metadataIsInProgress){
            onMetadataLoaded(null);
        }
    }

    @Subscribe
    public void onMetadataLoaded(MetadataLoadedEvent event){
        hideProgress();

        // Only metadata that is both editable and active becomes a step.
        currentMetadataList = new ArrayList<>();
        for (OnboardingMetadata metadata : App.data.getCachedOnboardingMetadata()){
            if (metadata.canEdit() && metadata.isActive()){
                currentMetadataList.add(metadata);
            }
        }

        // Resulting order: social first, then metadata steps, then contact sharing, with GDPR
        // always last when present.
        if (showSocialLogin){
            currentMetadataList.add(0, new OnboardingMetadata.SocialLoginMetadata());
        }

        if (showContactSharing){
            currentMetadataList.add(new OnboardingMetadata.ContactSharingMetadata());
        }

        if (showGdpr){
            currentMetadataList.add(new OnboardingMetadata.GDPROnboardingMetadata());
        }

        // Max is one more than the step count and showStep sets index+1, so with 3 steps the bar
        // reads 1/4, 2/4, 3/4.
        progressBar.setMax(currentMetadataList.size() + 1);

        // With no steps at all the activity closes without showing any screen.
        if (currentMetadataList.size() == 0){
            finish();
        }else{
            startOnboarding();
        }
    }

    private void startOnboarding(){
        currentPageIndex = 0;
        showStep();
    }

    private void showStep(){
        progressBar.setProgress(currentPageIndex+1);
        OnboardingMetadata onboardingStep = currentMetadataList.get(currentPageIndex);
        if (onboardingStep instanceof OnboardingMetadata.GDPROnboardingMetadata){
            showGdprScreen();
        }else if (onboardingStep instanceof OnboardingMetadata.ContactSharingMetadata){
            showContactSharingScreen();
        }else if (onboardingStep instanceof OnboardingMetadata.SocialLoginMetadata){
            showSocialScreen();
        }else{
            // Anything that is not one of the three special step types is treated as a metadata
            // question.
            if(onboardingStep != null){
                showMetadataScreen(onboardingStep);
            }
        }
    }

    private void showSocialScreen(){
        setupToolbarForSocial();
        replaceFragment(new OnboardingSocialLoginFragment(), new Bundle(), "ONBOARDING_STEP_" + currentPageIndex, true);
    }

    private void showMetadataScreen(OnboardingMetadata metadata){
        setupToolbarForMetadata();
        if (metadata != null) {
            Fragment screen = new OnboardingMetadataFragment();

            Bundle bundle = new Bundle();
            // Integer flags count as true only when equal to 1; single choice is the negation of
            // can-pick-multiple, so any value other than 1 gives a single-choice screen. The name
            // comes from the "en" entry of the locale map.
            bundle.putInt("ARGS_METADATA_ID", metadata.getMetadataId());
            bundle.putString("ARGS_METADATA_NAME", metadata.getLocaleToNamesMap().get("en"));
            bundle.putBoolean("ARGS_METADATA_IS_FREEFORM", metadata.getIsFreeform() == 1);
            bundle.putBoolean("ARGS_METADATA_IS_SINGLE_CHOICE", metadata.getCanPickMultiple() != 1);
            bundle.putBoolean("ARGS_METADATA_IS_FREEFORM_ALLOWED", metadata.getCanAllowFreeform() == 1);

            replaceFragment(screen, bundle, "ONBOARDING_STEP_" + currentPageIndex, false);
        }
    }

    private void showGdprScreen(){
        setupToolbarForGdpr();
        Fragment screen = new GdprConsentFragment();
        replaceFragment(screen, new Bundle(), "ONBOARDING_STEP_" + currentPageIndex, false);
    }

    private void showContactSharingScreen(){
        setupToolbarForContactSharing();
        Fragment screen = new OnboardingContactSharingFragment();
        replaceFragment(screen, new Bundle(), "ONBOARDING_STEP_" + currentPageIndex, false);
    }

    private void setupToolbarForGdpr(){
        // The GDPR toolbar hides subtitle and skip, so the consent step cannot be skipped from the
        // toolbar.
        subtitle.setVisibility(View.GONE);
        buttonSkip.setVisibility(View.GONE);
        toolbarPaddingDummy.setVisibility(View.GONE);
        title.setText(App.data.getTranslation().dataConsentFormTitle);
    }

    private void setupToolbarForContactSharing(){
        subtitle.setVisibility(View.GONE);
        // Contact sharing hides the subtitle but keeps skip visible, so this step can be passed
        // over.
        buttonSkip.setVisibility(View.VISIBLE);
        toolbarPaddingDummy.setVisibility(View.GONE);
        title.setText(App.data.getTranslation().contactDetails);
    }

    @Subscribe
    public void onNextStep(NextStepEvent event){
        // On the last step it finishes instead of advancing: with 3 steps, index 2 gives 2+1 == 3.
        if (currentPageIndex+1 == currentMetadataList.size()){
            finish();
            return;
        }
        // Math.min clamps the cursor to the last valid index.
        currentPageIndex = Math.min(currentMetadataList.size()-1, currentPageIndex+1);
        showStep();
    }

    private void onSkipClicked(){
        // Skip advances exactly as a NextStepEvent does; the null event is fine because onNextStep
        // never reads it.
        onNextStep(null);
    }

    @Subscribe
    @SuppressWarnings("unused")
    public void onOnboardingComplete(OnboardingCompleteEvent event){
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onApiCallFailed(ApiCallFailedEvent event) {
        hideProgress();
        if ("TAG_GET_METADATA".equalsIgnoreCase(event.getTag())){
            onMetadataLoaded(null);
        }
    }

    public void showSkipButton() {
        buttonSkip.setVisibility(View.VISIBLE);
    }

    public void hideSkipButton() {
        // INVISIBLE keeps the button's layout space, unlike the GONE used by the toolbar setup
        // methods.
        buttonSkip.setVisibility(View.INVISIBLE);
    }
}
