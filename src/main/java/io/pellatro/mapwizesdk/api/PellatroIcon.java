package io.pellatro.mapwizesdk.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.InputStream;
import java.net.URL;

/**
 * A map icon under its style key. The source is a base64 data URL or an http(s) URL; the bitmap
 * is decoded (or downloaded) on first use.
 */
public class PellatroIcon {

    private String iconKey;
    private String iconBase64;
    private Bitmap bitmap;

    public PellatroIcon(String iconKey, String iconBase64) {
        this.iconKey = iconKey;
        this.iconBase64 = iconBase64;
    }

    public String getIconKey() {
        return iconKey;
    }

    public String getIconBase64() {
        return iconBase64;
    }

    public Bitmap getBitmap() {
        if (bitmap != null || iconBase64 == null) {
            return bitmap;
        }
        int index = iconBase64.indexOf("base64,");
        if (index >= 0) {
            byte[] bytes = Base64.decode(iconBase64.substring(index + 7), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } else if (iconBase64.startsWith("http")) {
            try (InputStream in = new URL(iconBase64).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                return null;
            }
        }
        return bitmap;
    }
}
