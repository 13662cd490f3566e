/*
 * Runs a one-to-one chat screen: it shows the message list for the other user identified by
 * thingId, sends new messages, and fills an overlay with a connection panel, the next meeting with
 * that user or a meeting-request banner. Messages are requested through ChatEndpoint, and each
 * ChatMessagesLoadedEvent refreshes the adapter and arms a one-shot Timer whose task requests the
 * next load, so polling continues while load events keep arriving and is halted in onPause. Sends
 * go directly to the API, and sendingCount counts requests in flight so a poll is deferred while
 * any is pending. Several Retrofit callbacks and event-bus subscribers redraw the shared
 * meetingOverlay container, and whichever runs last replaces what it shows.
 */
package com.zenredor.menu.chat;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.ChatMessagesLoadedEvent;
import com.zenredor.eventbus.ConnectionToUserChangedEvent;
import com.zenredor.eventbus.MeetingChangedOrCreatedEvent;
import com.zenredor.eventbus.action.ActionDoRefreshChatMessagesEvent;
import com.zenredor.eventbus.swipe.SwipeSuccessfulEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.menu.meetings.MeetingUtil;
import com.zenredor.menu.profile.detailed.DetailedProfileFragment;
import com.zenredor.networking.ChatEndpoint;
import com.zenredor.ui.ChatInterestedInYourPanel;
import com.zenredor.util.ErrorHandler;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NetworkUtils;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.adapters.ChatAdapter;
import com.zenredor.util.model.ChatMessageList;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.Answer;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingModel;
import com.zenredor.util.retrofit.models.ChatItem;
import com.zenredor.util.retrofit.models.ChatMessage;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.HostedBuyerInfo;
import com.zenredor.util.retrofit.models.Meeting;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.postmodels.PostChatMessage;
import com.zenredor.util.retrofit.postmodels.PostMeetingAccept;
import com.zenredor.util.tasks.BAsync;
import com.zenredor.util.widgets.ErrorUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements DetailedProfileInterface so that closing the profile dialog calls
 * onDetailedProfileFragmentDismissed, which clears the pause flag and restarts polling.
 */
public class ChatFragment extends BaseFragmentNew implements DetailedProfileFragment.DetailedProfileInterface {

    public static final String TAG = "com.zenredor.menu.chat.ChatFragment";
    /**
     * Taken from the CHAT_ID argument, or from the chat item's thing id. It is handed to the
     * ChatAdapter and compared with -1 in initChat.
     */
    private long chatId;
    private ListView lv;

    private Timer timer;

    private EditText inputEt;
    private ImageButton sendBtn;

    private ChatAdapter adapter;

    private ImageView chatIv;
    private TextView mTitleTv;


    private Toolbar toolbar;
    private LinearLayout mBackArrowLl;

    private LinearLayout mEmptyLl;
    private ImageView mEmptyImageIv;
    private TextView mEmptyNameTv;
    private TextView mEmptyHeadlineTv;
    private SwipeRefreshLayout srl;
    /**
     * When present, the header name and picture come from it and getUserInfo is never called, so
     * the connection and meeting fetches that hang off that call do not start from initChat.
     */
    private ChatItem chatItem;
    /**
     * Id of the other user. It is used for every message, user, connection and meeting request and
     * as the key of the cached message list. It stays 0 when there are no arguments, which the
     * profile click rejects with its > 0 test.
     */
    private long thingId = 0L;
    /**
     * Passed unchanged to the profile dialog. It is read from BUNDLE_SHOW_SWIPE_BUTTONS and
     * defaults to false.
     */
    private boolean isInterestedInYou = false;

    @Override
    public void initResources(View v) {

        toolbar = v.findViewById(R.id.toolbar);
        mTitleTv = toolbar.findViewById(R.id.toolbar_title);
        mBackArrowLl = toolbar.findViewById(R.id.toolbar_back_arrow_ll);

        mBackArrowLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the fragment is popped.
                hideKeyboard();
                getFragmentManager().popBackStack();
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                Intent intent = new Intent("UPDATE_CHAT_LIST");
                // A local broadcast with action UPDATE_CHAT_LIST lets any receiver registered for
                // it reload its list after the user leaves the chat.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
            }
        });

        mEmptyLl = v.findViewById(R.id.empty_view_ll);
        mEmptyImageIv = v.findViewById(R.id.empty_view_image_iv);
        mEmptyNameTv = v.findViewById(R.id.empty_view_name_tv);
        mEmptyHeadlineTv = v.findViewById(R.id.empty_view_headline_tv);
        chatIv = v.findViewById(R.id.fragment_chat_toolbar_iv);
        meetingOverlay = v.findViewById(R.id.meeting_overlay);

        // The empty-state panel starts hidden, and pickView decides later whether to show it or
        // the list.
        mEmptyLl.setVisibility(View.GONE);
        FontContainer.setFont(App.latoBold, mTitleTv, mEmptyNameTv);
        FontContainer.setFont(App.latoRegular, mEmptyHeadlineTv);

        // ADJUST_RESIZE makes the window shrink when the soft keyboard opens, so the list and the
        // input box stay above it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        chatIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile opens only when a chat item exists or thingId is positive. The chat
                // item's id is narrowed with intValue before it is passed.
                if (chatItem != null || thingId > 0) {
                    if (chatItem == null) {
                        MainFragmentActivity.showProfileDialog(thingId, null, null, isInterestedInYou, null, null, true, false);
                    } else {
                        MainFragmentActivity.showProfileDialog(chatItem.getThingId().intValue(), null, null, isInterestedInYou, null, null, true, false);
                    }
                }
            }
        });

        if (getArguments() != null) {
            chatItem = (ChatItem) getArguments().getSerializable("BUNDLE_CHATITEM");
            if (chatItem == null) {
                // Bundle.getLong returns 0 for a missing key, so a bundle without CHAT_ID gives
                // chatId 0, not -1.
                chatId = getArguments().getLong("CHAT_ID");
                thingId = getArguments().getLong("USER_ID");
            } else {
                // In this path chatId and thingId hold the same value, so the adapter and the API
                // calls are keyed alike.
                this.chatId = chatItem.getThingId().intValue();
                this.thingId = chatItem.getThingId().intValue();
            }
            isInterestedInYou = getArguments().getBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", false);
        }

        inputEt = v.findViewById(R.id.fragment_chat_et);
        // Any editor action sends, whatever its action id, and returning true consumes it. This
        // path calls addChatMessage directly and does not take the userNotConnected branch that
        // the send button has.
        inputEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                addChatMessage(inputEt.getText().toString(), NetworkUtils.isOnline(getContext()));
                return true;
            }
        });
        inputEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The jump to the last row is posted 500 ms after the box gains focus instead
                    // of running at once.
                    chatIv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fastScrollToBottom();
                        }
                    }, 500);
                }
            }
        });

        lv = v.findViewById(R.id.fragment_chat_lv);
        srl = v.findViewById(R.id.fragment_chat_srl);
        // Pull-to-refresh is disabled, so the SwipeRefreshLayout serves only as a spinner driven
        // by setRefreshing.
        srl.setEnabled(false);
        srl.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent, R.color.colorPrimaryLight, R.color.theme_yellow);
        inputEt.setHint(App.data.getTranslation().conversationInputHint);
        sendBtn = v.findViewById(R.id.fragment_chat_send_btn);
        sendBtn.setImageTintList(UIUtils.getTextGlobalToGreyColorList());
        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // userNotConnected is set only in getConnectionToUser. Until that reply arrives it
                // is false, and sends go straight to addChatMessage.
                if (userNotConnected) {
                    createConnectionThenSendMessage(inputEt.getText().toString());
                } else {
                    // The second argument decides the local echo: it is added only when the device
                    // reports being online. An offline send gets no echo, and its text is put back
                    // in the box if the request fails with NoInternetException.
                    addChatMessage(inputEt.getText().toString(), NetworkUtils.isOnline(getContext()));
                }
            }
        });

        inputEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every edit, so the button state always matches the current text.
                setSendBtn();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Must run after the arguments are read and lv, srl and sendBtn are found, because
        // initChat and initList use all of them.
        initChat();
        FontContainer.setFont(App.latoRegular, inputEt);
    }


    /**
     * Same logic as the chatIv click. bindView attaches it to the whole toolbar.
     */
    private void onToolbackClick() {
        if (chatItem != null || thingId > 0) {
            if (chatItem == null) {
                MainFragmentActivity.showProfileDialog(thingId, null, null, isInterestedInYou, null, null, true, false);
            } else {
                MainFragmentActivity.showProfileDialog(chatItem.getThingId().intValue(), null, null, isInterestedInYou, null, null, true, false);
            }
        }
    }


    /**
     * An empty list counts as at the top. Otherwise it compares the top edge of the first visible
     * child with 0.
     */
    private boolean listIsAtTop() {
        int childCount = lv.getChildCount();
        if (childCount == 0) return true; // empty list, return true
        return lv.getChildAt(0).getTop() == 0;
    }

    private void initChat() {
        if (chatItem != null)
            initUserInfo(chatItem.getName(), chatItem.getPictureUrl());
        else
            getUserInfo();

        // With no arguments or chatId -1, it shows the empty state and a toast and starts no
        // message load.
        if (getArguments() == null || chatId == -1) {
            pickView();
            Toast.makeText(getActivity(), "Couldn't find chat messages. Please try again.", Toast.LENGTH_SHORT).show();
        } else {
            // initList runs first so the adapter exists when onMessagesLoaded calls
            // notifyDataSetChanged. The spinner started next is stopped by onMessagesLoaded or
            // onApiCallFailed.
            initList();
            srl.setRefreshing(true);
            loadAllMessages();
        }
    }

    /**
     * Checked by the timer task and by onResume before either starts a reload.
     */
    boolean loadingAllMessages = false;

    /**
     * Starts a chain: user details fill the header and empty view, then the connection is fetched,
     * then the panel and meetings. An unsuccessful response stops the chain silently, and
     * onFailure does nothing.
     */
    private void getUserInfo() {
        RetrofitApi.getInstance().getApiInterface().getUser(App.getCurrentContainerId(), thingId).enqueue(new Callback<BaseThingModel>() {
            @Override
            public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {
                if (!response.isSuccessful())
                    return;
                // On a successful response the body is used without a null check.
                otherUser = response.body().data;
                initUserInfo(otherUser.getName(), otherUser.getPictureUrl());
                initEmptyView(otherUser.getName(), otherUser.getHeadline(), otherUser.getPictureUrl());
                getConnectionToUser();
            }

            @Override
            public void onFailure(Call<BaseThingModel> call, Throwable t) {

            }
        });
    }


    private User otherUser;
    private Connection connectionWithUser;
    /**
     * True for any connection status other than CONNECTED. The send button then creates the
     * connection before posting the message.
     */
    private boolean userNotConnected = false;

    private void getConnectionToUser() {
        RetrofitApi.getInstance().getApiInterface().getConnectionToUser(thingId).enqueue(new Callback<BaseModel<Connection>>() {
            @Override
            public void onResponse(Call<BaseModel<Connection>> call, Response<BaseModel<Connection>> response) {
                if (!response.isSuccessful())
                    return;
                connectionWithUser = response.body().data;
                // Example: a status other than CONNECTED sets the flag to true, and the next tap
                // on the send button goes through createConnectionThenSendMessage.
                userNotConnected = !(connectionWithUser.getStatus() == Connection.STATUS.CONNECTED);
                refreshConnectionUI();
                // Meeting data is fetched only after the panel is in place, so a meeting card or
                // request banner from getMeetingData replaces it.
                getMeetingData();
            }

            @Override
            public void onFailure(Call<BaseModel<Connection>> call, Throwable t) {

            }
        });
    }


    private ChatInterestedInYourPanel interestedInYourPanel;


    private void refreshConnectionUI() {
        // Returns when the fragment has no context, which guards against a reply that arrives
        // after detach.
        if (getContext() == null)
            return;
        // A new panel is built on each call, and removeAllViews drops whatever the overlay held,
        // including a meeting card.
        interestedInYourPanel = new ChatInterestedInYourPanel(getContext());
        interestedInYourPanel.setUser(otherUser);
        meetingOverlay.removeAllViews();
        meetingOverlay.addView(interestedInYourPanel);
    }


    private void initUserInfo(String name, String imageurl) {
        // The toolbar picture uses rounded corners, while initEmptyView uses a circle.
        GlideUtils.loadImage(chatIv, imageurl, App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
        mTitleTv.setText(name);
    }

    private void initEmptyView(String name, String headline, String imageurl) {
        mEmptyNameTv.setText(name);
        mEmptyHeadlineTv.setText(headline);
        GlideUtils.loadImage(mEmptyImageIv, imageurl, App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
    }


    @Override
    public boolean onBackClicked() {
        Intent intent = new Intent("UPDATE_CHAT_LIST");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        return super.onBackClicked();
    }

    @Override
    public void onResume() {
        super.onResume();
        setSendBtn();
        // This resets the counter so that a send whose callback never decremented it does not keep
        // loadMessageSince on its reschedule branch. The counter is not decremented on success
        // once the view is gone.
        sendingCount = 0;
        // A true cancelTimer means polling was stopped by onPause, so one
        // catch-up run is made here. The flag is then cleared so timer tasks may run again.
        if (!loadingAllMessages && cancelTimer)
            loadMessageSince();
        cancelTimer = false;
    }

    @Subscribe
    public void onSwipeSuccess(SwipeSuccessfulEvent event) {
        if (interestedInYourPanel != null) {
            if (event.isInterested()) {
                interestedInYourPanel.showConnected();
                interestedInYourPanel.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getMeetingData();
                    }
                }, 2500);
            } else {
                interestedInYourPanel.showSkipped();
            }
        }
    }

    @Subscribe
    public void onApiCallFailed(ApiCallFailedEvent event) {
        srl.setRefreshing(false);
        if ("TAG_POST_SWIPE".equals(event.getTag())) {
            if (interestedInYourPanel != null) {
                interestedInYourPanel.showCallFailed();
            }
        }

    }


    /**
     * Enabled only when the text has a non-whitespace character. For example, "  " disables it and
     * " hi" enables it.
     */
    protected void setSendBtn() {
        if (sendBtn != null && inputEt != null) {
            sendBtn.setEnabled(inputEt.getText().toString().length() != 0 && !TextUtils.isEmpty(inputEt.getText().toString().trim()));
        }
    }

    /**
     * The trimmed text is used only for the empty check, and the message is sent as typed. Input
     * and the send button stay disabled until a callback re-enables them.
     */
    protected void addChatMessage(final String message, boolean alsoAddLocally) {
        if (TextUtils.isEmpty(message.trim()))
            return;
        sendBtn.setEnabled(false);
        inputEt.setEnabled(false);
        new Random().nextInt(1000);

        // The list is refreshed and smooth-scrolled before the echo is added, so this scroll uses
        // the current item count.
        adapter.notifyDataSetChanged();
        updateListAndSmoothScrollToBottom();

        // The box is cleared before the request goes out. It is refilled only when a send without
        // a local echo finds no connection; otherwise retries resend the captured message string.
        inputEt.setText("");

        if (alsoAddLocally) {
            // The echo has id 0, is unread and carries the signed-in user's id as sender. It goes
            // into the App.data list kept for thingId, and the list then jumps to the last row.
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setId((long) 0);
            chatMessage.setMessage(message);
            chatMessage.setIsRead(0);
            chatMessage.setSenderId(App.getInstance().getSignedInUser().getId());
            chatMessage.setLoading(false);
            App.data.getChatMessages(thingId).add(chatMessage);
            adapter.notifyDataSetChanged();
            updateListAndFastScrollToBottom();
        }

        // Re-evaluates the empty state so the panel gives way once an echo exists.
        pickView();
        Log.d(TAG, "Send chat!");
        // The post carries the signed-in user's id and the untrimmed message for the chat with
        // thingId.
        RetrofitApi.getInstance().getApiInterface().postChatMessagesCall(thingId, new PostChatMessage(App.getInstance().getSignedInUser().getId(), message)).enqueue(new Callback<BaseModel<MessageReturn>>() {
            @Override
            public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                // UI fields are touched only while the view exists. The spinner is stopped in case
                // a load left it running.
                if (getView() != null) {
                    setSendBtn();
                    inputEt.setEnabled(true);
                    srl.setRefreshing(false);
                }

                if (!response.isSuccessful()) {
                    Log.d(TAG, response.message());
                    Log.d(TAG, "Response not succesful!");
                    // A 404 empties the whole cached message list for this user, echo included,
                    // and tells the user they are not connected.
                    if (response.code() == 404) {
                        App.data.getChatMessages(thingId).clear();
                        adapter.notifyDataSetChanged();
                        if (getContext() != null)
                            Toast.makeText(getContext(), "You are not connected to this user", Toast.LENGTH_LONG).show();
                    } else {
                        // Other error codes open a retry dialog. A retry resends with
                        // alsoAddLocally false, so no second echo is added.
                        ErrorHandler.onAPIConnectionError(getActivity(), true, new ErrorHandler.OnRetryDialogListener() {
                            @Override
                            public void onRetry() {
                                addChatMessage(message, false);
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }

                    // Decrements on the error path too, balancing the increment at the end of
                    // addChatMessage.
                    sendingCount--;
                    return;
                }
                Log.d(TAG, "On resposne success");

                if (getView() == null)
                    return;
                // The reply body is not read here. Only the adapter is refreshed.
                adapter.notifyDataSetChanged();

                sendingCount--;
            }

            @Override
            public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                Log.d(TAG, String.valueOf(t.getMessage()));
                // The counter drops before any dialog is shown, so polling is no longer held back
                // by this request.
                sendingCount--;
                // On NoInternetException the input is re-enabled and an echo stays in the list. A
                // message sent without an echo goes back into the box; otherwise the send button
                // re-enables once the user types again.
                if (!(t instanceof NoInternetException)) {
                    // A retry resends without a new echo. Cancel only re-enables input and
                    // recomputes the send button.
                    ErrorHandler.onAPIConnectionError(getActivity(), true, new ErrorHandler.OnRetryDialogListener() {
                        @Override
                        public void onRetry() {
                            addChatMessage(message, false);
                        }

                        @Override
                        public void onCancel() {
                            inputEt.setEnabled(true);
                            setSendBtn();
                        }
                    });
                } else {
                    // NO INTERNET ERROR
                    if (!alsoAddLocally) {
                        inputEt.setText(message);
                    }
                    inputEt.setEnabled(true);
                }
            }
        });
        // Retrofit on Android runs callbacks later on the main thread, so this increment happens
        // before the matching decrement in any callback.
        sendingCount++;
    }


    /**
     * Sends the answer "yes" for thingId in the current container to create the connection. Only
     * on success does it post ConnectionToUserChangedEvent, hide the panel and send the message
     * with a local echo, whatever the network state. On any failure the text stays in the box,
     * because addChatMessage is never reached.
     */
    private void createConnectionThenSendMessage(final String message) {
        RetrofitApi.getInstance().getApiInterface().postAnswerManual(App.data.getContainer().getId(), "yes", thingId).enqueue(new Callback<BaseModel<Answer>>() {
            @Override
            public void onResponse(Call<BaseModel<Answer>> call, Response<BaseModel<Answer>> response) {
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    return;
                }
                EventBus.getDefault().post(new ConnectionToUserChangedEvent());
                if (interestedInYourPanel != null) {
                    interestedInYourPanel.hideAnimated();
                }
                addChatMessage(message, true);
            }

            @Override
            public void onFailure(Call<BaseModel<Answer>> call, Throwable t) {
                // The error is shown and logged against the list view.
                ErrorUtils.showAndLogError(lv, "Error while creating connection", t.getMessage());
                t.printStackTrace();
            }
        });
    }

    private void initList() {
        // The adapter is built once with chatId. Later calls only refresh it and jump to the
        // bottom.
        if (adapter == null) {
            adapter = new ChatAdapter(getActivity(), chatId);
            lv.setAdapter(adapter);
            // The observer runs pickView on every notifyDataSetChanged, so the empty state follows
            // the item count without extra calls.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    pickView();
                }
            });
            fastScrollToBottom();
        } else {
            updateListAndFastScrollToBottom();
        }
    }

    @Subscribe
    public void onMessagesLoaded(ChatMessagesLoadedEvent event) {
        adapter.notifyDataSetChanged();
        srl.setRefreshing(false);
        updateListAndFastScrollToBottom();
        startAutoUpdate();
    }

    /**
     * Only requests the full list for thingId. The result arrives separately, and this method
     * returns nothing.
     */
    private void loadAllMessages() {
        ChatEndpoint.getInstance().getChatMessages(thingId);
    }


    @Override
    public void onPause() {
        // Stops polling before the base class pauses. onResume later runs one catch-up load.
        cancelAutoUpdate();
        super.onPause();
    }

    /**
     * Set by cancelAutoUpdate and cleared in onResume and onDetailedProfileFragmentDismissed. The
     * timer task skips its load while it is true.
     */
    boolean cancelTimer = false;

    private void cancelAutoUpdate() {
        cancelTimer = true;
        if (timer != null)
            timer.cancel();
    }

    /**
     * The timer is one-shot: it runs once, App.UPDATE_CHAT_EVERY_MS from now, on the Timer's own
     * background thread. Each call cancels the previous Timer and creates a new one.
     */
    private void startAutoUpdate() {
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        TimerTask taskon_connect = new TimerTask() {
            @Override
            public void run() {
                // The flags are read when the task fires, because Timer.cancel does not stop a
                // task that is already running. isAdded skips the load once the fragment is
                // detached.
                if (!loadingAllMessages && isAdded() && !cancelTimer)
                    loadMessageSince();
            }
        };
        // Schedules at an absolute Date of now plus App.UPDATE_CHAT_EVERY_MS.
        timer.schedule(taskon_connect, new Date(System.currentTimeMillis() + App.UPDATE_CHAT_EVERY_MS));
    }


    /**
     * Number of message posts whose callback has not yet decremented it. A nonzero value defers
     * polling, and onResume resets it to 0.
     */
    private int sendingCount;

    /**
     * Called from the timer thread and from onResume. While sends are pending it only rearms the
     * timer. Otherwise it calls loadAllMessages, so the whole list is requested each time.
     */
    private void loadMessageSince() {
        if (sendingCount != 0) {
            startAutoUpdate();
            return;
        }
        if (mGetChatMessagesAsync != null)
            mGetChatMessagesAsync.cancel(true);
        loadAllMessages();
    }


    /**
     * Set when a smooth scroll starts and consumed by the next updateListAndSmoothScrollToBottom,
     * which finishes the scroll with a jump if it fell short.
     */
    private boolean shouldHaveSmoothScrolledToBottomIfAndroidWasntSoFragmented = false;
    private View mToolbar;
    private AsyncTask<Void, Void, BAsync.Holder<ChatMessageList>> mGetChatMessagesAsync;
    /**
     * A single-slot container: each show method clears it before adding its own view.
     */
    private ViewGroup meetingOverlay;

    protected void updateListAndSmoothScrollToBottom() {
        if (adapter == null || lv == null) return;

        // It is important to remember to resume following when
        // the user navigates to the bottom of the list.
        boolean shouldSmoothScrollToBottom = lv.getChildCount() > 0 && lv.getLastVisiblePosition() == lv.getAdapter().getCount() - 1
                && lv.getChildAt(lv.getChildCount() - 1).getBottom() <= lv.getHeight();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        if (shouldSmoothScrollToBottom) {
            smoothScrollToBottom();
        } else {
            // a previous smooth scroll may not have reached the bottom
            if (lv.getAdapter() != null && shouldHaveSmoothScrolledToBottomIfAndroidWasntSoFragmented
                    && (lv.getLastVisiblePosition() != lv.getAdapter().getCount() - 1)) {
                lv.setSelection(adapter.getCount() - 1);
            }
            // Cleared whether or not the jump happened, so each smooth scroll is corrected at most
            // once.
            shouldHaveSmoothScrolledToBottomIfAndroidWasntSoFragmented = false;
        }
    }

    private void smoothScrollToBottom() {
        if (lv != null && adapter != null) {
            shouldHaveSmoothScrolledToBottomIfAndroidWasntSoFragmented = true;
            // Targets the current last index, adapter count minus one.
            lv.smoothScrollToPosition(adapter.getCount() - 1);
        }
    }

    protected void updateListAndFastScrollToBottom() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Also re-runs pickView, which the adapter observer runs as well.
            pickView();
        }
        fastScrollToBottom();
    }

    private void fastScrollToBottom() {
        if (lv == null || adapter == null) return;
        // setSelection jumps to the last row without animation.
        lv.setSelection(adapter.getCount() - 1);
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDetailedProfileFragmentDismissed() {
        cancelTimer = false;
        startAutoUpdate();
    }


    private void initEmptyView() {
        // Fills the empty state only from a chat item, with a blank headline. Without one it keeps
        // whatever the three-argument version set from the fetched user.
        if (chatItem != null) {
            GlideUtils.loadImage(mEmptyImageIv, chatItem.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
            mEmptyNameTv.setText(chatItem.getName());
            mEmptyHeadlineTv.setText("");
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_chat;
    }

    @Override
    public void setFragment() {
    }

    @Override
    protected void bindView(View rootView) {
        mToolbar = rootView.findViewById(R.id.toolbar);
        // The whole toolbar opens the profile, the same as tapping the picture.
        mToolbar.setOnClickListener(v -> onToolbackClick());
    }

    private void pickView() {
        // A missing adapter counts as empty. The empty panel is refilled from the chat item each
        // time it is shown.
        if (adapter == null || adapter.getCount() <= 0) {
            initEmptyView();
            mEmptyLl.setVisibility(View.VISIBLE);
            lv.setVisibility(View.GONE);
        } else {
            mEmptyLl.setVisibility(View.GONE);
            lv.setVisibility(View.VISIBLE);
        }
    }

    // MEETING
    public void getMeetingData() {
        // Uses the chat item's id when one exists and thingId otherwise. In the chat-item path
        // both hold the same value.
        RetrofitApi.getInstance().getApiInterface().getMeetingWithUser(chatItem == null ? thingId : chatItem.getThingId().intValue()).enqueue(new Callback<BaseArrayModel<Meeting>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<Meeting>> call, Response<BaseArrayModel<Meeting>> response) {
                // An unsuccessful response is only logged. Retrofit returns a null body for it, so
                // the next check returns.
                if (!response.isSuccessful())
                    Log.e(TAG, response.message());
                // With no meetings at all it returns without changing the overlay or offering the
                // request banner.
                if (response.body() == null || response.body().data == null || response.body().data.size() == 0)
                    return;
                // sort meetings and take most relevant
                List<Meeting> cleandList = new ArrayList<Meeting>();
                for (Meeting meeting : response.body().data) {
                    // Keeps pending or scheduled meetings whose start lies after now. For example,
                    // a pending meeting that began an hour ago is dropped.
                    if ((meeting.isPending() || meeting.isScheduled()) && meeting.getDateStartMillis() > System.currentTimeMillis()) // only upcoming scheduled and pending meetings
                        cleandList.add(meeting);
                }
                Collections.sort(cleandList, new MeetingStartTimeComparatorAsc());
                if (cleandList.size() == 0) {
                    // No upcoming meeting: the current overlay child slides away, and the user is
                    // fetched to decide on the request banner.
                    hideMeeting();
                    // Without a current container no request banner is offered.
                    if (App.data.getContainer() == null) return;
                    RetrofitApi.getInstance().getApiInterface().getUser(App.data.getContainer().getId(), chatItem == null ? thingId : chatItem.getThingId().intValue()).enqueue(new Callback<BaseThingModel>() {
                        @Override
                        public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {
                            if (!response.isSuccessful())
                                return;
                            User user = response.body().data;
                            // The banner needs canMeet equal to 1 and either no hosted-buyer info
                            // or an open phase.
                            if (user.getCanMeet().intValue() == 1) {
                                HostedBuyerInfo hostedBuyerInfo = App.data.getHostedBuyerInfo();
                                if (hostedBuyerInfo == null || hostedBuyerInfo.isOpenPhase())
                                    showRequestMeeting(user);
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseThingModel> call, Throwable t) {

                        }
                    });
                } else {
                    showMeeting(cleandList.get(0));
                }

            }

            @Override
            public void onFailure(Call<BaseArrayModel<Meeting>> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    private void showRequestMeeting(final User user) {
        // Replies can arrive after the fragment leaves, so it bails out when detached, removing or
        // without a context.
        if (isDetached() || isRemoving() || getContext() == null) return;
        View container = LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_request_meeting, null);
        TextView tv = container.findViewById(R.id.text);
        FontContainer.setFont(App.latoBold, tv);
        tv.setText(App.data.getTranslation().matchMutualRequestButton);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeetingUtil meetingUtil = App.getInstance().meetingUtil;
                // Checks the meeting limit for the other user. Only onMeetingLimitNotHit acts,
                // opening CreateMeetingFragment with that user, and onMeetingLimitHit does nothing
                // here.
                MeetingUtil.getInstance().checkMeetingLimit(getActivity(), user.getId().intValue(), null, new MeetingUtil.OnMeetingLimit() {
                    @Override
                    public void onMeetingLimitNotHit() {
                        CreateMeetingFragment fragment = new CreateMeetingFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("user", user);
                        getMainFragmentActivity().addFragment(fragment, bundle, CreateMeetingFragment.class.getName(), "Right", "Left");
                    }

                    @Override
                    public void onMeetingLimitHit() {

                    }
                });
            }
        });

        // Replaces any panel or card and slides the banner down from 48 dp above its place over
        // 500 ms.
        meetingOverlay.removeAllViews();
        meetingOverlay.addView(container);
        container.setTranslationY(-UIUtils.dpToPx(48));
        container.animate().translationY(0).setDuration(500).start();
    }

    /**
     * Binds one meeting card and keeps the Meeting object, whose status it changes locally after
     * an accept.
     */
    class MeetingViewHolder {

        TextView dateText;
        TextView locationText;
        TextView statusText;
        Button buttonAccept;
        Button buttonDecline;
        Button buttonReschedule;
        ProgressBar progress;
        View buttonsContainer;
        View buttonsContainerTop;

        private View itemView;
        private Meeting meeting;

        /**
         * bindView must come first, because the font and label calls use the fields it assigns.
         */
        public MeetingViewHolder(View view, Meeting meeting) {
            itemView = view;
            this.meeting = meeting;
            bindView(view);
            FontContainer.setFont(App.latoBold, buttonAccept, buttonDecline, buttonReschedule);
            FontContainer.setFont(App.latoRegular, statusText, locationText, dateText);
            buttonAccept.setText(App.data.getTranslation().meetingsAcceptButton);
            buttonDecline.setText(App.data.getTranslation().meetingsDeclineButton);
            buttonReschedule.setText(App.data.getTranslation().meetingsRescheduleButton);
            refreshUI();
        }

        protected void bindView(View view) {
            dateText = view.findViewById(R.id.date_text);
            locationText = view.findViewById(R.id.location_text);
            statusText = view.findViewById(R.id.status);
            buttonDecline = view.findViewById(R.id.button_decline);
            buttonAccept = view.findViewById(R.id.button_accept);
            buttonReschedule = view.findViewById(R.id.button_reschedule);
            buttonsContainer = view.findViewById(R.id.buttons_container);
            buttonsContainerTop = view.findViewById(R.id.buttons_top_container);
            progress = view.findViewById(R.id.progress);
            buttonAccept.setOnClickListener(v -> {
                // Ended meetings are refused locally with an error. The decline button has no such
                // check.
                if (meeting.hasEnded()) {
                    MainFragmentActivity.getInstance().showAndLogError(App.data.getTranslation().meetingActionUnavailableError);
                    return;
                }
                // The progress bar replaces the buttons for the length of the request.
                progress.setVisibility(View.VISIBLE);
                buttonsContainer.setVisibility(View.GONE);
                RetrofitApi.getInstance().getApiInterface().acceptOrDeclineMeeting(String.valueOf(meeting.getMeetingId()), App.getCurrentUserIdString(), new PostMeetingAccept("accepted")).enqueue(new Callback<BaseModel<MessageReturn>>() {
                    @Override
                    public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                        if (!response.isSuccessful()) {
                            // A 400 shows the action-unavailable message. Every unsuccessful
                            // response brings the buttons back.
                            if (response.code() == 400) {
                                MainFragmentActivity.getInstance().showAndLogError(App.data.getTranslation().meetingActionUnavailableError);
                            }
                            progress.setVisibility(View.GONE);
                            buttonsContainer.setVisibility(View.VISIBLE);
                            return;
                        }
                        // The menu indicator stays on while the count returned by
                        // setActionNeededMeetingsMinusOne is above zero.
                        if (App.getInstance().getSignedInUser().setActionNeededMeetingsMinusOne() > 0) {
                            MenuFragment.toggleMeetingIndicator(true);
                        } else {
                            MenuFragment.toggleMeetingIndicator(false);
                        }
                        // The status is changed locally so refreshUI shows the scheduled label,
                        // and the top button row is hidden.
                        meeting.setStatus("accepted");
                        refreshUI();
                        buttonsContainerTop.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                        Log.e("MeetingListFragment", String.valueOf(t.getMessage()));
                        progress.setVisibility(View.GONE);
                        buttonsContainer.setVisibility(View.VISIBLE);
                    }
                });
            });

            buttonDecline.setOnClickListener(v -> {
                // Same request as accept but with "declined".
                progress.setVisibility(View.VISIBLE);
                buttonsContainer.setVisibility(View.GONE);
                RetrofitApi.getInstance().getApiInterface().acceptOrDeclineMeeting(String.valueOf(meeting.getMeetingId()), App.getCurrentUserIdString(), new PostMeetingAccept("declined")).enqueue(new Callback<BaseModel<MessageReturn>>() {
                    @Override
                    public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                        // On success this lowers the counter and removes the card; otherwise the
                        // buttons come back.
                        if (!response.isSuccessful()) {
                            progress.setVisibility(View.GONE);
                            buttonsContainer.setVisibility(View.VISIBLE);
                            return;
                        }
                        // Same counter and indicator update as accept.
                        if (App.getInstance().getSignedInUser().setActionNeededMeetingsMinusOne() > 0) {
                            MenuFragment.toggleMeetingIndicator(true);
                        } else {
                            MenuFragment.toggleMeetingIndicator(false);
                        }
                        // A declined meeting's card is removed from the overlay entirely.
                        meetingOverlay.removeAllViews();
                    }

                    @Override
                    public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                        Log.e("MeetingListFragment", String.valueOf(t.getMessage()));
                        progress.setVisibility(View.GONE);
                        buttonsContainer.setVisibility(View.VISIBLE);
                    }
                });
            });

            buttonReschedule.setOnClickListener((view1) -> {
                progress.setVisibility(View.VISIBLE);
                buttonsContainer.setVisibility(View.GONE);
                final CreateMeetingFragment fragment = new CreateMeetingFragment();
                final Bundle bundle = new Bundle();
                // Picks the other party. Example: current user 7, recipient 7, requestor 3 gives
                // 3, and user 3 is fetched.
                String thingId = String.valueOf(meeting.getRecipientId() == App.getCurrentUserId() ? meeting.getRequestorId() : meeting.getRecipientId());
                // get user
                RetrofitApi.getInstance().getApiInterface().getUser(App.getCurrentContainerId(), Long.parseLong(thingId)).enqueue(new Callback<BaseThingModel>() {
                    @Override
                    public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {
                        if (!response.isSuccessful())
                            return;
                        // The bundle marks a reschedule and carries the meeting id for
                        // CreateMeetingFragment.
                        bundle.putSerializable("user", response.body().data);
                        bundle.putBoolean("reschedule", true);
                        bundle.putString("meeting_id", String.valueOf(meeting.getMeetingId()));
                        getMainFragmentActivity().addFragment(fragment, bundle, CreateMeetingFragment.class.getName(), "Right", "Right");
                        progress.setVisibility(View.GONE);
                        buttonsContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure(Call<BaseThingModel> call, Throwable t) {
                        Log.e("MeetingListFragment", String.valueOf(t.getMessage()));
                        progress.setVisibility(View.GONE);
                        buttonsContainer.setVisibility(View.VISIBLE);
                    }
                });

            });


            view.findViewById(R.id.meeting_info_container).setOnClickListener(v -> {
                MeetingFragment meetingFragment = new MeetingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("ARGS_MEETING_ID", String.valueOf(meeting.getMeetingId()));
                bundle.putString("ARGS_MEETING_URL", "");
                bundle.putString("ARGS_MEETING_THING_ID", String.valueOf(meeting.getRequestorId() == App.getCurrentUserId() ? meeting.getRecipientId() : meeting.getRequestorId()));
                MainFragmentActivity.getInstance().addFragment(meetingFragment, bundle, MeetingFragment.class.getName(), "Right", "Right");
            });

        }

        /**
         * Fills the card from the meeting. Statuses other than pending and accepted leave the
         * status label as laid out.
         */
        private void refreshUI() {
            locationText.setText(meeting.getLocation());
            String timezone = meeting.getTimezone();
            // Uses the device's default zone id when the app setting asks for local time, and the
            // meeting's own zone otherwise.
            String timezoneToShow = App.shouldShowMeetingTimeInLocalTimezone() ? TimeZone.getDefault().getID() : timezone;
            dateText.setText(NewDateUtils.getInstance().formatChatMeetingTime(meeting.getDateStart(), timezoneToShow));
            if ("pending".equalsIgnoreCase(meeting.getStatus())) {
                // Both sides see the top row. The requester gets the awaiting-response label in
                // grey purple, and the recipient gets the pending label in the global color.
                if (meeting.getRequestorId() == App.getCurrentUserId()) {
                    buttonsContainerTop.setVisibility(View.VISIBLE);
                    statusText.setText(App.data.getTranslation().awaitingResponseText);
                    statusText.setTextColor(getResources().getColor(R.color.greyish_purple));
                } else {
                    buttonsContainerTop.setVisibility(View.VISIBLE);
                    statusText.setText(App.data.getTranslation().meetingsPending);
                    statusText.setTextColor(Properties.getInstance().getGlobalColor());
                }
                // A meeting that needs rescheduling shows the reschedule button in place of
                // accept.
                if (meeting.isNeedReschedule()) {
                    buttonAccept.setVisibility(View.GONE);
                    buttonReschedule.setVisibility(View.VISIBLE);
                } else {
                    buttonAccept.setVisibility(View.VISIBLE);
                    buttonReschedule.setVisibility(View.GONE);
                }
            } else if ("accepted".equalsIgnoreCase(meeting.getStatus())) {
                // Accepted meetings show the scheduled label in grey purple.
                statusText.setText(App.data.getTranslation().meetingsScheduled);
                statusText.setTextColor(
                        getResources().getColor(R.color.greyish_purple));
            }
        }
    }


    private void showMeeting(Meeting meeting) {
        // Returns when detached. The holder is not stored, but the click listeners it sets keep it
        // reachable through the view.
        if (getContext() == null) return;
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_chat_meeting_pending, null);
        MeetingViewHolder holder = new MeetingViewHolder(view, meeting);
        meetingOverlay.removeAllViews();
        meetingOverlay.addView(view);
        // Slides the card down from 88 dp above its place over 500 ms.
        view.setTranslationY(-UIUtils.dpToPx(88));
        view.animate().translationY(0).setDuration(500).start();
    }

    private void hideMeeting() {
        // Only slides the first child 88 dp up. The child stays in the container until the next
        // show clears it.
        if (meetingOverlay.getChildCount() == 0) return;
        meetingOverlay.getChildAt(0).animate().translationY(-UIUtils.dpToPx(88)).setDuration(500).start();
    }

    private class MeetingStartTimeComparatorAsc implements Comparator<Meeting> {
        @Override
        public int compare(Meeting item1, Meeting item2) {
            // Returns the start-time difference cast to int. A negative result places item1 before
            // item2.
            return (int) (item1.getDateStart() - item2.getDateStart());
        }
    }


    @Subscribe
    public void onMeetingChanged(MeetingChangedOrCreatedEvent e) {
        // Any meeting change or creation refetches and redraws the meeting overlay.
        getMeetingData();
    }

    // region LISTEN TO FORCEREFRESH ADAPTER

    @Subscribe
    public void onNeedToRefreshChat(ActionDoRefreshChatMessagesEvent e){
        // Forces a full reload. The spinner and timer are left alone, and a resulting
        // ChatMessagesLoadedEvent rearms polling.
        loadAllMessages();
    }

    // endregion

}
