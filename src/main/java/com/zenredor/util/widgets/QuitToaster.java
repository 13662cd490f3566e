package com.zenredor.util.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * Back on the root screen: the first press shows a hint, a second press within two seconds
 * leaves the app for the home screen.
 */
public class QuitToaster {

    private static final long QUIT_INTERVAL_MS = 2000;
    private static QuitToaster instance;
    private long lastBackClick;

    public static QuitToaster getInstance() {
        if (instance == null) {
            instance = new QuitToaster();
        }
        return instance;
    }

    public void onBackClicked(Context context) {
        long now = SystemClock.elapsedRealtime();
        if (lastBackClick > 0 && now - lastBackClick < QUIT_INTERVAL_MS) {
            lastBackClick = 0;
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(home);
        } else {
            lastBackClick = now;
            Toast.makeText(context, "Press back again to exit", Toast.LENGTH_SHORT).show();
        }
    }
}
