/*
 * Image loading helpers. Each overload starts a Glide request bound to the view, for a URL, a
 * resource id or a Uri. All of them pass the request to one private method, which adds the crop
 * and an optional cross-fade before loading into the view.
 */
package com.zenredor.commons;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.zenredor.App;
import com.zenredor.util.UIUtils;

/**
 * Loads an image into a view with Glide, cropped as the transform type says.
 */
public class GlideUtils {

    public static void loadImage(ImageView view, String url, App.IMAGE_TRANSFORM_TYPE type, boolean crossFade) {
        load(Glide.with(view).load(url), view, type, crossFade);
    }

    public static void loadImage(ImageView view, int resourceId, App.IMAGE_TRANSFORM_TYPE type, boolean crossFade) {
        load(Glide.with(view).load(resourceId), view, type, crossFade);
    }

    public static void loadImage(ImageView view, Uri uri, App.IMAGE_TRANSFORM_TYPE type, boolean crossFade) {
        load(Glide.with(view).load(uri), view, type, crossFade);
    }

    private static void load(RequestBuilder<Drawable> request, ImageView view, App.IMAGE_TRANSFORM_TYPE type, boolean crossFade) {
        // NONE, and any other value, adds no transform. The corner radius is given in dp and
        // converted to pixels: 6 dp for ROUND_CORNERS and 12 dp for ROUND_CORNERS_BIG.
        switch (type) {
            case CIRCLE:
                request = request.circleCrop();
                break;
            case ROUND_CORNERS:
                request = request.transform(new RoundedCorners(UIUtils.dpToPx(6)));
                break;
            case ROUND_CORNERS_BIG:
                request = request.transform(new RoundedCorners(UIUtils.dpToPx(12)));
                break;
            default:
                break;
        }
        // The fade is added after the crop, so a cropped image also fades in.
        if (crossFade) {
            request = request.transition(DrawableTransitionOptions.withCrossFade());
        }
        // Starts the load with the options chosen above.
        request.into(view);
    }
}
