package net.pelvevik.android.ips;

public final class BuildConfig {
  public static String decode(Object obj) {
    String str = (String) obj;
    char[] newString = new char[str.length()];
    for (int i = newString.length-1; i >= 0;) {
      newString[i] = (char) (str.charAt(i--) ^ 0x67);
      if (i < 0)
        break;
      newString[i] = (char) (str.charAt(i--) ^ 0x11);
    }
    return new String(newString);
  }

  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE = "net.pelvevik.android.ips";
  public static final String BUILD_TYPE = "release";
}
