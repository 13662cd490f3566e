package com.zenredor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tapped push notification: hands its extras (BUNDLE_DEEPLINK_TYPE, BUNDLE_ID) to the
 * running main screen, or starts the app from the launcher, which passes them on after login.
 */
public class DeeplinkingHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Class<?> target = MainFragmentActivity.getInstance() != null ? MainFragmentActivity.class : LauncherMainActivity.class;
        Intent intent = new Intent(this, target);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
