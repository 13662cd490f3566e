/*
 * Shows a full-screen match dialog for the user passed in the arguments, with buttons to send a
 * chat message, request a meeting or keep swiping. onCreateView fills the texts from the
 * translation table, putting the user's name in place of the <NAME> placeholder. It also asks the
 * server whether a meeting is available, and the answer decides whether the meeting button shows.
 * onResume posts a "yes" answer for the user in the given community, through the manual endpoint
 * when the match is artificial. An answerPosted flag, kept across saved state, stops that answer
 * from being sent twice. Button clicks report to an optional MatchDialogListener.
 */
package com.zenredor.menu.swipe;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.Answer;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.MeetingAvailable;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.postmodels.PostChatMessage;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SwipeMatchDialogFragment extends DialogFragment {

    private TextView titleTv;
    private TextView subTitleTv;
    private EditText suggestedTv;
    private Button messageBtn;
    private Button cancelBtn;
    private Button mRequestMeetingBtn;

    private View buttonsContainer;

    private User user;
    private long userId = -1;
    /**
     * Stays 0 when the "BUNDLE_COMMUNITY" argument is missing, because getLong returns 0 for an
     * absent key.
     */
    private long community = 0;
    /**
     * Selects postAnswerManual instead of postAnswer in onResume; false when the argument is
     * missing.
     */
    private boolean artificial;
    /**
     * Set before the answer request is sent and reset only when that request fails, so a retry
     * happens on the next resume.
     */
    private boolean answerPosted;

    private MatchDialogListener mMatchDialogListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_fragment_match, container, false);

        // A missing bundle or a value of the wrong type is caught here and leaves user null, which
        // the check below handles.
        try {
            user = (User) getArguments().getSerializable("BUNDLE_USER");
            community = getArguments().getLong("BUNDLE_COMMUNITY");
            artificial = getArguments().getBoolean("BUNDLE_ARTIFICIAL_MATCH");
        } catch (Exception e){
            e.printStackTrace();
        }

        titleTv = view.findViewById(R.id.dialog_fragment_match_text2_tv);
        subTitleTv = view.findViewById(R.id.dialog_fragment_match_text3_tv);
        suggestedTv = view.findViewById(R.id.dialog_match_suggested_tv);
        messageBtn = view.findViewById(R.id.dialog_fragment_match_message_btn);
        cancelBtn = view.findViewById(R.id.dialog_fragment_match_cancel_btn);
        mRequestMeetingBtn = view.findViewById(R.id.dialog_fragment_match_request_meeting_btn);


        buttonsContainer = view.findViewById(R.id.buttons_container);
        UIUtils.setBackgroundDrawableSpecialGlobalTint(buttonsContainer);
        UIUtils.setBackgroundDrawableGlobalTint(messageBtn);
        UIUtils.setBackgroundDrawableGlobalTint(cancelBtn);
        UIUtils.setBackgroundDrawableGlobalTint(mRequestMeetingBtn);

        FontContainer.setFont(App.latoBold,
                titleTv,
                messageBtn,
                cancelBtn,
                mRequestMeetingBtn);

        FontContainer.setFont(App.latoRegular,
                subTitleTv,
                suggestedTv);

        titleTv.setText(App.getInstance().data.getTranslation().matchCongratulationsText);
        cancelBtn.setText(App.getInstance().data.getTranslation().matchKeepSwipingButtonTitle);
        messageBtn.setText(App.getInstance().data.getTranslation().matchSendMessageButtonTitle);

        // When chat is disabled the message button is removed from the layout entirely, not just
        // hidden.
        messageBtn.setVisibility(App.getInstance().data.isChatEnabled() ? View.VISIBLE : View.GONE);

        mRequestMeetingBtn.setText(App.getInstance().data.getTranslation().meetingsNewMeetingRequestButton);

        if (user != null) {
            // A null name becomes an empty string; for example, a template "Hi <NAME>" with no
            // name yields "Hi ".
            suggestedTv.setText(App.getInstance().data.getTranslation().matchHandshakeMsgFallback.replace("<NAME>", user.getName() == null ? "" : user.getName()));
        }

        // Without a user the dialog returns before any click handler or request is set up, and
        // onResume skips the answer too.
        if (user == null){
            Toast.makeText(getActivity(), App.getInstance().data.getTranslation().errorUnknownError, Toast.LENGTH_SHORT).show();
            return view;
        }

        String text = App.getInstance().data.getTranslation().matchMutualInterestText.replace("<NAME>", user.getName() == null ? "" : user.getName());
        subTitleTv.setText(text);

        suggestedTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // Until this answers, the meeting button keeps its layout visibility. A failed call or an
        // unsuccessful response leaves it unchanged.
        RetrofitApi.getInstance()
                .getApiInterface()
                .getMeetingAvailability(user.getId().intValue(), null)
                .enqueue(new Callback<BaseModel<MeetingAvailable>>() {
                    @Override
                    public void onResponse(Call<BaseModel<MeetingAvailable>> call, Response<BaseModel<MeetingAvailable>> response) {
                        if (!response.isSuccessful()) {
                            Log.e("", response.message());
                        } else {
                            // The button shows only when the server reports availability and the
                            // user's canMeet is exactly 1; any other value hides it.
                            if (response.body().data.getMeetingAvailable()  && user.getCanMeet() == 1) {
                                mRequestMeetingBtn.setVisibility(View.VISIBLE);
                            } else {
                                mRequestMeetingBtn.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseModel<MeetingAvailable>> call, Throwable t) {

                    }
                });

        messageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the edited suggestion, trimmed. The dialog closes right away without
                // waiting for the result, and a failed send shows an error toast.
                final Context appContext = view.getContext().getApplicationContext();
                // The user's id goes both in the request path and in the message body. The toasts
                // use the application context captured above because the callback can run after
                // dismiss, when the fragment's own context is gone.
                RetrofitApi.getInstance().getApiInterface().postChatMessagesCall(user.getId().intValue(), new PostChatMessage(user.getId().intValue(), suggestedTv.getText().toString().trim())).enqueue(new Callback<BaseModel<MessageReturn>>() {
                    @Override
                    public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                        if (!response.isSuccessful()) {
                            Toast.makeText(appContext, App.getInstance().data.getTranslation().errorUnknownError, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                        Toast.makeText(appContext, App.getInstance().data.getTranslation().errorUnknownError, Toast.LENGTH_SHORT).show();
                    }
                });

                dismiss();
            }
        });

        mRequestMeetingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener, for example after the fragment is recreated, the click only
                // closes the dialog.
                if (mMatchDialogListener != null) {
                    mMatchDialogListener.onMatchDialogRequestMeeting(user);
                }
                // The dialog closes whether or not a listener handled the request.
                dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed first, then the listener is told that the user chose to
                // keep swiping.
                SwipeMatchDialogFragment.this.dismiss();

                if (mMatchDialogListener != null) {
                    mMatchDialogListener.onMatchDialogCancel(user);
                }
            }
        });

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must run in onCreate, before the dialog is built; the theme makes the dialog
        // translucent and full screen without a title bar.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Restoring the flag stops a recreated dialog from posting the same answer again.
        if (savedInstanceState != null) {
            answerPosted = savedInstanceState.getBoolean("STATE_ANSWER_POSTED");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("STATE_ANSWER_POSTED", answerPosted);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs each time the dialog returns to the foreground, but the "yes" answer is
        // posted only once unless the previous attempt failed.
        if (user == null || answerPosted) return;
        // The flag is set before the request completes, so a resume while the call is still in
        // flight does not post twice. An unsuccessful HTTP response keeps the flag set and is only
        // logged.
        answerPosted = true;
        if(artificial) {
            RetrofitApi.getInstance().getApiInterface().postAnswerManual(community, "yes", user.getId().intValue()).enqueue(new Callback<BaseModel<Answer>>() {
                @Override
                public void onResponse(Call<BaseModel<Answer>> call, Response<BaseModel<Answer>> response) {
                    if (!response.isSuccessful()) {
                        Log.e(com.zenredor.util.model.User.TAG, response.message());
                    }
                }

                @Override
                public void onFailure(Call<BaseModel<Answer>> call, Throwable t) {
                    Log.e(com.zenredor.util.model.User.TAG, "Posting the answer failed", t);
                    answerPosted = false;
                }
            });
        }
        else {
            RetrofitApi.getInstance().getApiInterface().postAnswer(community, "yes", user.getId().intValue()).enqueue(new Callback<BaseModel<Answer>>() {
                @Override
                public void onResponse(Call<BaseModel<Answer>> call, Response<BaseModel<Answer>> response) {
                    if (!response.isSuccessful()) {
                        Log.e(com.zenredor.util.model.User.TAG, response.message());
                    }
                }

                @Override
                public void onFailure(Call<BaseModel<Answer>> call, Throwable t) {
                    Log.e(com.zenredor.util.model.User.TAG, "Posting the answer failed", t);
                    answerPosted = false;
                }
            });

        }
    }



    /**
     * The listener lives only in this instance and is not kept in saved state, so the caller sets
     * it after creating the dialog.
     */
    public void setMatchDialogListener(MatchDialogListener listener) {
        mMatchDialogListener = listener;
    }

    @Override
    public void show(FragmentManager fm, String tag) {
        try {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each callback receives the matched user from the arguments.
     */
    public interface MatchDialogListener {
        void onMatchDialogMessage(User user);
        void onMatchDialogRequestMeeting(User user);
        void onMatchDialogCancel(User user);
    }
}
