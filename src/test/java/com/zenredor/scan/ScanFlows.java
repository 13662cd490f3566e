package com.zenredor.scan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.testing.AppHost;
import com.zenredor.testing.ShadowAppUpdateManagerFactory;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Badge scanning from the app's start; one class per flow, each in a fresh JVM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAppUpdateManagerFactory.class)
public abstract class ScanFlows {

    /** A badge printed with the given code, as the camera would see it: a temporary PNG. */
    static String badge(BarcodeFormat format, String code) throws Exception {
        BitMatrix bits = new MultiFormatWriter().encode(code, format, 400, format == BarcodeFormat.CODE_128 ? 120 : 400);
        BufferedImage image = new BufferedImage(bits.getWidth() + 40, bits.getHeight() + 40, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                boolean black = x >= 20 && y >= 20 && x < bits.getWidth() + 20 && y < bits.getHeight() + 20 && bits.get(x - 20, y - 20);
                image.setRGB(x, y, black ? 0x000000 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("badge-", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file.getPath();
    }

    /** Opens More and presses "scan a badge" once it shows; returns the screen on top then. */
    static Fragment scanFromMore(MainFragmentActivity main) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        until(() -> shadowOf(main).getLastRequestedPermission() != null);
        // The user declines the location request that the main screen made at its start (the system's dialog).
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        int[] declined = new int[asked.requestedPermissions.length];
        Arrays.fill(declined, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, declined);
        AppHost.moreRow(main, R.id.fragment_more_scan_scan_fl).performClick();
        AppHost.settle(1000);
        return main.getFragmentOnTop();
    }

    /** Runs the main looper until the condition holds (at most 20 s: the machine may be slow). */
    static void until(BooleanSupplier condition) {
        AppHost.until(20000, condition);
    }

    /** The user's tap on the scan card that shows this text. */
    static void tapCard(Fragment scanner, String text) {
        ViewGroup cards = scanner.getView().findViewById(R.id.barcode_capture_notification_ll);
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            if (AppHost.visibleTexts(card).contains(text)) {
                long now = SystemClock.uptimeMillis();
                card.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
                card.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
                return;
            }
        }
        throw new AssertionError("No card " + text);
    }

    static List<String> cards(Fragment scanner) {
        View cards = scanner.getView().findViewById(R.id.barcode_capture_notification_ll);
        return AppHost.visibleTexts(cards);
    }
}
