/*
 * Signs in, opens the user's QR code screen from the More tab, and reads the code drawn on it with
 * ZXing. The decoded text must equal the scan id the server returns for id 1, and that id must
 * also be the seeded value S1-REG-1001.
 */
package com.zenredor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.ProfileQRCodeFragment;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.testing.AppHost;
import com.zenredor.util.retrofit.RetrofitApi;

import org.junit.Test;

public class QRCodeTest extends ChatFlows {
    @Test
    public void myQrCodeCarriesTheEventsScanId() throws Exception {
        MainFragmentActivity main = AppHost.signIn("anna@example.com", "anna-pass-1");
        tab(main, R.id.toolbar_more_fl, MoreFragment.class);
        // The row text is the translation with the event name put in place of its [event_name]
        // placeholder; the QR screen's description must show the same text.
        String row = App.data.getTranslation().profileQRCodeText.replace("[event_name]", "Future Tech Expo 2030");
        until("the QR row", 10000, () -> shows(find(main, MoreFragment.class).getView().findViewById(R.id.qr_code_button_container), row));
        find(main, MoreFragment.class).getView().findViewById(R.id.qr_code_button_container).performClick();
        ProfileQRCodeFragment screen = onTop(main, ProfileQRCodeFragment.class);
        // Half a second of settling before the description and the image are read.
        AppHost.settle(500);
        assertTrue(shows(screen.getView().findViewById(R.id.qr_code_description_tv), row));

        // The image view must hold a BitmapDrawable, or this cast throws.
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.getView().findViewById(R.id.qr_code_iv)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Copies the pixels row by row into one array, using the bitmap width as the stride.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // Builds a luminance source from those pixels, binarizes it and decodes it; decode throws
        // when it finds no QR code, which fails the test.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        String served = RetrofitApi.getInstance().getApiInterface().getQRCodeScanId(1).execute().body().data.getScanId();
        assertEquals(served, read);
        assertEquals("S1-REG-1001", read);
    }
}
