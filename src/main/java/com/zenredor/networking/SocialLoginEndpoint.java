/*
 * Fetches a profile from a social network with its access token, then copies the returned names
 * and picture onto the current user with a second patch request. On that second call's success,
 * the server's answer replaces the app's user, is saved asynchronously, and a
 * ProfileSocialUpdateCompletedEvent is posted. Both calls are enqueued with Retrofit, so each
 * public method returns at once and results arrive only as EventBus events. The Facebook and
 * LinkedIn entry points differ only in where the token comes from and which tag their events
 * carry.
 */
package com.zenredor.networking;

import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.onboarding.ProfileSocialUpdateCompletedEvent;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.postmodels.PostUpdateProfile;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SocialLoginEndpoint {

    /**
     * Tags placed in ApiCallFailedEvent so subscribers can tell which social flow an event belongs
     * to.
     */
    public static final String TAG_FACEBOOK_LOGIN = "TAG_FACEBOOK_LOGIN";
    public static final String TAG_LINKEDIN_LOGIN = "TAG_LINKEDIN_LOGIN";

    /**
     * Reads the token from the Facebook SDK's current session; with no session or an expired token
     * nothing is sent and no event is posted, so a screen waiting for an event gets none.
     */
    public static void updateProfileWithFacebook(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if(accessToken == null || accessToken.isExpired())
            return;

        RetrofitApi.getInstance().getApiInterface().getProfileWithFacebookUpdate(accessToken.getToken()).enqueue(new Callback<BaseModel<UserLogged>>() {
            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                if(response.isSuccessful()){
                    // A successful HTTP status with an empty data payload counts as no profile and
                    // ends the flow before the patch request is made.
                    if(response.body().data == null){
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FACEBOOK_LOGIN));
                        return;
                    }
                    // Chains the second request; the patch outcome is reported by saveMyProfile's
                    // own callbacks, not here.
                    saveMyProfile(response.body().data);
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FACEBOOK_LOGIN));
                }else{
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FACEBOOK_LOGIN));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FACEBOOK_LOGIN));
            }
        });
    }

    /**
     * Unlike the Facebook flow, the token is supplied by the caller and is only checked for null;
     * an empty string is still sent.
     */
    public static void updateProfileWithLinkedIn(String accessToken){

        if(accessToken == null)
            return;

        RetrofitApi.getInstance().getApiInterface().getProfileWithLinkedInUpdate(accessToken).enqueue(new Callback<BaseModel<UserLogged>>() {
            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                if(response.isSuccessful()){
                    if(response.body().data == null){
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_LINKEDIN_LOGIN));
                        return;
                    }
                    saveMyProfile(response.body().data);
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_LINKEDIN_LOGIN));
                }else{
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_LINKEDIN_LOGIN));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FACEBOOK_LOGIN));
            }
        });
    }

    /**
     * Builds a PostUpdateProfile from first name, last name, full name and picture URL. Only the
     * server's reply to this patch, not the social profile itself, becomes the app's user.
     */
    private static void saveMyProfile(UserLogged user){
        if(user == null){
            return;
        }
        //Post updated my user
        RetrofitApi.getInstance().getApiInterface().patchMyUser(new PostUpdateProfile(user.getFirstName(), user.getLastName(), user.getName(), user.getPictureUrl())).enqueue(new Callback<BaseModel<UserLogged>>() {
            @Override
            public void onResponse(Call<BaseModel<UserLogged>> call, Response<BaseModel<UserLogged>> response) {
                if (response.isSuccessful()) {
                    if (response.body().data == null) {
                        EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FACEBOOK_LOGIN));
                        return;
                    }
                    // The user is set in memory before the asynchronous save and before the
                    // completion event, so subscribers to that event already see the new user
                    // through App.
                    App.getInstance().setUser(response.body().data);
                    App.getInstance().saveDataAsync();
                    EventBus.getDefault().post(new ProfileSocialUpdateCompletedEvent());
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FACEBOOK_LOGIN));
                }else {
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FACEBOOK_LOGIN));
                }
            }

            @Override
            public void onFailure(Call<BaseModel<UserLogged>> call, Throwable t) {
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_FACEBOOK_LOGIN));
            }
        });
    }

    /**
     * Stores the token under the "ACCESS_TOKEN" key with commit, which writes synchronously rather
     * than in the background.
     */
    private static void saveAccessToken(String access_token){
        SharedPreferences.Editor editor = App.getInstance().getSharedPrefs().edit();
        editor.putString("ACCESS_TOKEN", access_token);
        editor.commit();
    }
}
