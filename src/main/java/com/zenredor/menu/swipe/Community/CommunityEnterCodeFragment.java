/*
 * Shows an overlay where the user types a code for a community, checks it with the server and then
 * joins that community's container. initResources fills the texts from translations, switching to
 * the password variants when the "communityType" argument is "password". It also wires a two-step
 * request chain: postRefcode checks the code, and only if that call succeeds does putContainerJoin
 * join the container whose id came back. setFragment reads "communityId" from the arguments, and
 * the submit handler parses that value. After a successful join, the shared app data, the
 * signed-in user and the SwipeFragment flags are updated, and the back stack is popped down
 * through SwipeFragment.
 */
package com.zenredor.menu.swipe.Community;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.postmodels.PostRefcode;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Overlay that requests either a Grip-Code or a container password from the user
 */
public class CommunityEnterCodeFragment extends BaseFragmentNew
{
    public static final String TAG = "CommunityEnterCodeFragment";
    /**
     * Container passed in under "BUNDLE_CONTAINER". Once the join call succeeds, it is marked
     * joined, added to the joined list and made the current container.
     */
    private Container container;
    /**
     * Community id kept as a string from the arguments. It is assigned only in setFragment and
     * parsed to an int when the code is submitted.
     */
    private String mCommunityId;
    private String mCommunityType;
    EditText et;

    @Override
    public void initResources(View v)
    {
        final Toolbar toolbar = v.findViewById(R.id.gripenter_toolbar);
        toolbar.setTitle("  " + App.data.getTranslation().privateCommunityPopupTitle);

        // Child index 1 of the toolbar is taken as its title TextView. The null check skips the
        // font when no child exists at that index.
        TextView toolbarTv = (TextView) toolbar.getChildAt(1);
        if(toolbarTv != null)
        {
            FontContainer.setFont(App.latoBold, toolbarTv);
        }

        toolbar.findViewById(R.id.toolbar_close_ibtn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                hideKeyboard();
                // The keyboard is hidden before this overlay is popped off the activity's back
                // stack, so it does not stay open over the screen below.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        final TextView descriptionTv = v.findViewById(R.id.gripenter_tv);
        this.et = v.findViewById(R.id.gripenter_et);
        final TextView errorTv = v.findViewById(R.id.gripenter_error_tv);
        final Button btn = v.findViewById(R.id.gripenter_btn);

        et.setTextColor(Properties.getInstance().getGlobalColor());

        // Resize mode shrinks the window while the soft keyboard shows, which keeps the input
        // field and button above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        descriptionTv.setText(App.getInstance().data.getTranslation().privateCommunityPopupDescription);

        btn.setText(App.getInstance().data.getTranslation().privateCommunityPopupEnterButton);

        this.et.setHint(App.getInstance().data.getTranslation().privateCommunityPopupCodeHint);

        // Type and container of the pressed community
        Bundle args = getArguments();
        // The type is read here as well as in setFragment, so the right texts can be chosen while
        // the views are being built.
        mCommunityType = args.getString("communityType");
        this.container = (Container) args.getSerializable("BUNDLE_CONTAINER");

        // The comparison ignores case, so "Password" also matches. A missing or different type
        // keeps the private community texts set above.
        if(mCommunityType != null && mCommunityType.equalsIgnoreCase("password"))
        {
            toolbar.setTitle("  " + App.data.getTranslation().passwordCommunityPopupTitle);
            descriptionTv.setText(App.data.getTranslation().passwordCommunityPopupDescription);
            btn.setText(App.data.getTranslation().passwordCommunityPopupEnterButton);
            this.et.setHint(App.data.getTranslation().passwordCommunityPopupCodeHint);
        }

        this.et.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit hides the error message left by a previous attempt.
                errorTv.setVisibility(View.INVISIBLE);
                if(s.length() > 0)                                                                  // Enable button when EditText has at least 1 char
                {
                    btn.setEnabled(true);
                } else
                {
                    btn.setEnabled(false);
                }
            }
        });

        errorTv.setVisibility(View.INVISIBLE);
        btn.setBackgroundTintList(UIUtils.getBackgroundGlobalColorList());
        // Starts disabled because the field starts empty. The watcher above enables it once at
        // least one character is present.
        btn.setEnabled(false);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Surrounding spaces are removed, so "  abc " is sent as "abc". A value made only
                // of spaces is blank and sends nothing.
                final String refcode = et.getText().toString().trim();

                if(StringUtils.isBlank(refcode))
                {
                    return;
                }

                // Disabled while the request is running so repeated taps do not send the code
                // twice. In the shown code it is enabled again only by the next edit of the text
                // field.
                btn.setEnabled(false);

                // mCommunityId must hold a decimal integer at this point, because Integer.parseInt
                // throws for null or non-numeric text.
                RetrofitApi.getInstance().getApiInterface().postRefcode(Integer.parseInt(mCommunityId), new PostRefcode(refcode))                                                                 // Check if password is correct
                        .enqueue(new Callback<BaseModel<UserLogged>>()
                        {
                            @Override
                            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response)
                            {
                                if(!response.isSuccessful())
                                {
                                    // The not-found message is the default for any unsuccessful
                                    // status, and a 404 replaces it with the incorrect-code
                                    // message. For example, a 500 shows not-found while a 404
                                    // shows incorrect.
                                    errorTv.setText(App.data.getTranslation().gripLoginCodeNotFound);
                                    if(response.code() == 404)                                      // 404 = wrong password/code
                                    {
                                        errorTv.setText(App.data.getTranslation().gripLoginIncorrect);
                                    }
                                    errorTv.setVisibility(View.VISIBLE);
                                    return;
                                }

                                // password was correct so join the container and go back
                                RetrofitApi.getInstance().getApiInterface().putContainerJoin(response.body().data.getId())               // Join container
                                        .enqueue(new Callback<BaseModel<Container>>()
                                        {
                                            @Override
                                            public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response)
                                            {
                                                if(!response.isSuccessful())
                                                {
                                                    Log.e(TAG, response.message());
                                                    // getView() is null once the fragment's view is
                                                    // destroyed, so the error text is only changed while
                                                    // the overlay is still shown.
                                                    if(getView() != null)
                                                    {
                                                        errorTv.setText(App.data.getTranslation().gripLoginCodeNotFound);
                                                        if(response.code() == 404)
                                                        {
                                                            errorTv.setText(App.data.getTranslation().gripLoginIncorrect);
                                                        }
                                                        errorTv.setVisibility(View.VISIBLE);
                                                    }
                                                    return;
                                                }

                                                // Local state changes only after the server has
                                                // confirmed the join. The container is flagged
                                                // joined, appended to the shared joined list and set
                                                // as the signed-in user's current container.
                                                CommunityEnterCodeFragment.this.container.setHasJoined(true);
                                                App.getInstance().data.getUserJoinedContainers().add(CommunityEnterCodeFragment.this.container);
                                                App.getInstance().getSignedInUser().setCurrentContainerId(CommunityEnterCodeFragment.this.container.getId());

                                                // The broadcast tells receivers of this action to
                                                // clear their lists, and then the container becomes
                                                // the app's active one.
                                                LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_CLEAR_LIST"));
                                                App.getInstance().data.setContainer(CommunityEnterCodeFragment.this.container);

                                                // The offline cache is dropped and both
                                                // SwipeFragment flags are set before setFragment
                                                // runs, so the swipe screen rebuilds for the new
                                                // container.
                                                App.getInstance().data.clearOfflineCache();
                                                SwipeFragment.getInstance().communityFilterChanged = true;
                                                SwipeFragment.getInstance().cardStackChanged = true;
                                                SwipeFragment.getInstance().setFragment();

                                                if(CommunityEnterCodeFragment.this.getActivity() != null)
                                                {
                                                    // Flag 1 is
                                                    // FragmentManager.POP_BACK_STACK_INCLUSIVE, so every
                                                    // entry down to and including the one named
                                                    // SwipeFragment.TAG is popped. The activity check
                                                    // skips this when the fragment is already detached.
                                                    CommunityEnterCodeFragment.this.getActivity().getSupportFragmentManager().popBackStack(SwipeFragment.TAG, 1);
                                                }
                                            }

                                            @Override
                                            public void onFailure(Call<BaseModel<Container>> call, Throwable t)
                                            {
                                                // Join request failed (e.g. lost connection)
                                                if(getView() != null)
                                                {
                                                    // Shows the incorrect-code message if the view still
                                                    // exists, then pops the back stack as on success,
                                                    // but without changing any joined state.
                                                    errorTv.setText(App.data.getTranslation().gripLoginIncorrect);
                                                    errorTv.setVisibility(View.VISIBLE);
                                                }
                                                if(CommunityEnterCodeFragment.this.getActivity() != null)
                                                {
                                                    CommunityEnterCodeFragment.this.getActivity().getSupportFragmentManager().popBackStack(SwipeFragment.TAG, 1);
                                                }
                                            }
                                        });
                            }

                            @Override
                            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t)
                            {
                                // Password check failed as there was no response
                                if(getView() != null)
                                {
                                    // When the check gets no response, the incorrect-code message
                                    // is shown and the overlay stays open.
                                    errorTv.setText(App.data.getTranslation().gripLoginIncorrect);
                                    errorTv.setVisibility(View.VISIBLE);
                                }
                                Log.e(TAG, String.valueOf(t.getMessage()));
                            }
                        });
            }
        });

        FontContainer.setFont(App.latoRegular, descriptionTv, this.et, errorTv, btn);
    }

    /**
     * Shows the keyboard and reads the id and type from the arguments. mCommunityId is only
     * assigned here, so the submit handler depends on this having run before the button is
     * pressed.
     */
    @Override
    public void setFragment()
    {
        // Show the keyboard for entering the code
        showKeyboard();

        // Passing over ID of pressed community
        Bundle args = getArguments();
        mCommunityId = args.getString("communityId");
        mCommunityType = args.getString("communityType");
    }

    /**
     * When overlay is closing hide keyboards
     */
    @Override
    public void onPause()
    {
        // Hiding the keyboard on pause covers every way the overlay leaves the foreground, not
        // only the close button.
        hideKeyboard();
        super.onPause();
    }

    @Override
    protected void bindView(View inflatedView)
    {

    }

    @Override
    public int getLayoutResource()
    {
        return R.layout.fragment_gripcode_enter;
    }
}
