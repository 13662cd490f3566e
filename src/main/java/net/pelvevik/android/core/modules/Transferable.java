package net.pelvevik.android.core.modules;

/**
 * Configuration handed from the core to the modules
 */
public interface Transferable {
}
