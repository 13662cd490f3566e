/*
 * Shows an intro screen with a looping bundled MP4 animation on a TextureView, translated title
 * and description text, and a button that opens MainFragmentActivity. The MediaPlayer is created
 * when the view's surface becomes available and released when it is destroyed, so its lifetime
 * follows the view. The launching Intent must carry extras, which are read for a community id and
 * name.
 */
package com.zenredor.whitelabel;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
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

public class StartSwipingActivity extends BaseActivityNew {

    public static final String TAG = "StartSwipingActivity";
    /**
     * Read from the app's assets with openFd, which only works for assets stored uncompressed in
     * the package.
     */
    private final String animationFileName = "grip_swipe_intro_final_2.mp4";
    /**
     * Null until the surface is available and set back to null after the surface is destroyed.
     */
    MediaPlayer mMediaPlayer;
    Button mStartSwipingBtn;
    TextView mTitleTv;
    TextureView mAnimationView;
    TextView mDescriptionTv;

    ImageView banner;

    private int mCommunityId;
    private String mCommunityName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.white_label_start_swiping_activity);

        // getExtras returns null when the Intent has none, so launching without extras fails here.
        // getInt yields 0 for a missing communityId.
        Bundle extras = getIntent().getExtras();
        mCommunityId = extras.getInt("communityId");
        mCommunityName = extras.getString("communityName");

        mAnimationView = findViewById(R.id.gripexplain_animation_tex);
        mTitleTv = findViewById(R.id.title_tv);
        mDescriptionTv = findViewById(R.id.description_tv);
        banner = findViewById(R.id.banner);
        mStartSwipingBtn = findViewById(R.id.start_swiping_button);

        FontContainer.setFont(App.latoBold, mTitleTv);
        FontContainer.setFont(App.latoRegular, mDescriptionTv, mStartSwipingBtn);

        if (!TextUtils.isEmpty(Properties.getInstance().getBannerUrl())) {
            GlideUtils.loadImage(banner, Properties.getInstance().getBannerUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, false);
        }

        mAnimationView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Wrapping the texture in a Surface lets the MediaPlayer render straight into the
                // TextureView.
                Surface mySurface = new Surface(surfaceTexture);

                try
                {
                    AssetFileDescriptor afd=getAssets().openFd(animationFileName);
                    // The descriptor is closed in finally as soon as setDataSource returns, even
                    // if that call throws.
                    try {
                        mMediaPlayer = new MediaPlayer();
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),afd.getLength());
                    } finally {
                        afd.close();
                    }
                    mMediaPlayer.setSurface(mySurface);
                    mMediaPlayer.setLooping(true);
                    // Preparing asynchronously keeps the main thread free; onPrepared starts
                    // playback, and looping restarts it at the end.
                    mMediaPlayer.prepareAsync();

                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
                    {
                        @Override
                        public void onPrepared(MediaPlayer mp)
                        {
                            mp.start();
                        }
                    });
                } catch (Exception e) {
                    // Any failure only prints the trace and leaves the animation area empty, while
                    // the rest of the screen stays usable.
                    e.printStackTrace();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Releasing frees the native player, and nulling the field lets a later surface
                // build a fresh one.
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
                // Returning true tells TextureView to release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });


        mStartSwipingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToMainFragmentActivity();
            }
        });

        // [community_name] is replaced with the app name in the title but with the event name
        // string in the description, which is then passed through UIUtils.fromHtml.
        mTitleTv.setText(App.data.getTranslation().whiteLabelStartSwipingScreenTitle.replace("[community_name]", Properties.getInstance().APP_NAME));
        mDescriptionTv.setText(UIUtils.fromHtml(App.data.getTranslation().whiteLabelStartSwipingScreenDescription.replace("[community_name]", getString(R.string.grip_event_name))));
        mStartSwipingBtn.setText(App.data.getTranslation().whiteLabelStartSwipingScreenButton);
    }

    /**
     * Left empty because onCreate looks up every view directly.
     */
    @Override
    protected void bindView() {

    }

    /**
     * Opens the main screen with this screen's extras and data URI, using FLAG_ACTIVITY_CLEAR_TOP,
     * then finishes so the back button doesn't return here.
     */
    public void goToMainFragmentActivity() {
        startActivity(
                new Intent(getBaseContext(), MainFragmentActivity.class)
                        .putExtras(getIntent())
                        .setData(getIntent().getData())
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
