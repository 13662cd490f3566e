/*
 * Sets up an event that picks the camera scanner for PDF417, QR and Code 128, then feeds it four
 * badge images. Three are known and one is unknown. The test checks one card per badge despite
 * repeated frames, that a card opens the person, and that the scanned people appear in the More
 * screen's scanned list.
 */
package com.zenredor.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.BarcodeScanPDF417Fragment;
import com.zenredor.menu.more.ListProfileFragment;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.testing.AppHost;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import stubs.backend.BackendServer;

public class CameraBadgeScanTest extends ScanFlows {

    /** The event selects the camera scanner for PDF417, QR and Code 128, with the licence key its config holds. */
    @BeforeClass
    public static void cameraScannerEvent() {
        // Config and extensions are set once before the class's test, so the app reads them when
        // it signs in.
        BackendServer backend = AppHost.backend();
        backend.setConfig("badge_scan", "pdf417_api_key", "licence-key-of-the-event");
        backend.setExtension(1, "badge_scan", "system_scan", false);
        backend.setExtension(1, "badge_scan", "scan_formats", Arrays.asList("scanPdf417", "scanQRCode", "scanCode128"));
    }

    @Test
    public void cameraScansBadgesToCardsAndScannedList() throws Exception {
        // The four badge PNG paths are joined with commas and set before sign-in, so they are in
        // place when the scanner starts. REG-9999 is the one with no attendee.
        System.setProperty("microblink.frames", badge(BarcodeFormat.PDF_417, "REG-1002") + ","
                + badge(BarcodeFormat.QR_CODE, "S1-REG-1003") + "," + badge(BarcodeFormat.CODE_128, "REG-1005")
                + "," + badge(BarcodeFormat.QR_CODE, "REG-9999"));
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");

        Fragment scanner = scanFromMore(main);
        assertTrue(scanner instanceof BarcodeScanPDF417Fragment);
        String found = App.data.getTranslation().scanActionLabel;
        String error = App.data.getTranslation().scanActionError;
        // The wait needs three found labels and one error card, which happens only after every
        // badge has been read at least once.
        until(() -> Collections.frequency(cards(scanner), found) >= 3 && cards(scanner).contains(error));
        // The extra second lets repeated frames arrive, so the exact counts below would catch
        // duplicate cards.
        AppHost.settle(1000);
        // The camera sees each badge again and again: one card each; the unknown one gets the code's error card.
        List<String> cards = cards(scanner);
        assertTrue(cards.toString(), cards.containsAll(Arrays.asList("Ben Carter", "Chloe Dupont", "Eva Fischer")));
        assertEquals(3, Collections.frequency(cards, found));
        assertEquals(1, Collections.frequency(cards, error));

        // The scan's outcome: the card opens the scanned person.
        tapCard(scanner, "Ben Carter");
        until(() -> AppHost.visibleTexts(main.getFragmentOnTop().getView()).contains("Ben Carter"));
        assertTrue(main.getFragmentOnTop() instanceof ThingPopupFragment);
        assertTrue(AppHost.visibleTexts(main.getFragmentOnTop().getView()).contains("Ben Carter"));
        // Two back presses leave the person popup and then the scanner, returning to More.
        main.onBackPressed();
        AppHost.settle(1000);
        main.onBackPressed();
        AppHost.settle(1000);
        main.findViewById(R.id.fragment_more_scan_list_fl).performClick();
        AppHost.settle(500);
        Fragment list = main.getFragmentOnTop();
        assertTrue(list instanceof ListProfileFragment);
        // Eva Fischer is the last badge, so waiting for her means the list has loaded all the
        // scanned people.
        until(() -> AppHost.visibleTexts(list.getView()).contains("Eva Fischer"));
        assertTrue(AppHost.visibleTexts(list.getView()).containsAll(Arrays.asList("Ben Carter", "Chloe Dupont", "Eva Fischer")));
    }
}
