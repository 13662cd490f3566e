/*
 * IOException thrown by ConnectivityCheckInterceptor when the device has no connection.
 */
package com.zenredor.util.retrofit;

import java.io.IOException;

public class NoInternetException extends IOException {
    @Override
    public String getMessage() {
        return "No Internet exception";
    }
}
