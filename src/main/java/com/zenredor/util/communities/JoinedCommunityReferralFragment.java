/*
 * A full-screen dialog that invites the user into a community. It loops an intro video from the
 * app's assets on a TextureView and shows a title naming the community, an HTML description and a
 * button. Tapping the button sends a join request. On success the community is added to the user's
 * communities, its swipe flag is reset and re-enabled by id, it becomes the active swipe
 * community, SwipeFragment is flagged and refreshed, and the dialog closes. The MediaPlayer and
 * its Surface exist between the texture becoming available and being destroyed.
 */
package com.zenredor.util.communities;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.Container;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class JoinedCommunityReferralFragment extends Dialog {

    public static final String TAG = "JoinedCommunityReferralFragment";
    private final String animationFileName = "grip_swipe_intro_final_2.mp4";
    private Context mContext;
    private Container mCommunity;

    TextureView animView;
    Button btn;
    TextView titleTv;
    TextView textTv;
    MediaPlayer mediaPlayer;
    Surface mSurface;

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        // Without an owner activity, only the dialog itself is dismissed.
        if (getOwnerActivity() != null) {
            // hide the soft input of the owner activity
            getOwnerActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            // keyboard fix also for main activity
            if (getOwnerActivity() instanceof MainFragmentActivity) {
                MainFragmentActivity mainActivity = (MainFragmentActivity) getOwnerActivity();
                mainActivity.hideKeyboard();
            }
        }
        super.dismiss();
    }

    public JoinedCommunityReferralFragment(final Context context, Container community) {
        super(context, R.style.DialogFullScreen);
        mContext = context;
        mCommunity = community;
        // setContentView must come before init, because init's findViewById calls search this
        // layout.
        setContentView(R.layout.dialog_fragment_joined_referral);
        // -1 is MATCH_PARENT, so the window fills the screen in both directions.
        getWindow().setLayout(-1, -1);
        init();
    }

    public void init() {
        animView = findViewById(R.id.gripexplain_animation_tex);
        titleTv = findViewById(R.id.gripexplain_title_tv);
        textTv = findViewById(R.id.gripexplain_tv);
        btn = findViewById(R.id.gripexplain_btn);
        animView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surTex, int width, int heigth) {
                // The surface is kept in mSurface so that onSurfaceTextureDestroyed can release it
                // along with the player.
                Surface surface = new Surface(surTex);
                mSurface = surface;
                try {
                    AssetFileDescriptor afd = mContext.getAssets().openFd(animationFileName);
                    try {
                        mediaPlayer = new MediaPlayer();
                        // The asset is read as a slice of the package file, given by offset and
                        // length. The descriptor can be closed once setDataSource returns, and the
                        // finally block closes it even when setDataSource throws.
                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                                afd.getLength());
                    } finally {
                        afd.close();
                    }
                    mediaPlayer.setSurface(surface);
                    mediaPlayer.setLooping(true);
                    // Preparation runs asynchronously. Playback starts in onPrepared, and
                    // setLooping makes the clip repeat.
                    mediaPlayer.prepareAsync();
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            mediaPlayer.start();
                        }
                    });
                } catch (Exception e) {
                    // A failure while opening or preparing the clip is only printed, and the
                    // dialog stays usable without the animation.
                    e.printStackTrace();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surTex, int width, int heigth) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surTex) {
                // The player and surface are released here; returning true lets the TextureView
                // release the SurfaceTexture.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (mSurface != null) {
                    mSurface.release();
                    mSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surTex) {
            }
        });

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The join request carries the id of the community given at construction.
                Call<BaseModel<Container>> call = RetrofitApi.getInstance().getApiInterface().putContainerJoin(mCommunity.getId());
                call.enqueue(new Callback<BaseModel<Container>>() {
                    @Override
                    public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                        // An error status is logged, and the dialog stays open.
                        if (!response.isSuccessful()) {
                            Log.e(TAG, response.message());
                            return;
                        }
                        Container community = response.body().data;

                        // disableAllSwipables runs before enableSwipeById, so this community's id
                        // is enabled after the reset instead of being cleared by it.
                        App.data.getUserCommunities().add(community);
                        community.setHasJoined(true);

                        App.data.getUserCommunities().disableAllSwipables();
                        App.data.getUserCommunities().enableSwipeById(community.getId(), true);

                        App.data.setSwipeActiveCommunity(community);

                        // Both flags are set before setFragment is called, so they are already in
                        // place when it runs.
                        SwipeFragment.getInstance().communityFilterChanged = true;
                        SwipeFragment.getInstance().cardStackChanged = true;
                        SwipeFragment.getInstance().setFragment();
                        dismiss();
                    }

                    @Override
                    public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                    }
                });
            }
        });

        FontContainer.setFont(App.latoBold, titleTv);
        FontContainer.setFont(App.latoRegular, textTv, btn);

        // Replaces every "<community_name>" marker in the translated message with the community's
        // name. For example, "Join <community_name>" with the name "Hikers" becomes "Join Hikers".
        titleTv.setText(App.data.getTranslation().communityReferralDialogMessage.replace("<community_name>", mCommunity.getName()));
        // The description is translated text with HTML markup, rendered through UIUtils.fromHtml.
        textTv.setText(UIUtils.fromHtml(App.data.getTranslation().gripExplainDescription));
        btn.setText(App.data.getTranslation().loginSkillsStartSwipingButton);
    }
}
