/*
 * Static helpers that build and show AlertDialogs in the given activity, using texts from the
 * current translation and routing button presses to small callback interfaces. Retry dialogs call
 * their listener directly. OK dialogs go through showOkDialog, which skips a null listener.
 */
package com.zenredor.util;

import android.app.Activity;
import android.app.AlertDialog;

import com.zenredor.App;
import com.zenredor.util.model.Translation;

/**
 * Error dialogs with the translated texts.
 */
public class ErrorHandler {

    public interface OnOkDialogListener {
        void onOk();
    }

    public interface OnRetryDialogListener {
        void onRetry();

        void onCancel();
    }

    /**
     * Offers to retry a request that could not reach the server.
     */
    public static void onAPIConnectionError(Activity activity, boolean cancelable, final OnRetryDialogListener listener) {
        Translation translation = App.data.getTranslation();
        // Both buttons call the listener unchecked, so it must not be null. A cancelable dialog
        // dismissed by back or by an outside tap calls neither method.
        new AlertDialog.Builder(activity)
                .setMessage(translation.errorConnectionAlertText)
                .setCancelable(cancelable)
                .setPositiveButton(translation.utilRetry, (dialog, which) -> listener.onRetry())
                .setNegativeButton(translation.utilCancel, (dialog, which) -> listener.onCancel())
                .show();
    }

    public static void onError(Activity activity, boolean cancelable, final OnOkDialogListener listener) {
        showOkDialog(activity, App.data.getTranslation().errorRandomErrorAlertText, cancelable, listener);
    }

    /**
     * 401 and 403 tell the user the content is not allowed; other codes are a general error.
     */
    public static void onUnauthorized(Activity activity, int code, final OnOkDialogListener listener) {
        Translation translation = App.data.getTranslation();
        // Example: code 403 shows the forbidden message and 500 the random error text. The dialog
        // is never cancelable here, so OK is the only way to close it.
        String message = code == 401 || code == 403 ? translation.permissionForbiddenMessage : translation.errorRandomErrorAlertText;
        showOkDialog(activity, message, false, listener);
    }

    /**
     * Pressing OK dismisses the dialog whether or not a listener is given.
     */
    private static void showOkDialog(Activity activity, String message, boolean cancelable, final OnOkDialogListener listener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(App.data.getTranslation().utilOk, (dialog, which) -> {
                    if (listener != null) {
                        listener.onOk();
                    }
                })
                .show();
    }
}
