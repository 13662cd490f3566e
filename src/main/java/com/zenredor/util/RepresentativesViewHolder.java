/*
 * Looks up the four views of an item_represent row once, in the constructor, and gives the top
 * line the bold font and the bottom line the regular one. The views are public so the caller can
 * fill them for each representative.
 */
package com.zenredor.util;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;

/**
 * Views of one representative row (item_represent) on a profile card.
 */
public class RepresentativesViewHolder {

    public FrameLayout itemRepresentFl;
    public ImageView itemRepresentIv;
    public TextView itemRepresentTopTv;
    public TextView itemRepresentBotTv;

    public RepresentativesViewHolder(View view) {
        itemRepresentFl = view.findViewById(R.id.item_represent_fl);
        itemRepresentIv = view.findViewById(R.id.item_represent_iv);
        itemRepresentTopTv = view.findViewById(R.id.item_represent_top_tv);
        itemRepresentBotTv = view.findViewById(R.id.item_represent_bot_tv);
        FontContainer.setFont(App.latoBold, itemRepresentTopTv);
        FontContainer.setFont(App.latoRegular, itemRepresentBotTv);
    }
}
