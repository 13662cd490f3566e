/*
 * Shows one banner ad image from App.data for a chosen screen location. A click routes to a
 * profile, a session or a web page according to the ad's link type, then logs the click. Each
 * attach to a window clears the user's close and loads the next ad, and setLocation also loads
 * one. Hiding shrinks the layout params to zero and saves the old size so that restore can put it
 * back.
 */
package com.zenredor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.networking.BannerAdsEndpoint;
import com.zenredor.util.retrofit.models.BannerAdInfo;

public class BannerAdView extends RelativeLayout implements View.OnClickListener {

    /**
     * Link type values, matched against the ad's link type while ignoring case.
     */
    private static final String LINK_TYPE_THING = "thing";
    private static final String LINK_TYPE_SESSION = "session";
    private static final String LINK_TYPE_WEB = "url";

    private BannerAdInfo currentAd;

    private ImageView bannerImage;
    private View closeButton;
    /**
     * Stays lists until setLocation replaces it.
     */
    private AD_LOCATION location = AD_LOCATION.lists;
    /**
     * True while the layout params are shrunk to 0x0 and savedWidth/savedHeight hold the size to
     * put back.
     */
    private boolean collapsed;
    /**
     * Set by the close button and cleared on each attach, so it blocks restore only until the view
     * is attached again.
     */
    private boolean userClosed;
    private int savedWidth;
    private int savedHeight;

    public BannerAdView(Context context) {
        this(context, null);
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.item_banner_ad, this);
        bindView(this);
        // The whole banner is clickable; the close button has its own listener set in bindView.
        setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reset first so that showNextAd restores a banner the user had closed before it was
        // detached.
        userClosed = false;
        showNextAd();
    }

    public void showNextAd() {
        // With no ad for this location the banner hides and currentAd keeps its previous value.
        BannerAdInfo nextAd = App.data.getNextContainerAd(location);
        if (nextAd == null) {
            hide();
            return;
        }
        this.currentAd = nextAd;
        // A banner the user closed stays closed until it is attached again.
        if (!userClosed) {
            restore();
        }
        // The image loads even while a user close keeps the banner hidden.
        GlideUtils.loadImage(bannerImage, nextAd.getUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
    }

    private void restore() {
        ViewGroup.LayoutParams p = getLayoutParams();
        // Only a size saved by hide is put back; if the params are null, collapsed stays true for
        // a later call.
        if (collapsed && p != null) {
            p.width = savedWidth;
            p.height = savedHeight;
            setLayoutParams(p);
            collapsed = false;
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        ViewGroup.LayoutParams p = getLayoutParams();
        if (p != null) {
            // Save the size only on the first hide. A second hide would otherwise save 0x0, and
            // restore would then bring back an empty banner.
            if (!collapsed) {
                savedWidth = p.width;
                savedHeight = p.height;
                collapsed = true;
            }
            p.height = 0;
            p.width = 0;
            setLayoutParams(p);
        }
        setVisibility(GONE);
    }

    public void onCloseClicked() {
        userClosed = true;
        hide();
    }

    @Override
    public void onClick(View v) {
        if (isThingLink()) {
            // The link is parsed as a numeric id; a non-numeric link makes Long.valueOf throw
            // NumberFormatException.
            MainFragmentActivity.showProfileDialog(Long.valueOf(currentAd.getLink()));
        } else if (isSessionLink()) {
            MainFragmentActivity.showSession(currentAd.getLink());
        } else if (isWebLink()) {
            MainFragmentActivity.openWebPage(currentAd.getLink(), currentAd.getName(), "AD_CLICK");
        }
        // Logged on every click, whichever branch ran, including when no link type matched.
        BannerAdsEndpoint.logAdClick(currentAd.getId(), currentAd.getContentType(), location.name());
    }

    private boolean isThingLink() {
        if (currentAd == null) {
            return false;
        }
        return LINK_TYPE_THING.equalsIgnoreCase(currentAd.getLinkType());
    }

    private boolean isSessionLink() {
        if (currentAd == null) {
            return false;
        }
        return LINK_TYPE_SESSION.equalsIgnoreCase(currentAd.getLinkType());
    }

    private boolean isWebLink() {
        if (currentAd == null) {
            return false;
        }
        return LINK_TYPE_WEB.equalsIgnoreCase(currentAd.getLinkType());
    }

    public void setLocation(AD_LOCATION location) {
        this.location = location;
        // Changing the location loads an ad for the new spot at once.
        showNextAd();
    }

    public enum AD_LOCATION {
        sidebar, lists, event_agenda, more_tab;
    }

    protected void bindView(View mainLayout) {
        bannerImage = mainLayout.findViewById(R.id.banner_image);
        closeButton = mainLayout.findViewById(R.id.close_banner_button);
        closeButton.setOnClickListener(v -> onCloseClicked());
    }
}
