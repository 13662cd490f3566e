/*
 * Declares the Retrofit calls sent to the non-versioned base URL. RetrofitApi builds the
 * implementation on first use with the shared client and Gson.
 */
package com.zenredor.util.retrofit;

import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.LinkedInTokenInfo;
import com.zenredor.util.retrofit.postmodels.PostLinkedInToken;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiEndpointsNonVersioned {


    /**
     * Sends the PostLinkedInToken body as JSON. The reply is parsed into
     * BaseModel<LinkedInTokenInfo> by the shared Gson.
     */
    @Headers("Content-type: application/json")
    @POST("linkedin/access_token")
    Call<BaseModel<LinkedInTokenInfo>> getLinkedInAccessToken(@Body PostLinkedInToken accessToken);


    /**
     * The caller supplies the X-Authorization value, and thingId fills the path segment.
     */
    @Headers("Content-type: application/json")
    @POST("sso/saml2/sp/logout/{thingId}")
    Call<BaseModel<LinkedInTokenInfo>> logoutSso(
            @Header("X-Authorization") String x_authorization,
            @Path("thingId") String thingId
            );




}
