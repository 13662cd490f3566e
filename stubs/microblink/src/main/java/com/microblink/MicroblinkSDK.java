// Stand-in for the Microblink SDK's MicroblinkSDK: holds the licence key; the scanner view refuses to start without one (the key's content cannot be verified here).
package com.microblink;

import android.content.Context;

public final class MicroblinkSDK {

    private static String licenseKey;

    public static void setLicenseKey(String licenseKey, Context context) {
        MicroblinkSDK.licenseKey = licenseKey;
    }

    public static String getLicenseKey() {
        return licenseKey;
    }
}
