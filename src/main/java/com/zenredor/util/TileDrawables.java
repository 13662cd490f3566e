package com.zenredor.util;

import android.text.TextUtils;

import com.zenredor.App;
import com.zenredor.R;

/**
 * Finds the bundled drawable for a tile icon name sent by the server.
 */
public class TileDrawables {

    private static TileDrawables instance;

    public static TileDrawables getInstance() {
        if (instance == null) {
            instance = new TileDrawables();
        }
        return instance;
    }

    public int getDrawableWithName(String name) {
        if (TextUtils.isEmpty(name)) {
            return R.drawable.image_placeholder;
        }
        // Icon names may come as "icon-name" or "icon_name.png".
        String resName = name.toLowerCase().replace('-', '_').replaceFirst("\\.[a-z]+$", "");
        int id = App.getInstance().getResources().getIdentifier(resName, "drawable", App.getInstance().getPackageName());
        return id != 0 ? id : R.drawable.image_placeholder;
    }
}
