/*
 * Panel asking whether to connect with a given user. Skip or handshake sends the choice through
 * SwipesEndpoint and swaps the buttons for a spinner. Callers then report the outcome: showSkipped
 * or showConnected show a status text and slide the panel up after 1.5 seconds, while
 * showCallFailed brings the buttons back. setUser must run first, since both clicks return early
 * without a user.
 */
package com.zenredor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.networking.SwipesEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.models.User;

public class ChatInterestedInYourPanel extends FrameLayout implements
        ViewTreeObserver.OnGlobalLayoutListener {

    private TextView title;
    private TextView description;

    private TextView buttonSkip;
    private TextView buttonHandshake;

    private TextView statusText;
    private ProgressBar progress;
    private ViewGroup buttonsContainer;

    /**
     * Zero until the first layout pass, so hideAnimated before then moves the panel by nothing.
     */
    private int measuredHeight;

    private User user;

    public ChatInterestedInYourPanel(Context context) {
        super(context);
        init(context);
    }

    public ChatInterestedInYourPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context ctx) {
        // Inflated without a parent and then added as this FrameLayout's child.
        addView(inflate(ctx, R.layout.layout_chat_interested_in_you, null));
        bindView(this);
        FontContainer.setFont(App.latoBold, buttonSkip, buttonHandshake, statusText);
        FontContainer.setFont(App.latoRegular, title, description);

        buttonSkip.setText(App.data.getTranslation().chatInterestedSkip);
        buttonHandshake.setText(App.data.getTranslation().chatInterestedHandshake);
        statusText.setBackgroundColor(Properties.getInstance().getGlobalColor());

        // The listener is never removed, so measuredHeight follows every later layout pass.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void setUser(User user) {
        this.user = user;
        // String.replace swaps every "<user_name>" occurrence in the translated text for the
        // user's first name.
        title.setText(App.data.getTranslation().chatInterestedTitle.replace("<user_name>", user.getFirstName()));
        description.setText(App.data.getTranslation().chatInterestedDescription.replace("<user_name>", user.getFirstName()));
    }

    private void onSkipClick() {
        if (user == null) return;
        // The buttons are hidden while the request runs, so a second tap cannot send another swipe
        // before the outcome arrives.
        progress.setVisibility(VISIBLE);
        buttonsContainer.setVisibility(GONE);
        SwipesEndpoint.swipeSkipped(user.getId());
    }

    private void onHandshakeClick() {
        if (user == null) return;
        progress.setVisibility(VISIBLE);
        buttonsContainer.setVisibility(GONE);
        SwipesEndpoint.swipeInterested(user.getId());
    }

    public void showSkipped() {
        progress.setVisibility(GONE);
        buttonsContainer.setVisibility(GONE);
        statusText.setVisibility(VISIBLE);
        statusText.setText(App.data.getTranslation().connectionStatusSkipped);
        // Leaves the status text on screen for 1500 ms before the panel slides away.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hideAnimated();
            }
        }, 1500);
    }

    public void showConnected() {
        progress.setVisibility(GONE);
        buttonsContainer.setVisibility(GONE);
        statusText.setVisibility(VISIBLE);
        statusText.setText(App.data.getTranslation().connectionStatusConnected);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                hideAnimated();
            }
        }, 1500);
    }

    public void showCallFailed() {
        progress.setVisibility(GONE);
        // Only the spinner is hidden; the buttons return so the user can try again.
        buttonsContainer.setVisibility(VISIBLE);
    }

    @Override
    public void onGlobalLayout() {
        // Records the whole panel's measured height as the distance hideAnimated slides.
        measuredHeight = getMeasuredHeight();
    }

    public void hideAnimated() {
        // With measuredHeight 240 the panel moves to translationY -240, shifting up by its full
        // height over 500 ms while keeping its layout space.
        animate().translationY(-measuredHeight).setDuration(500).start();
    }

    private void bindView(View mainLayout) {
        title = mainLayout.findViewById(R.id.connect_title);
        description = mainLayout.findViewById(R.id.description);
        buttonSkip = mainLayout.findViewById(R.id.button_skip);
        buttonHandshake = mainLayout.findViewById(R.id.button_handshake);

        statusText = mainLayout.findViewById(R.id.status_text);
        progress = mainLayout.findViewById(R.id.progress);
        buttonsContainer = mainLayout.findViewById(R.id.buttons_container);

        buttonSkip.setOnClickListener(v -> onSkipClick());
        buttonHandshake.setOnClickListener(v -> onHandshakeClick());
    }
}
