/*
 * Shows a translated no-connection message and a Retry button that checks the network before
 * closing. While the device is still offline, Retry shows an error and the screen stays open.
 */
package com.zenredor.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NetworkUtils;

/**
 * Shown when a request finds no network. Retry, once the device is online again, returns
 * RESULT_CODE_NETWORK_CALL_RETRY so the caller repeats its request.
 */
public class NoConnectionActivity extends BaseActivityNew {

    private TextView messageText;
    private TextView retryButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);

        FontContainer.setFont(App.latoBold, messageText, retryButton);
        messageText.setText(App.data.getTranslation().connectionError);
        retryButton.setText("Retry");
    }

    @Override
    protected void bindView() {
        messageText = findViewById(R.id.no_connection_text);
        retryButton = findViewById(R.id.retry_button);
        retryButton.setOnClickListener(v -> onRetryClick());
    }

    private void onRetryClick() {
        // Connectivity is checked again on each tap, so the retry result is returned only when
        // NetworkUtils reports the device online.
        if (NetworkUtils.isOnline(this)) {
            setResult(RESULT_CODE_NETWORK_CALL_RETRY);
            finish();
        } else {
            showAndLogError(App.data.getTranslation().errorConnectionAlertText);
        }
    }
}
