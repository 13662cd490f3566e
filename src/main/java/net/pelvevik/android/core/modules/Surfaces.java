/*
 * Wraps a surface list as a Transferable so it can be handed to modules as configuration.
 */
package net.pelvevik.android.core.modules;

import java.util.List;

public final class Surfaces implements Transferable {
    private final List<Surface> surfaceList;

    public Surfaces(List<Surface> surfaceList) {
        this.surfaceList = surfaceList;
    }

    public List<Surface> getSurfaceList() {
        return surfaceList;
    }
}
