/*
 * Loads the native library in the constructor and keeps the object returned by a as the handle.
 * Callers fetch that handle through getHandle and pass it as the first argument of the other
 * native methods. A null handle aborts construction with NativeLoadException.
 */
package net.pelvevik.android.ips;

final class CWrapper {
    private final Object handle;

    public CWrapper(double defaultRssi) throws NativeLoadException {
        System.loadLibrary(PositionProcessor.decode(""));
        handle = a(defaultRssi);
        if (handle == null) {
            throw new NativeLoadException();
        }
    }

    public Object getHandle() {
        return handle;
    }

    public native Object a(double defaultRssi);

    public native int b(Object engineHandle, String encryptedString,
                        int preLength, long observationTimestamp, double rssi);

    public native int c(Object engineHandle, long observationTimestamp, double heading);

    public native int d(Object engineHandle, long currentTimeMillis);

    public native double e(Object engineHandle);

    public native double f(Object engineHandle);

    public native String h(Object engineHandle);

    public native int g(Object engineHandle);
}
