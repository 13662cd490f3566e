package com.zenredor.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.fragment.app.Fragment;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.testing.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** The event's default: the device's barcode scanner app, a host here; the test answers its intent as that app would. */
public class ScannerAppBadgeScanTest extends ScanFlows {

    @BeforeClass
    public static void backend() {
        AppHost.backend();
    }

    @Test
    public void scannerAppKnownUnknownAndOfflineBadges() {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        Fragment scanner = scanFromMore(main);
        assertTrue(scanner instanceof BarcodeFragment);

        scan(main, "REG-1002");
        until(() -> !cards(scanner).isEmpty());
        assertTrue(cards(scanner).contains("Ben Carter"));

        // An unknown badge: the server finds no one, the screen shows the code's error card and keeps no queued id.
        scanner.getView().findViewById(R.id.camera_view_container).performClick();
        scan(main, "REG-9999");
        until(() -> cards(scanner).size() > 2);
        assertEquals(1, cards(scanner).stream().filter(App.data.getTranslation().scanActionError::equals).count());
        assertFalse(App.data.getScannedOfflineBadgeIds().contains("REG-9999"));

        // Offline: the scan waits for the connection, queued for the offline sync to send.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        scanner.getView().findViewById(R.id.camera_view_container).performClick();
        scan(main, "REG-1004");
        until(() -> cards(scanner).contains(App.data.getTranslation().scanListWaitingForConnection));
        assertTrue(cards(scanner).contains("REG-1004"));
        assertTrue(App.data.getScannedOfflineBadgeIds().contains("REG-1004"));
    }

    /** The scanner app read the code: it answers the app's SCAN request with the code. */
    private static void scan(MainFragmentActivity main, String code) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }
}
