package com.zenredor.testing;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/** Google Play is a host missing here: the app gets the app-update library's own fake, answering "no update" unless a run sets one. */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    private static FakeAppUpdateManager manager;

    @Implementation
    public static AppUpdateManager create(Context context) {
        return manager(context);
    }

    public static FakeAppUpdateManager manager(Context context) {
        if (manager == null) {
            manager = new FakeAppUpdateManager(context.getApplicationContext());
        }
        return manager;
    }

    @Resetter
    public static void reset() {
        manager = null;
    }
}
