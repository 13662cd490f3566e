/*
 * Shows an intro screen that loops a bundled swipe-tutorial video while the user is joined to an
 * auto-join container. A loading layout hides the content until the join request returns, whether
 * it succeeds or fails. A successful join stores the container in App.data, marks it as the user's
 * current container, and rewrites the description with its name. The media player and its Surface
 * are created when the TextureView's surface becomes available and released when that surface is
 * destroyed. The button opens MainFragmentActivity.
 */
package com.zenredor.NRwhitelabel;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.activities.BaseActivityNew;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.Container;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Info screen to introduce users to the
 * basic swiping controls.
 */

public class NRStartSwipingActivity extends BaseActivityNew {
    public static final String TAG = NRStartSwipingActivity.class.getSimpleName();
    TextureView mAnimationView;

    /**
     * The video is read from the APK assets, not from a downloaded file.
     */
    final private String animationFileName = "grip_swipe_intro_final_2.mp4";
    TextView mTitleTv;
    TextView mDescriptionTv;
    Button mStartSwipingBtn;
    MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private FrameLayout mLoadingAnimationFl;
    private final static int K_DEFAULT_COMMUNITY_ID = 245;
    private Container mCommunity;
    private ImageView bannerImage;
    private ImageView loadingEdgeIv;
    private Animation pulse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.white_label_start_swiping_activity);

        mAnimationView = findViewById(R.id.gripexplain_animation_tex);
        mTitleTv = findViewById(R.id.title_tv);
        mDescriptionTv = findViewById(R.id.description_tv);
        mStartSwipingBtn = findViewById(R.id.start_swiping_button);
        mLoadingAnimationFl = findViewById(R.id.animation_layout);
        bannerImage = findViewById(R.id.banner);
        loadingEdgeIv = findViewById(R.id.activity_main_loading_edge_iv);

        // The pulse animation runs on the edge image for as long as this screen is shown.
        pulse = AnimationUtils.loadAnimation(this, R.anim.pulse);

        loadingEdgeIv.setVisibility(View.VISIBLE);
        loadingEdgeIv.startAnimation(pulse);

        FontContainer.setFont(App.latoBold, mTitleTv);
        FontContainer.setFont(App.latoRegular, mDescriptionTv, mStartSwipingBtn);

        // The content stays hidden until the join request's callback calls
        // setProgressVisible(false).
        setProgressVisible(true);
        mAnimationView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // The Surface is kept in a field so onSurfaceTextureDestroyed can release it
                // together with the player.
                Surface surface = new Surface(surfaceTexture);
                mSurface = surface;
                try {
                    AssetFileDescriptor descriptor = getAssets().openFd(animationFileName);
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                    // The player keeps its own reference to the file data after setDataSource, so
                    // the descriptor can be closed right away.
                    descriptor.close();
                    mMediaPlayer.setSurface(surface);
                    mMediaPlayer.setLooping(true);
                    // Preparation runs in the background, and playback starts only in onPrepared.
                    // Looping restarts the clip at its end.
                    mMediaPlayer.prepareAsync();

                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer m) {
                            m.start();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Each resource is released and then nulled, so the player and Surface are created
                // again on the next onSurfaceTextureAvailable.
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                // Returning true tells TextureView to release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });

        mStartSwipingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                goToMainFragmentActivity();

            }
        });

        // The container id comes from a string resource. A non-numeric value makes
        // Integer.parseInt throw before the request is sent.
        int id = getAutoJoinContainerId();
        RetrofitApi.getInstance().getApiInterface().putContainerJoin(id).enqueue(new Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                // The content is shown on both success and error responses. Only a successful one
                // updates the container and the description.
                setProgressVisible(false);

                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    return;
                }
                mCommunity = response.body().data;

                App.data.setContainer(mCommunity);
                // The current container id is the same id that was sent in the join request, not
                // one read from the response.
                App.data.getUser().setCurrentContainerId(getAutoJoinContainerId());

                // A missing or empty community name becomes "". Example: the text "Welcome to
                // [community_name]" then becomes "Welcome to ".
                String communityName = TextUtils.isEmpty(mCommunity.getName()) ? "" : mCommunity.getName();
                mDescriptionTv.setText(UIUtils.fromHtml(App.data.getTranslation().whiteLabelStartSwipingScreenDescription.replace("[community_name]", communityName)));
            }

            @Override
            public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                setProgressVisible(false);
            }
        });

        // Both texts start with APP_NAME as the community name. After a successful join only the
        // description is replaced with the container's name, and the title keeps APP_NAME.
        String community = Properties.getInstance().APP_NAME;
        mTitleTv.setText(App.data.getTranslation().whiteLabelStartSwipingScreenTitle.replace("[community_name]", community));
        mDescriptionTv.setText(UIUtils.fromHtml(App.data.getTranslation().whiteLabelStartSwipingScreenDescription.replace("[community_name]", community)));
        mStartSwipingBtn.setText(App.data.getTranslation().whiteLabelStartSwipingScreenButton);

        // The banner is loaded only when a URL is configured; otherwise the view keeps its layout
        // default.
        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl())) {
            GlideUtils.loadImage(bannerImage, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);
        }
    }

    private int getAutoJoinContainerId() {
        return Integer.parseInt(getString(R.string.autojoin_container_id));
    }

    public void goToMainFragmentActivity() {

        setProgressVisible(false);
        // The launch intent's extras and data URI are forwarded to the main screen.
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task and clears the
        // activities above it.
        Intent i = new Intent(getBaseContext(), MainFragmentActivity.class).putExtras(getIntent()).setData(getIntent().getData()).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    @Override
    protected void bindView() {

    }

    /**
     * Switches between the loading layout and the content views. The TextureView is also hidden
     * while loading.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            mTitleTv.setVisibility(View.GONE);
            mDescriptionTv.setVisibility(View.GONE);
            mStartSwipingBtn.setVisibility(View.GONE);
            mAnimationView.setVisibility(View.GONE);
            mLoadingAnimationFl.setVisibility(View.VISIBLE);

        } else {
            mTitleTv.setVisibility(View.VISIBLE);
            mDescriptionTv.setVisibility(View.VISIBLE);
            mStartSwipingBtn.setVisibility(View.VISIBLE);
            mAnimationView.setVisibility(View.VISIBLE);
            mLoadingAnimationFl.setVisibility(View.GONE);
        }
    }
}
