/*
 * Screen shown after a badge reminder has been sent. It shows a translated header, a fixed English
 * message and an OK button, with an optional banner from the settings; OK and the toolbar back
 * arrow both just finish it.
 */
package com.zenredor.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;

/**
 * Confirms that the badge id was sent by email; OK returns to the login screen.
 */
public class BadgeSentActivity extends BaseActivityNew {

    private ImageView bannerImage;
    private TextView title;
    private TextView description;
    private TextView okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are used right below, so bindView must have bound them by the time
        // setContentView returns.
        setContentView(R.layout.activity_badge_sent);

        FontContainer.setFont(App.latoBold, title, okButton);
        FontContainer.setFont(App.latoRegular, description);
        title.setText(App.data.getTranslation().loginBadgeIdRetrieveHeader);
        description.setText("An email with your badge ID has been sent.");
        okButton.setText(App.data.getTranslation().utilOk);

        // The banner is loaded only when a URL is configured; otherwise the image view keeps its
        // layout content.
        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl())) {
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);
        }
    }

    @Override
    protected void bindView() {
        bannerImage = findViewById(R.id.banner);
        title = findViewById(R.id.title_tv);
        description = findViewById(R.id.description_tv);
        okButton = findViewById(R.id.ok_button);
        okButton.setOnClickListener(v -> finish());
        findViewById(R.id.toolbar_back_arrow_container).setOnClickListener(v -> finish());
    }
}
