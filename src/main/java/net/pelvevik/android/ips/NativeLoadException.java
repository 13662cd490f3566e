package net.pelvevik.android.ips;

/**
 * Thrown when the native engine cannot be created
 */
final class NativeLoadException extends Exception {}
