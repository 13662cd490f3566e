package com.zenredor.refactored.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.URLUtil;

import com.zenredor.MainFragmentActivity;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;

public class Utils {

    /**
     * Web links open in the in-app web view under the given title; other links (mailto:, tel:...)
     * go to the app that handles them. The tag names the back stack entry.
     */
    public static void handleLinkClicks(String url, String title, String tag) {
        MainFragmentActivity activity = MainFragmentActivity.getInstance();
        if (!URLUtil.isNetworkUrl(url)) {
            openUrlExternally(activity, url);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("title", title);
        activity.addFragment(new TileButtonWebViewFragment(), bundle, tag, "Right", "Right");
    }

    public static boolean checkIsPdfUrl(String url) {
        String path = url == null ? null : Uri.parse(url).getPath();
        return path != null && path.toLowerCase().endsWith(".pdf");
    }

    public static void openUrlExternally(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // No installed app handles this link type; leave the link unopened.
        }
    }
}
