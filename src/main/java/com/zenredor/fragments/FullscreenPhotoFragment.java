/*
 * Reads the name and the image URL from the arguments in initResources and shows them under a
 * toolbar whose close control pops the activity back stack.
 */
package com.zenredor.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;

/**
 * A person's photo (ARGS_IMAGE_URL) over the whole screen with their name (ARGS_NAME).
 */
public class FullscreenPhotoFragment extends BaseFragmentNew {

    private ImageView photo;
    private TextView name;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_fullscreen_photo;
    }

    @Override
    protected void bindView(View view) {
        photo = view.findViewById(R.id.fullscreen_photo_iv);
        name = view.findViewById(R.id.toolbar_title);
        view.findViewById(R.id.toolbar_close_button_ll).setOnClickListener(v -> popActivityBackStack());
    }

    @Override
    public void initResources(View view) {
        super.initResources(view);
        FontContainer.setFont(App.latoBold, name);
        // Without arguments, the title and the photo stay empty; the close control still works.
        if (getArguments() != null) {
            name.setText(getArguments().getString("ARGS_NAME"));
            // Loads the image through GlideUtils with no transform applied to it.
            GlideUtils.loadImage(photo, getArguments().getString("ARGS_IMAGE_URL"), App.IMAGE_TRANSFORM_TYPE.NONE, true);
        }
    }

    @Override
    public void setFragment() {
    }
}
