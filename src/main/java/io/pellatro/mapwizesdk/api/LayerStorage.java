package io.pellatro.mapwizesdk.api;

import android.content.Context;

import java.io.File;

/**
 * Tiles of offline layers live in files/layers/<layerId>.
 */
class LayerStorage {

    static void deleteLayer(Context context, String layerId) {
        FileUtils.delete(new File(context.getFilesDir() + "/layers/" + layerId));
    }
}
