/*
 * Read-only Gson model of single sign-on login settings: two SAML flags, a login URL, and
 * name-keyed maps of query parameters and headers. It has no setters, so its values come only from
 * parsing.
 */
package com.zenredor.util.retrofit.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class SSOLoginInfo {

    /**
     * Both flags are boxed Booleans, so a missing key leaves null rather than false, and unboxing
     * a null value throws NullPointerException.
     */
    @Expose
    @SerializedName("isAssertionEncrypted")
    private Boolean isAssertionEncrypted;

    @Expose
    @SerializedName("wantMessageSigned")
    private Boolean wantMessageSigned;

    @Expose
    @SerializedName("saml2_sso_login_url")
    private String saml2SsoLoginUrl;

    /**
     * The maps stay null, not empty, when their keys are absent.
     */
    @Expose
    @SerializedName("sso_idp_url_query_params")
    private Map<String, String> ssoIdentityQueryParams;

    @Expose
    @SerializedName("sso_idp_url_headers")
    private Map<String, String> ssoIdentityQueryHeaders;

    public Boolean getAssertionEncrypted() {
        return isAssertionEncrypted;
    }

    public Boolean getWantMessageSigned() {
        return wantMessageSigned;
    }

    public String getSaml2SsoLoginUrl() {
        return saml2SsoLoginUrl;
    }

    public Map<String, String> getSsoIdentityQueryParams() {
        return ssoIdentityQueryParams;
    }

    public Map<String, String> getSsoIdentityQueryHeaders() {
        return ssoIdentityQueryHeaders;
    }

}
