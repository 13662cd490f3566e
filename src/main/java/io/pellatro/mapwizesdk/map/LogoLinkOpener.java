/*
 * Opens a fixed website in whatever app handles web links, and logs a warning instead of failing
 * when no such app is installed.
 */
package io.pellatro.mapwizesdk.map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

class LogoLinkOpener {

    static void openSite(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.pellatro.io"));
        // Required when the context is not an activity, for example the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w("io.pellatro.map", "No browser to open the site");
        }
    }
}
