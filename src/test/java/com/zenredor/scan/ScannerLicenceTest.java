/*
 * The event picks the camera scanner, but the config has no licence key for it. Opening scan from
 * More must then give neither scanner screen and show the scan error text somewhere in the window.
 */
package com.zenredor.scan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.fragments.BarcodeScanPDF417Fragment;
import com.zenredor.testing.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScannerLicenceTest extends ScanFlows {

    /** The event selects the camera scanner, but the app's config holds no licence key for it. */
    @BeforeClass
    public static void cameraScannerWithoutKey() {
        // Unlike the camera scan test, no pdf417_api_key config is set, so this extension is the
        // only scanner setting.
        AppHost.backend().setExtension(1, "badge_scan", "system_scan", false);
    }

    @Test
    public void noCameraScannerWithoutLicenceKey() {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        Fragment top = scanFromMore(main);
        assertFalse(top instanceof BarcodeScanPDF417Fragment);
        assertFalse(top instanceof BarcodeFragment);
        // The error is looked for in the whole decor view, since it is not shown inside a scanner
        // fragment.
        until(() -> AppHost.visibleTexts(main.getWindow().getDecorView()).contains(App.data.getTranslation().scanActionError));
        assertTrue(AppHost.visibleTexts(main.getWindow().getDecorView()).contains(App.data.getTranslation().scanActionError));
    }
}
