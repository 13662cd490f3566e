/*
 * Wraps a BannerAdView as a list row among GenericModel items. The ad location goes to the banner
 * at construction, and that makes the banner fetch and show its next ad for that spot.
 */
package com.zenredor.ui;

import com.zenredor.util.model.GenericModel;

public class AdViewHolder extends ViewHolderBase<GenericModel> {

    private BannerAdView bannerAd;

    public AdViewHolder(BannerAdView itemView, BannerAdView.AD_LOCATION location) {
        super(itemView);
        bannerAd = itemView;
        bannerAd.setLocation(location);
    }

    @Override
    public void setData(GenericModel genericModel, int position) {

    }

    public void setBackgroundResource(int backgroundResource) {
        itemView.setBackgroundResource(backgroundResource);
    }
}
