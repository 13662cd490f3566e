/*
 * Wraps the login and sign-up REST calls in a lazily created singleton. Each method enqueues an
 * asynchronous Retrofit call and returns nothing; the result reaches subscribers as an EventBus
 * event chosen from the HTTP status code, and a transport failure or an unexpected code posts
 * ApiCallFailedEvent with the request's tag. A successful login stores the access token in shared
 * preferences and then chains getCurrentUser. The static doPostLoginCalls reads the current
 * container id from the shared App.data user to fetch recommendations and container info. It
 * arranges for getTutorialCards to be reached on either branch, and that call ends the sequence
 * with PostLoginCallsCompleteEvent.
 */
package com.zenredor.networking;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Base64;
import android.util.Log;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.newlogin.AccountCreatedEvent;
import com.zenredor.eventbus.newlogin.AccountNotFoundEvent;
import com.zenredor.eventbus.newlogin.BadgeAlreadyClaimedEvent;
import com.zenredor.eventbus.newlogin.BadgeAlreadyClaimedNoPasswordCreatedEvent;
import com.zenredor.eventbus.newlogin.BadgeNotFoundEvent;
import com.zenredor.eventbus.newlogin.BadgeVerifiedEvent;
import com.zenredor.eventbus.newlogin.CurrentUserReturned;
import com.zenredor.eventbus.newlogin.EmailFoundNotActivatedEvent;
import com.zenredor.eventbus.newlogin.EmailLinkSentEvent;
import com.zenredor.eventbus.newlogin.EmailNotFoundEvent;
import com.zenredor.eventbus.newlogin.EmailVerifiedEvent;
import com.zenredor.eventbus.newlogin.LoginOkEvent;
import com.zenredor.eventbus.newlogin.PostLoginCallsCompleteEvent;
import com.zenredor.eventbus.newlogin.UserNotFoundEvent;
import com.zenredor.eventbus.newlogin.WrongPasswordEvent;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingCardModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.models.TutorialCards;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.models.newlogin.BodyBadge;
import com.zenredor.util.retrofit.models.newlogin.BodyCreateAccount;
import com.zenredor.util.retrofit.models.newlogin.BodyEmail;
import com.zenredor.util.retrofit.models.newlogin.BodyResponseCreateAccount;
import com.zenredor.util.retrofit.models.newlogin.BodyResponseNewLogin;

import java.io.UnsupportedEncodingException;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewLoginEndpoint {

    /**
     * Also used as the Log tag by the static post-login calls.
     */
    public static final String TAG = "NewLoginEndpoint";
    /**
     * Created on the first getInstance call and returned on every later call; the class holds no
     * other per-instance state.
     */
    private static NewLoginEndpoint instance;

    private NewLoginEndpoint() {
    }

    public static NewLoginEndpoint getInstance() {

        if (instance == null) {
            instance = new NewLoginEndpoint();
        }

        return instance;

    }

    /**
     * Each tag goes into ApiCallFailedEvent so subscribers can tell which request failed.
     * sendBadgeReminderLink reuses TAG_SEND_PASSWORD_RESET_LINK_REQUEST rather than having its own
     * tag.
     */
    public static final String TAG_VERIFY_EMAIL_REQUEST = "TAG_VERIFY_EMAIL_REQUEST";
    public static final String TAG_NEW_LOGIN_REQUEST = "TAG_NEW_LOGIN_REQUEST";
    public static final String TAG_SEND_PASSWORD_RESET_LINK_REQUEST = "TAG_SEND_PASSWORD_RESET_LINK_REQUEST";
    public static final String TAG_VERIFY_BADGE_REQUEST = "TAG_VERIFY_BADGE_REQUEST";
    public static final String TAG_CREATE_ACCOUNT_REQUEST = "TAG_CREATE_ACCOUNT_REQUEST";
    public static final String TAG_GET_CURRENT_USER_REQUEST = "TAG_GET_CURRENT_USER_REQUEST";


    /**
     * Maps the reply to one event: 200 posts EmailVerifiedEvent carrying the user's first name,
     * 301 posts EmailFoundNotActivatedEvent, 404 posts EmailNotFoundEvent, and any other code or a
     * transport failure posts ApiCallFailedEvent.
     */
    public void verifyEmail(final String email) {

        Call<BaseModel<User>> call = RetrofitApi.getInstance().getApiInterface().verifyEmail(new BodyEmail(email));
        call.enqueue(new Callback<BaseModel<User>>() {
            @Override
            public void onResponse(Call<BaseModel<User>> call, Response<BaseModel<User>> response) {
                switch (response.code()) {
                    case 200:
                        if (response.isSuccessful()) {
                            // The body and its data are read without a null check, so a 200 reply
                            // must carry a user object.
                            EventBus.getDefault().post(new EmailVerifiedEvent(response.body().data.getFirstName()));
                        } else {
                            EventBus.getDefault().post(new EmailNotFoundEvent());
                        }
                        break;
                    case 301:
                        EventBus.getDefault().post(new EmailFoundNotActivatedEvent());
                        break;
                    case 404:
                        EventBus.getDefault().post(new EmailNotFoundEvent());
                        break;
                    default:
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_VERIFY_EMAIL_REQUEST));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<User>> call, Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_VERIFY_EMAIL_REQUEST));
            }
        });

    }

    /**
     * Sends no body. The credentials travel in a single header: the app_authorization string
     * resource, followed by ", Basic " and the Base64 of "username:password". For example, "ann"
     * and "pw" give "ann:pw", which encodes to "YW5uOnB3".
     */
    public void login(String username, String password) {

            final Resources res = App.getInstance().getResources();


            String headerLogin = res.getString(R.string.app_authorization);

            // UTF-8 is supported on every Java platform, so the catch exists only because
            // getBytes(String) declares the checked exception. If it ever fired, the header would
            // be sent without the Basic part.
            try {

                String value = username + ":" + password;
                byte[] valueBase64 = value.getBytes("UTF-8");
                // NO_WRAP matters here. Android's default Base64 flags add line breaks and a
                // trailing newline, which would corrupt a header value.
                headerLogin += ", Basic " + Base64.encodeToString(valueBase64, Base64.NO_WRAP);

            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();

            }

            Call<BaseModel<BodyResponseNewLogin>> call = RetrofitApi.getInstance().getApiInterface().newLogin(headerLogin);
            call.enqueue(new Callback<BaseModel<BodyResponseNewLogin>>() {
                @Override
                public void onResponse(Call<BaseModel<BodyResponseNewLogin>> call, Response<BaseModel<BodyResponseNewLogin>> response) {

                    switch (response.code()) {
                        case 200:
                            if (response.isSuccessful()) {

                                // The token is committed before LoginOkEvent is posted and before
                                // getCurrentUser is enqueued. Anything that reads ACCESS_TOKEN
                                // from preferences in response to either already finds the new
                                // value.
                                saveAccessToken(response.body().data.getAccessToken());
                                EventBus.getDefault().post(new LoginOkEvent());

                                // On a first login the flag is reset to not seen, even if it was
                                // set earlier on this device.
                                if (response.body().data.isFirstLogin()) {
                                    App.data.setHasSeenTutorialCards(false);
                                }

                                // Chains the user fetch, so a successful login also leads to
                                // CurrentUserReturned or a TAG_GET_CURRENT_USER_REQUEST failure.
                                getCurrentUser();

                            } else {

                                EventBus.getDefault().post(new WrongPasswordEvent());
                            }
                            break;
                        // 401 and 404 are told apart so the UI can separate a bad password from an
                        // unknown user. Every other code falls to the generic failure.
                        case 401:
                            EventBus.getDefault().post(new WrongPasswordEvent());
                            break;
                        case 404:
                            EventBus.getDefault().post(new UserNotFoundEvent());
                            break;
                        default:
                            EventBus.getDefault().post(new ApiCallFailedEvent(TAG_NEW_LOGIN_REQUEST));
                    }
                }

                @Override
                public void onFailure(Call<BaseModel<BodyResponseNewLogin>> call, Throwable t) {
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_NEW_LOGIN_REQUEST));
                }
            });

    }

    /**
     * Only a 200 counts as success and posts EmailLinkSentEvent. Every other status and a
     * transport failure post the same failure event, so an unknown address is not reported
     * separately.
     */
    public void sendResetPasswordLink(final String email) {

        Call<BaseModel> call = RetrofitApi.getInstance().getApiInterface().sendPasswordResetLink(new BodyEmail(email));
        call.enqueue(new Callback<BaseModel>() {
            @Override
            public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                switch (response.code()) {
                    case 200:
                        if (response.isSuccessful()) {
                            EventBus.getDefault().post(new EmailLinkSentEvent());
                        } else {
                            EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SEND_PASSWORD_RESET_LINK_REQUEST));
                        }
                        break;
                    default:
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SEND_PASSWORD_RESET_LINK_REQUEST));
                }
            }

            @Override
            public void onFailure(Call<BaseModel> call, Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SEND_PASSWORD_RESET_LINK_REQUEST));
            }
        });

    }

    /**
     * Posts the same EmailLinkSentEvent and failure tag as the password-reset request, so
     * subscribers cannot tell the two requests apart from those events. Only 404 (email not found)
     * and 410 (badge already claimed) get their own events.
     */
    public void sendBadgeReminderLink(final String email) {

        Call<BaseModel<MessageReturn>> call = RetrofitApi.getInstance().getApiInterface().resendEmailWithBadgeId(new BodyEmail(email));
        call.enqueue(new Callback<BaseModel<MessageReturn>>() {
            @Override
            public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                switch (response.code()) {
                    case 200:
                        if (response.isSuccessful()) {
                            EventBus.getDefault().post(new EmailLinkSentEvent());
                        } else {
                            EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SEND_PASSWORD_RESET_LINK_REQUEST));
                        }
                        break;
                    case 404:
                        EventBus.getDefault().post(new EmailNotFoundEvent());
                        break;
                    case 410:
                        EventBus.getDefault().post(new BadgeAlreadyClaimedEvent());
                        break;
                    default:
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SEND_PASSWORD_RESET_LINK_REQUEST));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SEND_PASSWORD_RESET_LINK_REQUEST));
            }
        });

    }

    /**
     * Status mapping: 200 means the badge is valid, 301 means it was claimed but no password was
     * created yet, 404 means unknown, and 410 means already claimed. The reply body is not read.
     */
    public void verifyBadge(String badgeId) {

        Call<BaseModel> call = RetrofitApi.getInstance().getApiInterface().verifyBadge(new BodyBadge(badgeId));
        call.enqueue(new Callback<BaseModel>() {
            @Override
            public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {

                switch (response.code()) {

                    case 200:
                        if (response.isSuccessful()) {
                            EventBus.getDefault().post(new BadgeVerifiedEvent());
                        } else {
                            EventBus.getDefault().post(new BadgeNotFoundEvent());
                        }
                        break;
                    case 301:
                        EventBus.getDefault().post(new BadgeAlreadyClaimedNoPasswordCreatedEvent());
                        break;
                    case 404:
                        EventBus.getDefault().post(new BadgeNotFoundEvent());
                        break;
                    case 410:
                        EventBus.getDefault().post(new BadgeAlreadyClaimedEvent());
                        break;
                    default:
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_VERIFY_BADGE_REQUEST));

                }

            }

            @Override
            public void onFailure(Call<BaseModel> call, Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_VERIFY_BADGE_REQUEST));
            }
        });

    }

    /**
     * The response data is not read. Success posts only AccountCreatedEvent, a 404 posts
     * AccountNotFoundEvent, and anything else posts the generic failure.
     */
    public void createAccount(String email, String password, String badge) {

        Call<BaseModel<BodyResponseCreateAccount>> call = RetrofitApi.getInstance().getApiInterface().newLoginCreateAccount(new BodyCreateAccount(email, password, badge));
        call.enqueue(new Callback<BaseModel<BodyResponseCreateAccount>>() {
            @Override
            public void onResponse(Call<BaseModel<BodyResponseCreateAccount>> call, Response<BaseModel<BodyResponseCreateAccount>> response) {

                switch (response.code()) {
                    case 200:
                        if (response.isSuccessful()) {
                            EventBus.getDefault().post(new AccountCreatedEvent());
                        } else {
                            EventBus.getDefault().post(new AccountNotFoundEvent());
                        }
                        break;
                    case 404:
                        EventBus.getDefault().post(new AccountNotFoundEvent());
                        break;
                    default:
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_CREATE_ACCOUNT_REQUEST));
                        break;
                }

            }

            @Override
            public void onFailure(Call<BaseModel<BodyResponseCreateAccount>> call, Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_CREATE_ACCOUNT_REQUEST));
            }
        });

    }

    /**
     * Posts the returned user inside CurrentUserReturned and does not store it in App.data itself;
     * storing it is left to whoever subscribes. It is called from a successful login and is
     * public, so it can also be called on its own.
     */
    public void getCurrentUser() {

        Call<BaseModel<UserLogged>> call = RetrofitApi.getInstance().getApiInterface().getMeCall();
        call.enqueue(new Callback<BaseModel<UserLogged>>() {
            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                switch (response.code()) {
                    case 200:
                        if (response.isSuccessful()) {
                            EventBus.getDefault().post(new CurrentUserReturned(response.body().data));
                        } else {
                            EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CURRENT_USER_REQUEST));
                        }
                        break;
                    default:
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CURRENT_USER_REQUEST));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CURRENT_USER_REQUEST));
            }
        });

    }

    /**
     * commit writes to disk synchronously on the calling thread, unlike apply. The value is
     * therefore persisted before this method returns, and before the events that follow it in
     * login.
     */
    private void saveAccessToken(String accessToken) {
        SharedPreferences.Editor editor = App.getInstance().getSharedPrefs().edit();
        editor.putString("ACCESS_TOKEN", accessToken);
        editor.commit();
    }

    /**
     * Does nothing when no user is loaded. When called directly it does not check for a zero
     * container id; doPostLoginCalls applies that check before calling it.
     */
    public static void getRecommendations() {

        if (App.data.getUser() == null) {
            return;
        }

        Call<BaseThingCardModel> call = RetrofitApi.getInstance().getApiInterface().getMatches2(App.data.getUser().getCurrentContainerId());
        call.enqueue(new Callback<BaseThingCardModel>() {

            @Override
            public void onResponse(final Call<BaseThingCardModel> call, Response<BaseThingCardModel> response) {

                // On an error status the existing match list is left untouched, and only the
                // message is logged.
                if (!response.isSuccessful()) { Log.e(TAG, response.message()); return; }

                // Clearing before addAll replaces the list contents instead of appending, so
                // repeated calls do not duplicate matches. The body's data is assumed non-null
                // here.
                App.data.getUserMatches().clear();
                App.data.getUserMatches().addAll(response.body().data);
                // The updated matches are persisted in the background. Nothing is posted on the
                // bus, so callers are not told when this finishes.
                App.getInstance().saveDataAsync();
            }

            @Override
            public void onFailure(Call<BaseThingCardModel> call, Throwable t) {

                Log.e(TAG, String.valueOf(t.getMessage()));
                t.printStackTrace();

            }
        });

    }

    public static void getJoinedContainerInfo() {

        // Both early returns skip getTutorialCards, so no completion event comes from here.
        // doPostLoginCalls covers the zero-container case itself.
        if (App.data.getUser() == null || App.data.getUser().getCurrentContainerId() == 0 ) {
            return ;
        }

        Call<BaseModel<Container>> call = RetrofitApi.getInstance().getApiInterface().getContainerJoined(App.data.getUser().getCurrentContainerId());
        call.enqueue(new Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {

                // An error status is only logged. Execution falls through so that getTutorialCards
                // below still runs.
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                }

                if(response.isSuccessful()) {
                    if (response.body().data != null) {
                        App.data.getUserJoinedContainers().add(response.body().data);
                        // All swipables are disabled first and then only the returned container is
                        // enabled, so the swipe filter ends up showing just this container.
                        App.data.getUserCommunities().disableAllSwipables();
                        App.data.getUserCommunities().enableSwipeById(response.body().data.getId(),true);
                        App.data.setContainer(response.body().data);
                        // Marking both flags tells the swipe screen that its filter and card stack
                        // are stale after the container change.
                        SwipeFragment.getInstance().communityFilterChanged = true;
                        SwipeFragment.getInstance().cardStackChanged = true;
                    }
                }

                // Runs after every response, successful or not, and also from onFailure. The
                // post-login chain therefore continues even when the container lookup fails.
                getTutorialCards();

            }

            @Override
            public void onFailure(Call<BaseModel<Container>> call, Throwable t) {

                Log.e(TAG, String.valueOf(t.getMessage()));
                getTutorialCards();
            }
        });

    }

    /**
     * The cards themselves are not stored. The call only reports, through
     * PostLoginCallsCompleteEvent, whether a non-empty list came back. An error status leaves the
     * Retrofit body null, so it reports false.
     */
    public static void getTutorialCards() {

        Call<BaseArrayModel<TutorialCards>> call = RetrofitApi.getInstance().getApiInterface().getTutorialCardsCall();
        call.enqueue(new Callback<BaseArrayModel<TutorialCards>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<TutorialCards>> call, Response<BaseArrayModel<TutorialCards>> response) {

                boolean haveTheCards = false;

                // A missing body, missing data or an empty list all give false; only at least one
                // card gives true.
                if (response.body() != null && response.body().data != null && response.body().data.size() != 0) {
                    haveTheCards = true;
                }

                EventBus.getDefault().post(new PostLoginCallsCompleteEvent(haveTheCards));

            }

            @Override
            public void onFailure(Call<BaseArrayModel<TutorialCards>> call, Throwable t) {

                t.printStackTrace();
                // A transport failure still posts the completion event, with false, so subscribers
                // waiting on it are released.
                EventBus.getDefault().post(new PostLoginCallsCompleteEvent(false));

            }
        });

    }

    /**
     * Needs App.data to hold a user. Without one it logs and returns, and no
     * PostLoginCallsCompleteEvent is posted.
     */
    public static void doPostLoginCalls () {

        if (App.data.getUser() == null) {
            Log.e(TAG, "User is NULL");
            return;
        }

        // The recommendations request and the container request run concurrently, and their
        // callbacks may arrive in either order. The completion event from getTutorialCards does
        // not wait for the recommendations to be saved.
        if (App.data.getUser().getCurrentContainerId() != 0) {
            getRecommendations();
        }

        getJoinedContainerInfo();
        // Called here only when there is no container, because getJoinedContainerInfo then returns
        // early. This way the completion event is still posted.
        if (App.data.getUser().getCurrentContainerId() == 0) {
            getTutorialCards();
        }

    }

}
