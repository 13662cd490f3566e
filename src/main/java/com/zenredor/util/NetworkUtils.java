/*
 * Two static helpers: a connectivity check on the active network and a URL prefixer.
 */
package com.zenredor.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network counts as offline.
        return info != null && info.isConnected();
    }

    /**
     * "example.com" becomes "http://example.com"; a URL with a scheme is kept.
     */
    public static String addProtocolToUrlIfNeeded(String url) {
        // A scheme is a letter, then letters, digits, +, . or -, followed by ://.
        if (url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            return url;
        }
        return "http://" + url;
    }
}
