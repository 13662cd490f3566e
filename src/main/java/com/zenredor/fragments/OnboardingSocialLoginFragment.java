/*
 * Shows an onboarding step that offers to connect Facebook or LinkedIn to the user's profile, or
 * to skip it with Next. Properties flags decide whether each connect button appears, and the
 * sponsor image comes from a configured URL, a bundled drawable, or is hidden. Facebook connects
 * by getting or reusing an access token, storing it in App.data and calling
 * SocialLoginEndpoint.updateProfileWithFacebook. LinkedIn opens a dialog fragment in
 * profile-update mode. The step advances by posting NextStepEvent when
 * ProfileSocialUpdateCompletedEvent arrives or Next is tapped.
 */
package com.zenredor.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.onboarding.NextStepEvent;
import com.zenredor.eventbus.onboarding.ProfileSocialUpdateCompletedEvent;
import com.zenredor.login.LinkedInDialogFragment;
import com.zenredor.networking.SocialLoginEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.UserLogged;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OnboardingSocialLoginFragment extends BaseFragmentNew
{

    public static final String ARGS_NAME = "ARGS_NAME";

    public static final String ARGS_IMAGE_URL = "ARGS_IMAGE_URL";

    private TextView description;
    private Button linkedinButton, facebookButton, nextButton;
    private ImageView sponsorImage;

    /**
     * Created in initResources; onActivityResult forwards the Facebook login result to it, so it
     * must exist before that login returns.
     */
    private CallbackManager fbCallbackManager;
    private LinkedInDialogFragment linkedInDialogFragment;

    @Override
    public int getLayoutResource()
    {
        return R.layout.fragment_onboarding_social_login;
    }

    @Override
    public void setFragment()
    {

    }

    @Override
    public void initResources(View view)
    {
        FontContainer.setFont(App.latoBold
            , nextButton);

        FontContainer.setFont(App.latoRegular
            , facebookButton
            , linkedinButton
            , description
        );

        getArguments().getString(ARGS_NAME);
        getArguments().getString(ARGS_IMAGE_URL);

        description.setText(App.data.getTranslation().onboardingSocialLoginDescription);

        facebookButton.setText(App.data.getTranslation().whitelabelSocialMediaConnectWithFacebook);
        // Each connect button is shown only when its Properties flag is enabled.
        facebookButton.setVisibility(Properties.getInstance().getFacebookLoginEnabled() ? View.VISIBLE : View.GONE);

        linkedinButton.setText(App.data.getTranslation().whitelabelSocialMediaConnectWithLinkedIn);
        linkedinButton.setVisibility(!Properties.getInstance().getLinkedILoginEnabled() ? View.GONE : View.VISIBLE);

        nextButton.setText(App.data.getTranslation().apptourNext);
        UIUtils.setBackgroundDrawableGlobalTint(nextButton);

        // A configured logo URL wins. Without one, the string resource set to "false" (in any
        // case) hides the image; any other value shows the bundled drawable.
        if (TextUtils.isEmpty(Properties.getInstance().getSponsorLogoUrl()))
        {
            if (getResources().getString(R.string.grip_has_sponsor_banner).equalsIgnoreCase("false"))
            {
                sponsorImage.setVisibility(View.GONE);
            }
            else
            {
                GlideUtils.loadImage(sponsorImage, R.drawable.image_sponsor, App.IMAGE_TRANSFORM_TYPE.NONE, true);
            }
        }
        else
        {
            GlideUtils.loadImage(sponsorImage, Properties.getInstance().getSponsorLogoUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
        }

        fbCallbackManager = CallbackManager.Factory.create();
    }

    private void onNextClicked()
    {
        EventBus.getDefault().post(new NextStepEvent());
    }

    private void onFacebookClick(View view)
    {
        ((BaseActivityNew) getActivity()).showProgress();
        // A new Facebook login is started only when there is no token or it has expired; otherwise
        // the current token is used and the profile update is called directly.
        if (AccessToken.getCurrentAccessToken() == null || AccessToken.getCurrentAccessToken().isExpired())
        {
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>()
            {
                @Override
                public void onSuccess(LoginResult facebookLoginResult)
                {
                    String facebookToken = facebookLoginResult.getAccessToken().getToken();

                    // The token is stored and saved before the update request, which runs
                    // asynchronously.
                    App.data.setFbToken(facebookToken);
                    App.getInstance().saveDataAsync();
                    SocialLoginEndpoint.updateProfileWithFacebook();
                }

                @Override
                public void onCancel()
                {
                    //callback when user cancels login process
                }

                @Override
                public void onError(FacebookException error)
                {
                    error.printStackTrace();
                }
            });

            // The login result returns through onActivityResult, which hands it to
            // fbCallbackManager and from there to the callback above.
            loginManager.logInWithReadPermissions(getActivity(), null);
        }
        else
        {
            SocialLoginEndpoint.updateProfileWithFacebook();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Any activity result disables both connect buttons before the result is forwarded,
        // whatever the request code.
        linkedinButton.setEnabled(false);
        facebookButton.setEnabled(false);

        fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void onLinkedInClick(View view)
    {
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // Adding the dialog to the back stack lets the back key close it.
        fragmentTransaction.addToBackStack(null);

        linkedInDialogFragment = new LinkedInDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("ARGS_IS_UPDATE_PROFILE_ONLY", true);
        linkedInDialogFragment.setArguments(bundle);
        linkedInDialogFragment.setOnLinkedInDialogListener(new LinkedInDialogFragment.OnLinkedInDialogListener()
        {
            @Override
            public void onLoginSuccess(UserLogged user)
            {
                // Success only closes the dialog; the step advances when the profile-updated event
                // arrives.
                if (linkedInDialogFragment != null)
                {
                    linkedInDialogFragment.dismiss();
                }
            }

            @Override
            public void onLoginError()
            {
                // On error a message is shown and the dialog is not dismissed here.
                showAndLogError(App.data.getTranslation().gripErrorSocialMedia);
            }
        });
        linkedInDialogFragment.show(fragmentTransaction, linkedInDialogFragment.getClass().getSimpleName());
    }

    @Subscribe
    public void onProfileUpdated(ProfileSocialUpdateCompletedEvent profileSocialUpdateCompletedEvent)
    {
        EventBus.getDefault().post(new NextStepEvent());
    }

    /**
     * This overload shares its name with the one above, but EventBus dispatches by parameter type,
     * so this one handles ApiCallFailedEvent and closes the LinkedIn dialog if one was opened.
     */
    @Subscribe
    public void onProfileUpdated(ApiCallFailedEvent apiCallFailedEvent)
    {
        if(linkedInDialogFragment != null)
        {
            linkedInDialogFragment.dismiss();
        }
    }

    @Override
    protected void bindView(View view)
    {
        sponsorImage = view.findViewById(R.id.sponsor_image);
        nextButton = view.findViewById(R.id.next_button);

        description = view.findViewById(R.id.description);
        linkedinButton = view.findViewById(R.id.connect_linkedin_button);
        facebookButton = view.findViewById(R.id.connect_facebook_button);
    
        // The click handlers pass the clicked view on, but none of them uses it.
        nextButton.setOnClickListener(clickedView -> onNextClicked());
        facebookButton.setOnClickListener(clickedView -> onFacebookClick(clickedView));
        linkedinButton.setOnClickListener(clickedView -> onLinkedInClick(clickedView));
    }
    
}
