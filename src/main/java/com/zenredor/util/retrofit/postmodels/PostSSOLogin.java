/*
 * Request body for single sign-on login. It holds a protocol, an identity provider name sent as
 * "idp_name", and a string map that Gson writes as the nested "sso_data" JSON object.
 */
package com.zenredor.util.retrofit.postmodels;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class PostSSOLogin {

    @SerializedName("protocol")
    String protocol;

    @SerializedName("idp_name")
    String identityProviderName;

    @SerializedName("sso_data")
    Map<String, String> ssoData;

    public PostSSOLogin(String protocol, String identityProviderName, Map<String, String> ssoData) {
        this.protocol = protocol;
        this.identityProviderName = identityProviderName;
        this.ssoData = ssoData;
    }
}
