/*
 * Supplies the Cognito sign-in flow with credentials and records its outcome on the shared
 * ApiClient. The SDK calls getAuthenticationDetails with the username, and this handler answers
 * with the password held by ApiClient and resumes the flow. On success it stores the ID token and
 * marks the client authenticated. MFA, custom challenges and failures are only logged, and their
 * continuations are never resumed here.
 */
package net.pelvevik.android.core;

import android.util.Log;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;

import net.pelvevik.android.core.modules.BeaconLastSeen;
import net.pelvevik.android.core.modules.Surface;

final class AuthHandler implements AuthenticationHandler {
    /**
     * Shared with the caller: its password must be set before sign-in starts, and sessionToken and
     * authenticated are written back here on success.
     */
    final ApiClient apiClient;

    AuthHandler(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

        @Override
        public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice) {
            // Set the cognito token
            apiClient.sessionToken = userSession.getIdToken().getJWTToken();
            // Set only after the token is stored, and never reset to false by this handler, not
            // even in onFailure.
            apiClient.authenticated = true;
        }

        @Override
        public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation, String username) {
            // The third argument is the validation data map, passed as null.
            AuthenticationDetails authenticationDetails = new AuthenticationDetails(username, apiClient.password, null);
            // Pass the authentication details to the next challenge step.
            authenticationContinuation.setAuthenticationDetails(authenticationDetails);
            // Allow the sign-in process to continue
            authenticationContinuation.continueTask();
        }

        @Override
        public void getMFACode(MultiFactorAuthenticationContinuation continuation) {
            // MFA is not supported, only a warning is logged
            Log.w(BeaconLastSeen.decode(""), Surface.decode(""));
        }

        @Override
        public void onFailure(Exception exception) {
            // Sign-in failed, check exception for the cause
            Log.e(BeaconLastSeen.decode(""), Surface.decode(""), exception);
        }

        @Override
        public void authenticationChallenge(ChallengeContinuation continuation) {
            // Authentication challenges are not handled, only a warning is logged
            Log.w(BeaconLastSeen.decode(""), Surface.decode(""));
        }
}
