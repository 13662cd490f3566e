/*
 * Declares, as a Retrofit service interface, the HTTP requests the app sends for login, profile,
 * meetings, matching, chat, containers, sessions, feeds and settings; Retrofit generates the
 * implementation from the annotations at runtime, so the interface holds no state or logic.
 * Relative paths resolve against the base URL of the Retrofit instance that creates it, and
 * responses are decoded by that instance's converter into wrapper models such as BaseModel and
 * BaseArrayModel. Methods return either a Call, run once by execute or enqueue, or an RxJava
 * Observable, which sends the request on subscription and needs an RxJava call adapter registered
 * on that instance. Many paths contain the literal segment user_id, which the client sends as
 * written rather than filling in.
 */
package com.zenredor.util.retrofit;

import com.zenredor.eventbus.userfeed.ApplicationPermissions;
import com.zenredor.metadata.OnboardingMetadata;
import com.zenredor.metadata.OnboardingMetadataValue;
import com.zenredor.util.model.GenericModel;
import com.zenredor.util.retrofit.contactsharing.ContactSharingResponse;
import com.zenredor.util.retrofit.models.Answer;
import com.zenredor.util.retrofit.models.AvailableFilter;
import com.zenredor.util.retrofit.models.AvailableFilterFacet;
import com.zenredor.util.retrofit.models.BannerAdInfo;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingCardModel;
import com.zenredor.util.retrofit.models.BaseThingModel;
import com.zenredor.util.retrofit.models.BodyFeedback;
import com.zenredor.util.retrofit.models.BodyUserMetadataSingleValue;
import com.zenredor.util.retrofit.models.BodyUserMetadataValues;
import com.zenredor.util.retrofit.models.Category;
import com.zenredor.util.retrofit.models.ChatItem;
import com.zenredor.util.retrofit.models.ChatMessage;
import com.zenredor.util.retrofit.models.Config;
import com.zenredor.util.retrofit.models.ConfigCallResult;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.ContactSharingInfo;
import com.zenredor.util.retrofit.models.ContactSharingRequest;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.EventProgramItem;
import com.zenredor.util.retrofit.models.ExtendedFeedbackItem;
import com.zenredor.util.retrofit.models.GdprConsentInfo;
import com.zenredor.util.retrofit.models.HostedBuyerInfo;
import com.zenredor.util.retrofit.models.ImageUpload;
import com.zenredor.util.retrofit.models.Interests;
import com.zenredor.util.retrofit.models.Matches;
import com.zenredor.util.retrofit.models.Meeting;
import com.zenredor.util.retrofit.models.MeetingAvailable;
import com.zenredor.util.retrofit.models.MeetingDate;
import com.zenredor.util.retrofit.models.MeetingId;
import com.zenredor.util.retrofit.models.MeetingLimitInfo;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.models.NotificationsArrayModel;
import com.zenredor.util.retrofit.models.SSOLoginInfo;
import com.zenredor.util.retrofit.models.Scan;
import com.zenredor.util.retrofit.models.ScheduleItem;
import com.zenredor.util.retrofit.models.ThingContactInfo;
import com.zenredor.util.retrofit.models.TutorialCards;
import com.zenredor.util.retrofit.models.User;
import com.zenredor.util.retrofit.models.UserLogged;
import com.zenredor.util.retrofit.models.VirtualMeetingInfo;
import com.zenredor.util.retrofit.models.newlogin.BodyBadge;
import com.zenredor.util.retrofit.models.newlogin.BodyCreateAccount;
import com.zenredor.util.retrofit.models.newlogin.BodyEmail;
import com.zenredor.util.retrofit.models.newlogin.BodyResponseCreateAccount;
import com.zenredor.util.retrofit.models.newlogin.BodyResponseNewLogin;
import com.zenredor.util.retrofit.models.newlogin.BodyResponseQRCodeScanId;
import com.zenredor.util.retrofit.models.userfeed.UserfeedItem;
import com.zenredor.util.retrofit.postmodels.PostBadgeIdRecovery;
import com.zenredor.util.retrofit.postmodels.PostChatMessage;
import com.zenredor.util.retrofit.postmodels.PostCreateContainer;
import com.zenredor.util.retrofit.postmodels.PostEditContainer;
import com.zenredor.util.retrofit.postmodels.PostLinkedIn;
import com.zenredor.util.retrofit.postmodels.PostLinkedInReqIdNoProfile;
import com.zenredor.util.retrofit.postmodels.PostLinkedinReqId;
import com.zenredor.util.retrofit.postmodels.PostManualSessionAdded;
import com.zenredor.util.retrofit.postmodels.PostMe;
import com.zenredor.util.retrofit.postmodels.PostMeeting;
import com.zenredor.util.retrofit.postmodels.PostMeetingAccept;
import com.zenredor.util.retrofit.postmodels.PostMeetingReschedule;
import com.zenredor.util.retrofit.postmodels.PostNotificationAction;
import com.zenredor.util.retrofit.postmodels.PostPhoneNumber;
import com.zenredor.util.retrofit.postmodels.PostRefcode;
import com.zenredor.util.retrofit.postmodels.PostRefidAndEmail;
import com.zenredor.util.retrofit.postmodels.PostRegistrationId;
import com.zenredor.util.retrofit.postmodels.PostSSOLogin;
import com.zenredor.util.retrofit.postmodels.PostSSOLoginNew;
import com.zenredor.util.retrofit.postmodels.PostScanId;
import com.zenredor.util.retrofit.postmodels.PostSkip;
import com.zenredor.util.retrofit.postmodels.PostUpdateProfile;
import com.zenredor.util.retrofit.postmodels.PostUserInterests;
import com.zenredor.util.retrofit.postmodels.PostUserMatches;

import java.util.Collection;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

import rx.Observable;

public interface ApiEndpoints {

    //region Authentication

    @Headers("Content-type: application/json")
    @POST("container/verify")
    Observable<BaseModel<UserLogged>> postRefidAndEmail(@Header("X-Authorization") String authCode,
                                        @Body PostRefidAndEmail postModel);

    /**
     * containerId is URL-encoded into the path; unlike postRefidAndEmail, this request sends no
     * X-Authorization header.
     */
    @Headers("Content-type: application/json")
    @POST("container/verify/{containerId}")
    Call<BaseModel<UserLogged>> postRefcode(@Path("containerId") long containerId,
                                               @Body PostRefcode postModel);

    /**
     * Posts to the same user/login path as the Facebook and LinkedIn logins below; only the header
     * and body model differ between these variants.
     */
    @Headers("Content-type: application/json")
    @POST("user/login")
    Call<BaseModel<UserLogged>> postSkip(@Header("X-Authorization") String authCode,
                                        @Body PostSkip postModel);

    //endregion

    //region Me

    @Multipart
    @POST("thing/user_id/picture")
    Observable<BaseModel<ImageUpload>> userPostImage(@Part MultipartBody.Part body);

    /**
     * patchMyUser, updatePhoneNumber and patchMe all PATCH the same path and differ only in body
     * type, so the fields sent are exactly what the chosen body model serialises.
     */
    @Headers("Content-type: application/json")
    @PATCH("thing/user_id")
    Call<BaseModel<UserLogged>> patchMyUser(@Body PostUpdateProfile body);

    /**
     * Same request as patchMyUser, with a PostPhoneNumber body.
     */
    @Headers("Content-type: application/json")
    @PATCH("thing/user_id")
    Call<BaseModel<UserLogged>> updatePhoneNumber(@Body PostPhoneNumber body);

    /**
     * Third PATCH to the same path, returning the same UserLogged wrapper as the other two.
     */
    @Headers("Content-type: application/json")
    @PATCH("thing/user_id")
    Call<BaseModel<UserLogged>> patchMe(@Body PostMe postModel);

    /**
     * Observable twin of getMeCall: the request goes out on each subscription, so subscribing
     * twice fetches twice.
     */
    @GET("thing/user_id")
    Observable<BaseModel<UserLogged>> getMe();

    /**
     * A Call can be executed or enqueued only once; clone() is needed to send it again.
     */
    @GET("thing/user_id")
    Call<BaseModel<UserLogged>> getMeCall();

    /**
     * Takes no parameters; the user_id segment is sent literally.
     */
    @GET("thing/user_id/category")
    Call<BaseArrayModel<Category>> getUserCategories();

    /**
     * Read side of the subjects that pustUserSubjects replaces with a PUT to the same path.
     */
    @GET("thing/user_id/interest/subject")
    Call<BaseArrayModel<Interests>> getUserInterests();

    /**
     * Read side of putUserMatches, which writes to the same path.
     */
    @GET("thing/user_id/interest/match")
    Call<BaseArrayModel<Matches>> getUserMatches();

    /**
     * The reply is only a message wrapper, so the stored match list is not returned;
     * getUserMatches reads it back.
     */
    @Headers("Content-type: application/json")
    @PUT("thing/user_id/interest/match")
    Call<BaseModel<MessageReturn>> putUserMatches(@Body PostUserMatches postModel);

    //endregion

    //region Tutorial

    @GET("tutorial/cards/index?lang=en-GB")
    Observable<BaseArrayModel<TutorialCards>> getTutorialCards();

    /**
     * The language is fixed as a literal query in the path string, so every call asks for en-GB.
     * Call twin of getTutorialCards, which sends the identical request.
     */
    @GET("tutorial/cards/index?lang=en-GB")
    Call<BaseArrayModel<TutorialCards>> getTutorialCardsCall();

    //endregion

    //region Configuration

    @GET("webplugin/networking/parameters")
    Observable<BaseModel<Config>> getConfig(@Query("container_name") String containerName);

    //endregion

    //region Contact Info

    @GET("container/{containerId}/thing/{thingId}/contact_details")
    @Headers("Content-type: application/json")
    Call<BaseModel<ThingContactInfo>> getContactInfo(
            @Path("containerId") long containerId,
            @Path("thingId") long thingId
    );

    //endregion

    //region Meetings

    @GET("meeting/thing/user_id")
    Observable<BaseArrayModel<Meeting>> getMeeting();

    /**
     * Same path as getMeeting plus a numeric search query; getMeeting sends no query at all.
     */
    @GET("meeting/thing/user_id")
    Call<BaseArrayModel<Meeting>> getMeetingWithUser(@Query("search") long search);

    /**
     * thingId is a String here, so the caller passes the id already formatted; Retrofit
     * URL-encodes it into the path.
     */
    @GET("container/{containerId}/thing/{thingId}/meeting/pending_limit")
    @Headers("Content-type: application/json")
    Call<BaseModel<MeetingLimitInfo>> getPendingMeetingCount(
            @Path("containerId") long containerId,
            @Path("thingId") String thingId
    );

    /**
     * meeting_ids takes one String, so any list of ids has to be joined into that String by the
     * caller; a null value drops the parameter.
     */
    @GET("meeting/check/thing/user_id/to_thing/{thingId}")
    Call<BaseModel<MeetingAvailable>> getMeetingAvailability(@Path("thingId") long thingId,
                                                                @Query("meeting_ids") String toThings);

    /**
     * Same shape as getMeetingAvailability plus tz and allowed_containers; each String query is
     * omitted when null, e.g. thingId 4, meeting_ids 5, tz null, allowed_containers 7 gives
     * meeting/dates/thing/user_id/to_thing/4?meeting_ids=5&allowed_containers=7.
     */
    @GET("meeting/dates/thing/user_id/to_thing/{thingId}")
    Call<BaseArrayModel<MeetingDate>> getMeetingDates(@Path("thingId") long thingId,
                                                             @Query("meeting_ids") String toThings,
                                                             @Query("tz") String timezone,
                                                             @Query("allowed_containers") String containers
    );

    /**
     * meetingId is a String here while deleteMeeting takes a long for the same segment; both end
     * up as text in the URL.
     */
    @Headers("Content-type: application/json")
    @PATCH("meeting/{meetingId}")
    Call<BaseModel<MessageReturn>> patchMeeting(@Path("meetingId") String meetingId,
                                              @Body PostMeetingReschedule postModel);

    /**
     * Both ids fill path segments; the accept-or-decline choice travels in the PostMeetingAccept
     * body, not the URL.
     */
    @Headers("Content-type: application/json")
    @PATCH("meeting/{meetingId}/thing/{thingId}/status")
    Call<BaseModel<MessageReturn>> acceptOrDeclineMeeting(@Path("meetingId") String meetingId,
                                                       @Path("thingId") String thingId,
                                                       @Body PostMeetingAccept postModel);

    /**
     * Creates a meeting and returns a MeetingId wrapper; the other meeting calls address a meeting
     * by id in the path.
     */
    @Headers("Content-type: application/json")
    @POST("meeting")
    Call<BaseModel<MeetingId>> postMeeting(@Body PostMeeting postModel);

    /**
     * DELETE on the path patchMeeting updates; the long id is written in decimal.
     */
    @DELETE("meeting/{meetingId}")
    @Headers("Content-type: application/json")
    Call<BaseModel<MessageReturn>> deleteMeeting(@Path("meetingId") long meetingId);

    //endregion

    //region Interested Me Tinder

    @GET("container/{containerId}/thing/user_id/mutual")
    Call<BaseArrayModel<User>> getMutalConnections(@Path("containerId") long containerId);

    /**
     * The target thing id is the only variable part of the path, and no body is sent.
     */
    @DELETE("thing/user_id/mutual/{thingId}")
    @Headers("Content-type: application/json")
    Call<BaseModel<MessageReturn>> postDeleteConnection(@Path("thingId") long thingId);

    /**
     * getMatches2 and getMatches hit the same URL and differ only in how the reply is decoded:
     * BaseThingCardModel here, a User array wrapper there.
     */
    @GET("container/{containerId}/thing/user_id/match")
    Call<BaseThingCardModel> getMatches2(@Path("containerId") long containerId);

    /**
     * type fills the segment after user_id, so its text selects which list is fetched; page is a
     * primitive int and is always sent.
     */
    @GET("container/{containerId}/thing/user_id/{type}")
    Call<BaseThingCardModel> getInterestList(@Path("type") String type,
                                             @Path("containerId") long containerId,
                                             @Query("page") int page);

    /**
     * Same URL as getMatches2, decoded into a User array wrapper instead.
     */
    @GET("container/{containerId}/thing/user_id/match")
    Call<BaseArrayModel<User>> getMatches(@Path("containerId") long containerId);

    /**
     * Same path template as getInterestList plus a search query; a null search is left out, while
     * page is always present because it is a primitive int.
     */
    @GET("container/{containerId}/thing/user_id/{type}")
    Call<BaseArrayModel<User>> getInterestedSearchList(@Path("type") String type,
                                                @Path("containerId") long containerId,
                                                @Query("search") String search,
                                                @Query("page") int page);

    /**
     * Two static headers go out on every call, the second with its value exactly as written;
     * answer fills a path segment, so its text decides which URL is hit. No body is sent despite
     * the JSON content type.
     */
    @Headers({"Content-type: application/json", "match-fix: 1"})
    @POST("container/{containerId}/thing/user_id/match/{answer}/to_thing/{thingId}")
    Call<BaseModel<Answer>> postAnswer(@Path("containerId") long containerId,
                                 @Path("answer") String answer,
                                 @Path("thingId") long thingId);

    /**
     * Same as postAnswer with match_manual in place of match in the path; the headers are
     * identical.
     */
    @Headers({"Content-type: application/json", "match-fix: 1"})
    @POST("container/{containerId}/thing/user_id/match_manual/{answer}/to_thing/{thingId}")
    Call<BaseModel<Answer>> postAnswerManual(@Path("containerId") long containerId,
                                 @Path("answer") String answer,
                                 @Path("thingId") long thingId);
    /**
     * The POST has no body; only the container id scopes the request.
     */
    @Headers("Content-Type: application/json")
    @POST("container/{containerId}/thing/user_id/match_reset") //reset all user swipes
    Call<BaseModel<MessageReturn>> postResetMatches(@Path("containerId") long containerId);

    /**
     * Both ids are Strings and the return is an Observable, so nothing is sent until subscription;
     * the ids to connect travel in the PostScanId body.
     */
    @Headers("Content-Type: application/json")
    @POST("container/{containerId}/thing/{thing_id}/mutual/scan") //scan thing_id/badge_id to connect
    Observable<BaseArrayModel<Scan>> postScanIds(@Path("containerId") String containerId,
                                                          @Path("thing_id") String thingId,
                                               @Body PostScanId postModel);

    /**
     * All four queries are marked encoded, so Retrofit inserts the strings without
     * percent-encoding them and callers must pre-encode reserved characters; e.g. a search of
     * a%20b is sent as a%20b rather than a%2520b. Any query passed as null is omitted.
     */
    @GET("container/{containerId}/search")
    @Headers("Content-type: application/json")
    Call<BaseArrayModel<GenericModel>> doFiltersAndSearch(@Path("containerId") long containerId,
                                                    @Query(value = "search", encoded = true) String searchString,
                                                    @Query(value = "filters", encoded = true) String filtersString,
                                                    @Query(value = "facets", encoded = true) String facetsString,
                                                    @Query(value = "type_id", encoded = true) String typeId
    );

    @GET
    @Headers("Content-type: application/json")
    Call<BaseArrayModel<GenericModel>> doFiltersAndSearchUrl(@Url String url);

    /**
     * Same search path as doFiltersAndSearch, but search text is encoded normally and results
     * decode as a User array.
     */
    @GET("container/{containerId}/search")
    @Headers("Content-type: application/json")
    Call<BaseArrayModel<User>> doGlobalSearch(@Path("containerId") long containerId,
                                                      @Query("search") String searchString,
                                                      @Query("page") int page);

    /**
     * containerId is an int here; type_id is dropped from the URL when null.
     */
    @GET("container/{containerId}/search/filter/value")
    Call<BaseArrayModel<AvailableFilter>> getAvailableFilters(@Path("containerId") int containerId,
                                                              @Query("type_id") String typeId);

    /**
     * Facet counterpart of getAvailableFilters with the same parameters and null handling.
     */
    @GET("container/{containerId}/search/facet/value")
    Call<BaseArrayModel<AvailableFilterFacet>> getAvailableFacets(@Path("containerId") int containerId,
                                                                  @Query("type_id") String typeId);

    /**
     * The answer is fixed to yes in the path, and both thing ids are passed explicitly instead of
     * using the user_id segment.
     */
    @DELETE("container/{containerId}/thing/{my_thing_id}/match/yes/to_thing/{other_thing_id}")
    Call<BaseModel<MessageReturn>> removeSwipe(
            @Path("containerId") int containerId,
            @Path("my_thing_id") int myThingId,
            @Path("other_thing_id") int otherThingId
    );

    /**
     * Same as removeSwipe with the answer fixed to no.
     */
    @DELETE("container/{containerId}/thing/{my_thing_id}/match/no/to_thing/{other_thing_id}")
    Call<BaseModel<MessageReturn>> removeSkippedSwipe(
            @Path("containerId") int containerId,
            @Path("my_thing_id") int myThingId,
            @Path("other_thing_id") int otherThingId
    );

    //endregion

    //region Schedule

    @GET("schedule/thing/user_id")
    @Headers("Content-type: application/json")
    Call<BaseArrayModel<ScheduleItem>> getSchedule(@Query("container_id")String containerId,
                                                   @Query("tz")String currentTimezone);

    //endregion

    //region Chat

    @Headers("Content-type: application/json")
    @POST("chat/thing/{id}")
    Call<BaseModel<MessageReturn>> postChatMessagesCall(
            @Path("id") long chatId,
            @Body PostChatMessage postChatMessage
    );

    /**
     * page is a boxed Integer, so null omits it; getChatSearchList uses a primitive int and always
     * sends one.
     */
    @GET("chat/latest")
    Observable<BaseArrayModel<ChatItem>> getChatList(@Query("page") Integer page);

    /**
     * Same path as getChatList plus a search query, omitted when null.
     */
    @GET("chat/latest")
    Observable<BaseArrayModel<ChatItem>> getChatSearchList(@Query("search") String searchString,
                                                           @Query("page") int page);

    /**
     * mark_as_read=true is fixed in the path string, so this and getChatMessagesCall always send
     * it; no method here fetches a chat without that flag.
     */
    @GET("chat/thing/{id}?mark_as_read=true")
    Observable<BaseArrayModel<ChatMessage>> getChatMessages(@Path("id") long chatId);

    /**
     * Call twin of getChatMessages with the same fixed flag.
     */
    @GET("chat/thing/{id}?mark_as_read=true")
    Call<BaseArrayModel<ChatMessage>> getChatMessagesCall(@Path("id") long chatId);

    //endregion

    @GET("config")
    Call<BaseModel<ConfigCallResult>> configCall(@Header("Authorization") String authToken);

    /**
     * The token goes in the X-Facebook-Token header and no body is sent;
     * postLoginFacebookWithRegId adds a PostRegistrationId body on the same path.
     */
    @Headers("Content-Type: application/json")
    @POST("user/login")
    Call<BaseModel<UserLogged>> postLoginFacebook(@Header("X-Facebook-Token") String fbToken);

    /**
     * Same login as postLoginFacebook plus a registration id body.
     */
    @Headers("Content-Type: application/json")
    @POST("user/login")
    Call<BaseModel<UserLogged>> postLoginFacebookWithRegId(@Header("X-Facebook-Token") String fbToken, @Body PostRegistrationId registrationId);

    /**
     * Same user/login path as the Facebook and skip logins; the header name and body model are
     * what differ.
     */
    @Headers("Content-Type: application/json")
    @POST("user/login")
    Call<BaseModel<UserLogged>> postLoginLinkedIn(@Header("X-Linked-In-Token") String linkedInToken, @Body PostLinkedIn postModel);

    /**
     * Differs from postLoginLinkedIn only in the body model.
     */
    @Headers("Content-Type: application/json")
    @POST("user/login")
    Call<BaseModel<UserLogged>> postLoginLinkedInWithRegId(@Header("X-Linked-In-Token") String linkedInToken,
                                                           @Body PostLinkedinReqId linkedinReqId);

    /**
     * Adds linkedin_version=2 as a literal query, the same flag getProfileWithLinkedInUpdate
     * sends.
     */
    @Headers("Content-Type: application/json")
    @POST("user/login?linkedin_version=2")
    Call<BaseModel<UserLogged>> postLoginLinkedInWithRegIdNoProfile(@Header("X-Linked-In-Token") String linkedInToken,
                                                                    @Body PostLinkedInReqIdNoProfile linkedinReqId);

    /**
     * Scoped by a long container_id query; the reply is one wrapper around a notifications model,
     * not an array wrapper.
     */
    @GET("user/notification")
    @Headers("Content-type: application/json")
    Call<BaseModel<NotificationsArrayModel>> getNotifications(@Query("container_id") long containerId);

    /**
     * Uses raw BaseModel, so the wrapped content is untyped; notificationId is a boxed Long, and
     * Retrofit throws if a path value is null.
     */
    @Headers("Content-type: application/json")
    @POST("user/notification/{notification_id}")
    Call<BaseModel> postNotificationAction(
            @Path("notification_id") Long notificationId,
            @Body PostNotificationAction notificationAction
            );

    /**
     * Overload of the no-argument getContainerJoined; this one fetches one container by id.
     */
    @GET("container/{containerId}")
    Call<BaseModel<Container>> getContainerJoined(@Path("containerId") long containerId);

    /**
     * Identical request to getContainers; both decode the reply into a Container array.
     */
    @GET("thing/user_id/container")
    Call<BaseArrayModel<Container>> getContainerJoined();

    /**
     * Takes no parameters and returns a Container array.
     */
    @GET("container/recommended")
    Call<BaseArrayModel<Container>> getContainerRecommended();

    /**
     * Same GET as getContainerJoined().
     */
    @GET("thing/user_id/container")
    Call<BaseArrayModel<Container>> getContainers();

    /**
     * A null search term omits the query and sends a plain GET on container.
     */
    @GET("container")
    Call<BaseArrayModel<Container>> getSearchContainers(@Query("search") String searchTerm);

    /**
     * Returns a scan id wrapper for one container; this path starts with user/ rather than
     * container/.
     */
    @GET("user/container/{containerId}/scan")
    @Headers("Content-type: application/json")
    Call<BaseModel<BodyResponseQRCodeScanId>> getQRCodeScanId(@Path("containerId") long containerId);

    /**
     * POST to the same container path that getSearchContainers reads.
     */
    @Headers("Content-Type: application/json")
    @POST("container")
    Call<BaseModel<Container>> postCreateContainer(@Body PostCreateContainer postCreateContainer);

    /**
     * Joining is a PUT with no body; the reply is the joined Container, and deleteContainerLeave
     * is the DELETE on the same path.
     */
    @Headers("Content-Type: application/json")
    @PUT("container/{containerId}/thing/user_id")
    Call<BaseModel<Container>> putContainerJoin(@Path("containerId") long containerId);

    /**
     * Page-only overload; the other overload on the same path adds a search query.
     */
    @GET("container/{containerId}/thing/registered/detail")
    Call<BaseArrayModel<User>> getContainerMembers(@Path("containerId") long containerId,
                                                   @Query("page") int nextPage);

    /**
     * A null search makes this send the same URL as the page-only overload.
     */
    @GET("container/{containerId}/thing/registered/detail")
    Call<BaseArrayModel<User>> getContainerMembers(@Path("containerId") long containerId,
                                                   @Query("search") String search,
                                                   @Query("page") int nextPage);

    /**
     * Deletes the container itself, whereas deleteContainerLeave targets the thing/user_id path
     * under it.
     */
    @DELETE("container/{containerId}")
    @Headers("Content-Type: application/json")
    Call<BaseModel<MessageReturn>> deleteContainer(@Path("containerId") long containerId);

    /**
     * DELETE counterpart of putContainerJoin; the reply is a Container wrapper, not a message.
     */
    @DELETE("container/{containerId}/thing/user_id")
    @Headers("Content-Type: application/json")
    Call<BaseModel<Container>> deleteContainerLeave(@Path("containerId") long containerId);

    /**
     * PATCH with a PostEditContainer body; the reply carries only a message.
     */
    @Headers("Content-type: application/json")
    @PATCH("container/{containerId}")
    Call<BaseModel<MessageReturn>> patchContainer(@Path("containerId") long containerId,
                                                  @Body PostEditContainer postEditContainer);

    /**
     * Sends DELETE, not POST, on thing/user_id, with no body.
     */
    @Headers({"Content-type: application/json"})
    @DELETE("thing/user_id")
    Call<BaseModel<MessageReturn>> postDeleteuser();

    /**
     * Four path values build the URL, e.g. container 3, ad a1, thing 9, content type img gives
     * container/3/ad/a1/thing/9/img/click; source goes in the query and is dropped when null.
     */
    @Headers({"Content-type: application/json"})
    @POST("container/{containerId}/ad/{adId}/thing/{thingId}/{contentType}/click")
    Call<BaseModel<MessageReturn>> postBannerAdClick(@Path("containerId") long containerId,
                                                     @Path("adId") String adId,
                                                     @Path("thingId") long thingId,
                                                     @Path("contentType") String contentType,
                                                     @Query("source") String source);

    /**
     * Lists the container's ads as BannerAdInfo entries.
     */
    @GET("container/{containerId}/ad")
    @Headers("Content-type: application/json")
    Call<BaseArrayModel<BannerAdInfo>> getContainerAds(@Path("containerId") long containerId);

    //HOME FEED

    @GET("userfeed/container/{containerId}/thing/user_id")
    Call<BaseArrayModel<UserfeedItem>> getHomeFeed(@Path("containerId") int containerId);

    /**
     * Fetches one feed block under the same userfeed prefix as getHomeFeed; both ids are int.
     */
    @GET("userfeed/container/{containerId}/block/{blockId}")
    Call<BaseModel<UserfeedItem>> getExtendedFeed(@Path("containerId") int containerId,
                                                  @Path("blockId") int blockId);

    /**
     * Appends page as a query to any URL; if the URL already carries a page parameter, Retrofit
     * adds a second one rather than replacing it.
     */
    @GET
    Call<BaseArrayModel<GenericModel>> getGenericUrl(@Url String url, @Query("page") int page);

    /**
     * Same as getGenericUrl plus a search query, omitted when null.
     */
    @GET
    Call<BaseArrayModel<GenericModel>> getGenericSearchUrl(@Url String url,
                                                           @Query("page") int page,
                                                           @Query("search") String search);

    /**
     * sessionId is a String; the reply is a single EventProgramItem.
     */
    @GET("session/{sessionId}")
    @Headers("Content-type: application/json")
    Call<BaseModel<EventProgramItem>> getSessionDetails(@Path("sessionId") String sessionId);

    /**
     * Session sponsors, decoded as generic models.
     */
    @GET("session/{sessionId}/sponsor")
    @Headers("Content-type: application/json")
    Call<BaseArrayModel<GenericModel>> getSessionSponsor(@Path("sessionId") String sessionId);

    /**
     * show_attendee_type=1 is fixed in the path string, so every program request carries it.
     */
    @GET("session/container/{containerId}?show_attendee_type=1")
    @Headers("Content-type: application/json")
    Call<BaseArrayModel<EventProgramItem>> getEventProgram(@Path("containerId") long containerId);

    @GET
    @Streaming
    Call<ResponseBody> downloadFile(@Url String url);

    @GET
    Call<ResponseBody> downloadFileNonStreaming(@Url String url);

    /**
     * thingId is a String; the attendee segment appears twice in the path as written, and the body
     * describes the manual addition.
     */
    @Headers("Content-type: application/json")
    @PUT("session/{sessionId}/attendee/attendee/{thingId}")
    Call<BaseModel<MessageReturn>> putJoinSession(@Path("sessionId") String sessionId,
                                                  @Path("thingId") String thingId,
                                                  @Body PostManualSessionAdded manualSessionAdded);

    /**
     * DELETE counterpart of putJoinSession on the same path, without a body.
     */
    @DELETE("session/{sessionId}/attendee/attendee/{thingId}")
    @Headers("Content-type: application/json")
    Call<BaseModel<MessageReturn>> deleteRemoveSession(@Path("sessionId") String sessionId,
                                                  @Path("thingId") String thingId);

    /**
     * Decoded straight into ApplicationPermissions, unlike the wrapped responses elsewhere.
     */
    @GET("user/permission")
    @Headers("Content-type: application/json")
    Call<ApplicationPermissions> getPermissions();

    /**
     * Container-scoped lookup; getUserWithoutContainer fetches the same model type without the
     * container prefix.
     */
    @GET("container/{containerId}/thing/{thingId}")
    Call<BaseThingModel> getUser(@Path("containerId") long containerId,
                                        @Path("thingId") long thingId);

    /**
     * Same BaseThingModel reply as getUser, addressed only by thing id.
     */
    @GET("thing/{thingId}")
    Call<BaseThingModel> getUserWithoutContainer(@Path("thingId") long thingId);

    /**
     * A GET, not a POST, carrying the Facebook token header; returns the user wrapper.
     */
    @GET("user/profile/facebook")
    @Headers("Content-Type: application/json")
    Call<BaseModel<UserLogged>> getProfileWithFacebookUpdate(@Header("X-Facebook-Token") String fbToken);

    /**
     * LinkedIn counterpart with linkedin_version=2 fixed in the path.
     */
    @GET("user/profile/linkedin?linkedin_version=2")
    @Headers("Content-Type: application/json")
    Call<BaseModel<UserLogged>> getProfileWithLinkedInUpdate(@Header("X-Linked-In-Token") String linkedInToken);

    /**
     * The reply type differs from the UserLogged wrapper returned by the login calls.
     */
    @Headers("Content-type: application/json")
    @POST("user/account/create")
    Call<BaseModel<BodyResponseCreateAccount>> newLoginCreateAccount(@Body BodyCreateAccount bodyCreateAccount);

    /**
     * Raw BaseModel, so only the wrapper fields are typed.
     */
    @Headers("Content-type: application/json")
    @POST("user/registration/verify")
    Call<BaseModel> verifyBadge(@Body BodyBadge badge);

    /**
     * resendEmailWithBadgeId and resendBadgeId post to the same path with different body models
     * and return types (Call here, Observable there).
     */
    @Headers("Content-type: application/json")
    @POST("thing/register/remind")
    Call<BaseModel<MessageReturn>> resendEmailWithBadgeId(@Body BodyEmail badge);

    /**
     * Observable twin, sent once per subscription.
     */
    @Headers("Content-type: application/json")
    @POST("thing/register/remind")
    Observable<BaseModel<MessageReturn>> resendBadgeId(@Body PostBadgeIdRecovery badge);

    /**
     * The token travels in the standard Authorization header, as in configCall, not in a
     * provider-specific one.
     */
    @Headers("Content-type: application/json")
    @POST("user/account/login")
    Call<BaseModel<BodyResponseNewLogin>> newLogin(@Header("Authorization") String authToken);

    /**
     * PUT replaces the subjects that getUserInterests reads from the same path.
     */
    @Headers("Content-type: application/json")
    @PUT("thing/user_id/interest/subject")
    Call<BaseModel<MessageReturn>> pustUserSubjects(@Body PostUserInterests userInterests);

    /**
     * Meeting id as String and thing id as long in the path, rating in the body; sendSessionRating
     * has the same shape for sessions.
     */
    @Headers("Content-type: application/json")
    @POST("meeting/{meeting_id}/thing/{thing_id}/feedback")
    Call<BaseModel<MessageReturn>> sendMeetingRating(@Path("meeting_id") String meetingId,
                                                           @Path("thing_id") long thingId,
                                                           @Body BodyFeedback bodyFeedback);

    /**
     * The Java parameter meetingId fills the session_id segment.
     */
    @Headers("Content-type: application/json")
    @POST("session/{session_id}/thing/{thing_id}/feedback")
    Call<BaseModel<MessageReturn>> sendSessionRating(@Path("session_id") String meetingId,
                                                           @Path("thing_id") long thingId,
                                                           @Body BodyFeedback bodyFeedback);

    /**
     * eventId fills the containerId segment; both ids are int.
     */
    @GET("container/{containerId}/thing/{thingId}/mode")
    Call<BaseModel<HostedBuyerInfo>> getHostedBuyerState(@Path("containerId") int eventId,
                                                               @Path("thingId") int thingId);

    /**
     * Both path values are long; the reply is an array of OnboardingMetadata.
     */
    @GET("metadata/container/{containerId}/type/{userTypeId}")
    @Headers("Content-type: application/json")
    Call<BaseArrayModel<OnboardingMetadata>> getOnboardingMetadata(@Path("containerId") long containerId,
                                                  @Path("userTypeId") long userTypeId);

    /**
     * return_value_key=1 is fixed in the path string, so every call sends it.
     */
    @GET("metadata/{metadataId}/container/{containerId}/values?return_value_key=1")
    @Headers("Content-type: application/json")
    Call<BaseArrayModel<OnboardingMetadataValue>> getMetadataValues(@Path("metadataId") long metadataId,
                                                     @Path("containerId") long containerId);

    /**
     * Raw BaseModel reply; the body is the same BodyEmail type that resendEmailWithBadgeId and
     * verifyEmail send.
     */
    @Headers("Content-type: application/json")
    @POST("user/password/reset")
    Call<BaseModel> sendPasswordResetLink(@Body BodyEmail emailAdress);

    /**
     * The two SSO logins use different paths, user/account/ssologin here and user/ssologin in
     * loginWithSSO, each with its own body model.
     */
    @Headers("Content-type: application/json")
    @POST("user/account/ssologin")
    Call<BaseModel<UserLogged>> loginWithSSONew(@Body PostSSOLoginNew postModel);

    /**
     * Returns the same UserLogged wrapper as loginWithSSONew.
     */
    @Headers("Content-type: application/json")
    @POST("user/ssologin")
    Call<BaseModel<UserLogged>> loginWithSSO(@Body PostSSOLogin postModel);

    /**
     * PUT writes the consent info that getConsentInfo reads from the same path; the reply is raw
     * BaseModel.
     */
    @Headers("Content-type: application/json")
    @PUT("user/settings/consent")
    Call<BaseModel> putConsent(@Body GdprConsentInfo consentInfo);

    /**
     * POST with no body; only the session id in the path identifies the target.
     */
    @Headers("Content-type: application/json")
    @POST("session/{sessionId}/recommendation/skip")
    Call<BaseModel<MessageReturn>> skipRecommendedSession(@Path("sessionId") String sessionId);

    /**
     * setUserMetadataValues and setUserMetadataSingleValue PUT to one path and differ only in body
     * model.
     */
    @Headers("Content-type: application/json")
    @PUT("thing/{thingId}/metadata/{metadataId}/values")
    Call<BaseModel<MessageReturn>> setUserMetadataValues(@Path("thingId") long thingId,
                                                        @Path("metadataId") long metadataId,
                                                         @Body BodyUserMetadataValues body);

    /**
     * Same path and reply as setUserMetadataValues.
     */
    @Headers("Content-type: application/json")
    @PUT("thing/{thingId}/metadata/{metadataId}/values")
    Call<BaseModel<MessageReturn>> setUserMetadataSingleValue(@Path("thingId") long thingId,
                                                         @Path("metadataId") long metadataId,
                                                         @Body BodyUserMetadataSingleValue body);

    /**
     * Reads the values at the path the two setters write, decoded as plain strings.
     */
    @GET("thing/{thingId}/metadata/{metadataId}/values")
    @Headers("Content-type: application/json")
    Call<BaseArrayModel<String>> getUserMetadataValues(@Path("thingId") long thingId,
                                                        @Path("metadataId") long metadataId);

    /**
     * DELETE on the same values path, with no body.
     */
    @DELETE("thing/{thingId}/metadata/{metadataId}/values")
    @Headers("Content-type: application/json")
    Call<BaseModel<MessageReturn>> deleteUserMetadataValues(@Path("thingId") long thingId,
                                                       @Path("metadataId") long metadataId);

    /**
     * Read side of setContactSharingInfo, on the same per-container path.
     */
    @GET("user/settings/container/{containerId}/contact_sharing")
    @Headers("Content-type: application/json")
    Call<BaseModel<ContactSharingInfo>> getContactSharingInfo(@Path("containerId") long containerId);

    /**
     * The wrapped reply content is decoded as a String.
     */
    @Headers("Content-type: application/json")
    @PATCH("user/settings/container/{containerId}/contact_sharing")
    Call<BaseModel<String>> setContactSharingInfo(@Path("containerId") long containerId,
                                                @Body ContactSharingRequest contactSharingRequest);

    /**
     * Takes no parameters and returns SSO login info.
     */
    @GET("user/saml/login_request")
    @Headers("Content-type: application/json")
    Call<BaseModel<SSOLoginInfo>> getSSOLoginInfo();

    /**
     * Same config path as configCall but with a container_name query, no auth header, and a reply
     * decoded straight into ContactSharingResponse.
     */
    @GET("config")
    @Headers("Content-type: application/json")
    Call<ContactSharingResponse> getContainerConfig(@Query("container_name") String containerName);

    /**
     * Returns a User wrapper rather than a message.
     */
    @Headers("Content-type: application/json")
    @POST("user/email/verify")
    Call<BaseModel<User>> verifyEmail(@Body BodyEmail emailAdress);


    /**
     * Read side of putConsent.
     */
    @GET("user/settings/consent")
    @Headers("Content-type: application/json")
    Call<BaseModel<GdprConsentInfo>> getConsentInfo();

    /**
     * Despite the get prefix this is a POST with no body, so each call sends a new POST.
     */
    @POST("meeting/{meetingId}/virtual")
    Call<BaseModel<VirtualMeetingInfo>> getVirtualMeetingInfo(@Path("meetingId") String meetingId);

    /**
     * The Collection query repeats object_type_id once per element, e.g. [1, 2] gives
     * object_type_id=1&object_type_id=2; an empty collection adds nothing, and subject_type_id is
     * dropped when null.
     */
    @GET("extended_feedback/meeting/container/{containerId}")
    Call<BaseArrayModel<ExtendedFeedbackItem>> getExtendedFeedbackItems(@Path("containerId") int containerId,
                                                   @Query("subject_type_id") String subjectTypeId,
                                                   @Query("object_type_id") Collection<String> objectTypeId);
    /**
     * Decodes the status between the user and one other thing as a Connection.
     */
    @GET("thing/user_id/match/{thingId}/status")
    Call<BaseModel<Connection>> getConnectionToUser(@Path("thingId") long thingId);

}
