package net.pelvevik.android.core;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.pelvevik.android.core";
  public static final String BUILD_TYPE = "release";
}
