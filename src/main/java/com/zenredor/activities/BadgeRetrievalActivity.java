/*
 * Lets a user request their badge ID by email and shows the outcome. The base class's
 * setContentView calls bindView, which fills the view fields and wires the button and back arrow.
 * After that, onCreate applies fonts, translated texts and the banner. A click sends the email to
 * the API. While the request runs, the form is swapped for a pulsing progress view. On success the
 * user moves to BadgeSentActivity and this screen closes; on failure the form returns with the
 * error text shown.
 */
package com.zenredor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.MessageReturn;
import com.zenredor.util.retrofit.postmodels.PostBadgeIdRecovery;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BadgeRetrievalActivity extends BaseActivityNew {

    /** logging */
    private static final String TAG = "BadgeRetrievalActivity";

    /** UI */
    private ImageView bannerImage;
    private EditText emailEdit;
    private TextView title, description;
    private TextView errorText;
    /**
     * This contentContainer is a separate View field that hides the base class's ViewGroup of the
     * same name. It points at R.id.contentContainer inside this layout, and
     * hideContent/showContent act only on it.
     */
    private View contentContainer, progressContainer, loadingEdgeIv;
    private Button receiveBadgeButton;

    /** Animation */
    private Animation mPulse;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base setContentView runs bindView, so title, description and the other fields are
        // already set when the font and text lines below use them. Reading them before this call
        // would give null.
        setContentView(R.layout.activity_badge_retrieval);

        FontContainer.setFont(App.latoBold, title, receiveBadgeButton);
        FontContainer.setFont(App.latoRegular, emailEdit, description);

        // Set edit hint
        emailEdit.setHint("Email");

        // Grab translations
        title.setText(App.data.getTranslation().loginBadgeIdRetrieveHeader);
        description.setText(App.data.getTranslation().loginBadgeIdRetrieveText);
        receiveBadgeButton.setText(App.data.getTranslation().loginBadgeIdRetrieveButton);

        // Animation
        mPulse = AnimationUtils.loadAnimation(this, R.anim.pulse);

        // Load banner image
        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl())) {
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);
        }
    }

    /**
     * Binds all views
     */
    @Override
    protected void bindView() {
        emailEdit = findViewById(R.id.email_et);
        title = findViewById(R.id.title_tv);
        description = findViewById(R.id.description_tv);
        errorText = findViewById(R.id.error_tv);
        contentContainer = findViewById(R.id.contentContainer);
        progressContainer = findViewById(R.id.progressContainer);
        loadingEdgeIv = findViewById(R.id.activity_main_loading_edge_iv);
        receiveBadgeButton = findViewById(R.id.receive_badge_btn);
        bannerImage = findViewById(R.id.banner);

        View backArrow = findViewById(R.id.toolbar_back_arrow_container);

        /** Button Listener */
        receiveBadgeButton.setOnClickListener(view -> sendBadge(view));

        /** Back Arrow Listener */
        backArrow.setOnClickListener(view -> backArrowClick(view));
    }

    /** OnClick */
    private void sendBadge(View view) {
        // Hides any error left from an earlier attempt before the new request starts.
        errorText.setVisibility(View.GONE);
        setProgressVisible(true);

        // The request is subscribed on a new thread and its callbacks come back on the main
        // thread. The body carries the typed email as entered, untrimmed, plus an empty string as
        // the second argument.
        RetrofitApi.getInstance().getApiInterface()
                .resendBadgeId(new PostBadgeIdRecovery(emailEdit.getText().toString(), ""))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseModel<MessageReturn>>() {
                    @Override
                    public void onCompleted() {
                        // On success onCompleted follows onNext, so this second call only sets the
                        // same visibilities again.
                        setProgressVisible(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        setProgressVisible(false);
                        Log.d(TAG, "E" + e.getMessage());
                        // For HTTP failures the status message from the response is shown; for any
                        // other failure, such as no network, the throwable's own message is shown.
                        if (e instanceof HttpException) {
                            errorText.setText(((HttpException) e).message());
                        } else {
                            errorText.setText(e.getMessage());
                        }
                        errorText.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(BaseModel<MessageReturn> result) {
                        setProgressVisible(false);
                        Log.d(TAG, "result: " + result.data.getMessage());
                        Intent intent = new Intent(getBaseContext(), BadgeSentActivity.class);
                        startActivity(intent);
                        // Finishing removes this screen, so going back from BadgeSentActivity does
                        // not return to the form.
                        finish();
                    }
                });
    }

    private void backArrowClick(View view) {
        onBackPressed();
    }

    private void setProgressVisible(boolean visible) {
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise, so this method can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The two branches are mirror images, so the form and the progress view are never
                // both left visible by this method.
                if(visible) {
                    hideContent();
                    showAnimation();
                } else {
                    hideAnimation();
                    showContent();
                }
            }
        });
    }

    private void hideContent() {
        contentContainer.setVisibility(View.GONE);
    }

    private void showContent() {
        contentContainer.setVisibility(View.VISIBLE);
    }

    private void showAnimation() {
        progressContainer.setVisibility(View.VISIBLE);

        loadingEdgeIv.startAnimation(mPulse);
    }

    private void hideAnimation() {
        progressContainer.setVisibility(View.GONE);

        // Clearing the animation stops the pulse, so it does not keep running on the hidden view.
        loadingEdgeIv.clearAnimation();
    }

}
