/*
 * Shows an error message as a long Snackbar anchored on a view; the logging variant first writes
 * the message at error level under the given tag.
 */
package com.zenredor.util.widgets;

import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class ErrorUtils {

    public static void showError(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }

    public static void showAndLogError(View view, String message, String tag) {
        Log.e(tag, message);
        showError(view, message);
    }
}
