/*
 * Builds a one-item options dialog whose only entry forwards to the registered
 * OnProfileMoreDialogListener, plus a cancel button that only dismisses.
 */
package com.zenredor.profile;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenredor.App;

/**
 * "More" options of a connected person's profile; offers to remove the connection.
 */
public class ProfileMoreDialogFragment extends DialogFragment {

    /**
     * Set by the host through the setter; with a null listener, tapping the item just closes the
     * dialog.
     */
    private OnProfileMoreDialogListener listener;

    public interface OnProfileMoreDialogListener {
        void onConnectionDisconnectPressed();
    }

    public void setOnProfileMoreDialogListener(OnProfileMoreDialogListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The item list has one entry, so which is always 0 and is not checked.
        String[] options = {App.data.getTranslation().profileRemoveHandshakeAlertTitle};
        return new AlertDialog.Builder(requireContext())
                .setItems(options, (dialog, which) -> {
                    if (listener != null) {
                        listener.onConnectionDisconnectPressed();
                    }
                })
                .setNegativeButton(App.data.getTranslation().utilCancel, null)
                .create();
    }
}
