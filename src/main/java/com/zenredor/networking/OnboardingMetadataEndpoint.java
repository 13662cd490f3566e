/*
 * Wraps the onboarding and contact-sharing server calls. Each static method checks that a user,
 * and for some calls a container, is loaded. It then builds a Retrofit call from the shared
 * RetrofitApi interface and enqueues it. Results never come back as return values: the callbacks
 * either write them into App.data and post a bare event, or carry them inside the posted event.
 * Every non-success response and every transport failure posts an ApiCallFailedEvent tagged with
 * one of the TAG_ constants, so subscribers tell failed calls apart by tag.
 */
package com.zenredor.networking;

import com.zenredor.App;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoReceivedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingInfoSavedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingSettingsReceivedEvent;
import com.zenredor.eventbus.onboarding.MetadataLoadedEvent;
import com.zenredor.eventbus.onboarding.MetadataValuesLoadedEvent;
import com.zenredor.eventbus.onboarding.UserMetadataSavedEvent;
import com.zenredor.eventbus.onboarding.UserMetadataValuesLoadedEvent;
import com.zenredor.metadata.OnboardingMetadata;
import com.zenredor.metadata.OnboardingMetadataValue;
import com.zenredor.util.retrofit.ApiEndpoints;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.contactsharing.ContactSharingResponse;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BodyUserMetadataSingleValue;
import com.zenredor.util.retrofit.models.BodyUserMetadataValues;
import com.zenredor.util.retrofit.models.ContactSharingInfo;
import com.zenredor.util.retrofit.models.ContactSharingRequest;
import com.zenredor.util.retrofit.models.MessageReturn;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OnboardingMetadataEndpoint {

    /**
     * Tags put into ApiCallFailedEvent to name the failed call. TAG_GET_CONTACT_SHARING is posted
     * by both getContactSharingInfo and getContainerConfig, so a subscriber cannot tell those two
     * failures apart by tag alone.
     */
    public static final String TAG_GET_METADATA              = "TAG_GET_METADATA";
    public static final String TAG_GET_METADATA_VALUES       = "TAG_GET_METADATA_VALUES";
    public static final String TAG_SET_CONTACT_SHARING       = "TAG_SET_CONTACT_SHARING";
    public static final String TAG_GET_CONTACT_SHARING       = "TAG_GET_CONTACT_SHARING";
    public static final String TAG_PUT_USER_METADATA_VALUES  = "TAG_PUT_USER_METADATA_VALUES";
    public static final String TAG_GET_USER_METADATA_VALUES  = "TAG_GET_USER_METADATA_VALUES";
    public static final String TAG_DELETE_USER_METADATA_VALUES = "TAG_DELETE_USER_METADATA_VALUES";

    /**
     * Requests the metadata definitions for the user's current container and user type. The
     * callback stores them in App.data's cache before posting MetadataLoadedEvent, so subscribers
     * can read the cache when the event arrives. Returns false when no user is loaded, and then no
     * request is made; true only means the call was enqueued, not that it succeeded.
     */
    public static boolean getOnboardingMetadata() {
        if(App.data.getUser() == null)
            return false;
        Call<BaseArrayModel<OnboardingMetadata>> call = RetrofitApi.getInstance().getApiInterface().getOnboardingMetadata(App.data.getUser().getCurrentContainerId(), App.data.getUser().getTypeId());
        call.enqueue(new Callback<BaseArrayModel<OnboardingMetadata>>() {

            @Override
            public void onResponse(Call<BaseArrayModel<OnboardingMetadata>> call, Response<BaseArrayModel<OnboardingMetadata>> response) {
                if(response.isSuccessful()) {
                    App.data.setCachedOnboardingMetadata(response.body().data);
                    EventBus.getDefault().post(new MetadataLoadedEvent());
                } else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_METADATA));
            }

            @Override
            public void onFailure(Call<BaseArrayModel<OnboardingMetadata>> call, Throwable t) {
                // The stack trace is printed, then the same event as a non-success response is
                // posted, so subscribers handle both cases alike.
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_METADATA));
            }
        });
        return true;
    }

    /**
     * Loads the selectable values of one metadata entry for App.data.getContainer().getId(), not
     * the user's current container id used by getOnboardingMetadata. Returns silently when there
     * is no user or no container.
     */
    public static void getMetadataValues(final int metadataId) {
        if (App.data.getUser() == null || App.data.getContainer() == null)
            return;
        Call<BaseArrayModel<OnboardingMetadataValue>> call = RetrofitApi.getInstance().getApiInterface().getMetadataValues(metadataId, App.data.getContainer().getId());
        call.enqueue(new Callback<BaseArrayModel<OnboardingMetadataValue>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<OnboardingMetadataValue>> call, Response<BaseArrayModel<OnboardingMetadataValue>> response) {
                if (response.isSuccessful()) {
                    // Values are stored under metadataId, captured from the argument.
                    // MetadataValuesLoadedEvent carries no id, so a subscriber that asked for
                    // several entries has to look each one up in App.data.
                    App.data.setMetadataValues(metadataId, response.body().data);
                    EventBus.getDefault().post(new MetadataValuesLoadedEvent());
                } else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_METADATA_VALUES));
            }

            @Override
            public void onFailure(Call<BaseArrayModel<OnboardingMetadataValue>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_METADATA_VALUES));
            }
        });
    }

    /**
     * Saves the user's chosen values for one metadata entry. With isSingleValue only values.get(0)
     * is sent, so the list must hold at least one element or get throws IndexOutOfBoundsException
     * before any request. For example, ["A","B"] with isSingleValue true sends just "A". Otherwise
     * the whole list goes through a different endpoint inside BodyUserMetadataValues.
     */
    public static void setUserMetadataValues(int metadataId, List<String> values, boolean isSingleValue) {
        if (App.data.getUser() == null)
            return;
        Call<BaseModel<MessageReturn>> call;
        ApiEndpoints apiInterface = RetrofitApi.getInstance().getApiInterface();
        if (isSingleValue)
            call = apiInterface.setUserMetadataSingleValue(App.getCurrentUserId(), metadataId, new BodyUserMetadataSingleValue(values.get(0)));
        else
            call = apiInterface.setUserMetadataValues(App.getCurrentUserId(), metadataId, new BodyUserMetadataValues(values));
        call.enqueue(new Callback<BaseModel<MessageReturn>>() {
            @Override
            public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                if (response.isSuccessful()) {
                    // Only success is signalled; the MessageReturn body is not read.
                    EventBus.getDefault().post(new UserMetadataSavedEvent());
                } else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_PUT_USER_METADATA_VALUES));
            }

            @Override
            public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_PUT_USER_METADATA_VALUES));
            }
        });
    }
    /**
     * Removes the user's values for one metadata entry. Success posts the same
     * UserMetadataSavedEvent as setUserMetadataValues, while failures use their own tag, so only a
     * failure shows which of the two calls ran.
     */
    public static void deleteUserMetadataValues(int metadataId) {
        if (App.data.getUser() == null)
            return;
        Call<BaseModel<MessageReturn>> call = RetrofitApi.getInstance().getApiInterface().deleteUserMetadataValues(App.getCurrentUserId(), metadataId);
        call.enqueue(new Callback<BaseModel<MessageReturn>>() {
            @Override
            public void onResponse(Call<BaseModel<MessageReturn>> call, Response<BaseModel<MessageReturn>> response) {
                if (response.isSuccessful()) {
                    EventBus.getDefault().post(new UserMetadataSavedEvent());
                } else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_DELETE_USER_METADATA_VALUES));
            }

            @Override
            public void onFailure(Call<BaseModel<MessageReturn>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_DELETE_USER_METADATA_VALUES));
            }
        });
    }

    /**
     * Fetches the user's saved values as plain strings and hands them to subscribers inside
     * UserMetadataValuesLoadedEvent. Unlike getMetadataValues, it does not cache them in App.data.
     */
    public static void getUserMetadataValues(int metadataId) {
        if (App.data.getUser() == null)
            return;
        Call<BaseArrayModel<String>> call = RetrofitApi.getInstance().getApiInterface().getUserMetadataValues(App.getCurrentUserId(), metadataId);
        call.enqueue(new Callback<BaseArrayModel<String>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<String>> call, Response<BaseArrayModel<String>> response) {
                if (response.isSuccessful()) {
                    EventBus.getDefault().post(new UserMetadataValuesLoadedEvent(response.body().data));
                } else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_USER_METADATA_VALUES));
            }

            @Override
            public void onFailure(Call<BaseArrayModel<String>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_USER_METADATA_VALUES));
            }
        });
    }


    /**
     * Saves the contact sharing choice for App.getCurrentContainerId(). The enum constant is sent
     * as its toString() text inside ContactSharingRequest. Both a user and a container must be
     * loaded.
     */
    public static void setContactSharingInfo(ContactSharingInfo.CONTACT_SHARING contactSharing) {
        if(App.data.getUser() == null || App.data.getContainer() == null)
            return;
        Call<BaseModel<String>> call = RetrofitApi.getInstance().getApiInterface().setContactSharingInfo(App.getCurrentContainerId(), new ContactSharingRequest(contactSharing.toString()));
        call.enqueue(new Callback<BaseModel<String>>() {
            @Override
            public void onResponse(Call<BaseModel<String>> call, Response<BaseModel<String>> response) {
                if(response.isSuccessful())
                    EventBus.getDefault().post(new ContactSharingInfoSavedEvent());
                else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SET_CONTACT_SHARING));
            }

            @Override
            public void onFailure(Call<BaseModel<String>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_SET_CONTACT_SHARING));
            }
        });
    }
    public static void getContactSharingInfo() {
        if(App.data.getUser() == null || App.data.getContainer() == null)
            return;
        // Reads the contact sharing choice back and passes the ContactSharingInfo to subscribers
        // without storing it.
        Call<BaseModel<ContactSharingInfo>> call = RetrofitApi.getInstance().getApiInterface().getContactSharingInfo(App.getCurrentContainerId());
        call.enqueue(new Callback<BaseModel<ContactSharingInfo>>() {
            @Override
            public void onResponse(Call<BaseModel<ContactSharingInfo>> call, Response<BaseModel<ContactSharingInfo>> response) {
                if(response.isSuccessful())
                    EventBus.getDefault().post(new ContactSharingInfoReceivedEvent(response.body().data));
                else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CONTACT_SHARING));
            }

            @Override
            public void onFailure(Call<BaseModel<ContactSharingInfo>> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CONTACT_SHARING));
            }
        });
    }

    /**
     * Fetches the container's configuration by name rather than id, with every space removed
     * first, so a container named "Spring Summit 2" is requested as "SpringSummit2". The whole
     * ContactSharingResponse body, not a data field, goes into
     * ContactSharingSettingsReceivedEvent.
     */
    public static void getContainerConfig() {
        if(App.data.getUser() == null || App.data.getContainer() == null)
            return;
        Call<ContactSharingResponse> call = RetrofitApi.getInstance().getApiInterface().getContainerConfig(App.getCurrentContainerName().replace(" ", ""));
        call.enqueue(new Callback<ContactSharingResponse>() {
            @Override
            public void onResponse(Call<ContactSharingResponse> call, Response<ContactSharingResponse> response) {
                if(response.isSuccessful())
                    EventBus.getDefault().post(new ContactSharingSettingsReceivedEvent(response.body()));
                else
                    EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CONTACT_SHARING));
            }

            @Override
            public void onFailure(Call<ContactSharingResponse> call, Throwable t) {
                t.printStackTrace();
                EventBus.getDefault().post(new ApiCallFailedEvent(TAG_GET_CONTACT_SHARING));
            }
        });
    }

}
