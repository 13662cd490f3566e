/*
 * Shows one user, picked by the USER_ID argument, as a single swipe card and records a yes or no
 * answer when it is swiped away. setFragment builds the card adapter and starts getData, which
 * fetches the user (or a cached copy when offline) and hands it to getConnection, whose callbacks
 * put the user into the adapter. Swiping posts the answer and pops the screen at once, so the
 * answer callback may run after the fragment is gone and uses application-wide objects. A local
 * broadcast receiver reloads the data, and onDestroy sends that same broadcast to other registered
 * instances.
 */
package com.zenredor.exhibitors;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.RecommendationRemovedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.tutorial.TutorialActivity;
import com.zenredor.util.WebviewActivity;
import com.zenredor.util.adapters.ProfileCardLinkedAdapter;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.Answer;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingModel;
import com.zenredor.util.retrofit.models.Connection;
import com.zenredor.util.retrofit.models.User;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ExhibitorFragment extends BaseFragmentNew
    implements SwipeMatchDialogFragment.MatchDialogListener, SwipeFlingAdapterView.onFlingListener,
    SwipeFlingAdapterView.OnItemClickListener {

  public static final String TAG = TutorialActivity.class.getName();
  /**
   * Receiver for the LOCALBROADCAST_REFRESH_MEETINGS action that reruns getData; registered in
   * setFragment and unregistered in onDestroy.
   */
  private BroadcastReceiver LOCALBROADCAST_REFRESH_MEETINGS;

  private LinearLayout toolbarBackArrowLl;
  private TextView toolbarTitle;
  private Toolbar toolbar;

  private ImageView activityTutorialLoadingIv;
  private SwipeFlingAdapterView activityTutorialSfav;

  /**
   * Replaced on every setFragment call; getData and getConnection set items on whichever adapter
   * is current when their callbacks run.
   */
  private ProfileCardLinkedAdapter adapter;
  private Animation pulse;

  /**
   * Left empty: the one card stays in the adapter, since onLeftCardExit and onRightCardExit pop
   * this screen instead.
   */
  @Override
  public void removeFirstObjectInAdapter() {

  }


  @Override
  public void initResources(View view) {
    // Appends the name argument to the translated title, e.g. title text "Exhibitor" and name
    // "Hall A" give "Exhibitor: Hall A"; a missing name shows as "null". Needs arguments set and
    // toolbarTitle already bound.
    toolbarTitle.setText(App.data.getTranslation().exhibitorTitle + ": " + getArguments().getString("name"));
  }

  @Override
  public void setFragment() {

    // Each call, including the one from the answer callback, builds a new adapter whose listener
    // routes card buttons to other screens; the chat, LinkedIn and more buttons do nothing here.
    adapter = new ProfileCardLinkedAdapter(getActivity(), activityTutorialSfav,
                                           new ProfileCardLinkedAdapter.OnProfileCardLinkedListener() {
                                             @Override
                                             public void onRepresentPressed(int id, String name) {
                                               ExhibitorFragment fragment = new ExhibitorFragment();
                                               Bundle bundle = new Bundle();
                                               // Stored as a long because getData and getConnection
                                               // read USER_ID with getLong; the new screen gets no
                                               // layout argument, so its setLayoutType receives
                                               // null.
                                               bundle.putLong("USER_ID", id);
                                               bundle.putString("name", name);
                                               bundle.putBoolean("BUNDLE_SHOW_TOOLBAR", true);
                                               bundle.putBoolean("BUNDLE_ARTIFICIAL_MATCH", true);
                                               fragment.setArguments(bundle);
                                               getMainFragmentActivity().addFragment(fragment, bundle, ExhibitorFragment.class.getName(), "Right", "Right");
                                             }

                                             @Override
                                             public void onExtraInfoPressed(int type, String url) {
                                               Bundle bundle = new Bundle();
                                               bundle.putString("url", url);
                                               Intent in = new Intent(getActivity(), WebviewActivity.class);

                                               // Maps the link type to a page title: 0 website, 1
                                               // Facebook, 2 Twitter, 3 LinkedIn; any other value
                                               // opens the page with only the url extra.
                                               if (type == 0) {
                                                 bundle.putString("title", App.getInstance().data.getTranslation().exhibitorLinksWebsite);
                                               } else if (type == 2) {
                                                 bundle.putString("title", App.getInstance().data.getTranslation().exhibitorLinksTwitter);
                                               } else if (type == 1) {
                                                 bundle.putString("title", App.getInstance().data.getTranslation().exhibitorLinksFacebook);
                                               } else if (type == 3) {
                                                 bundle.putString("title", App.getInstance().data.getTranslation().exhibitorLinksLinkedIn);
                                               }

                                               in.putExtras(bundle);
                                               startActivity(in);

                                             }

                                             @Override
                                             public void onRequestMeeting(User user, boolean reschedule, int meetingId) {
                                               Bundle bundle = new Bundle();
                                               bundle.putSerializable("user", user);
                                               bundle.putBoolean("reschedule", reschedule);
                                               bundle.putInt("meeting_id", meetingId);
                                               // Passes the user, the reschedule flag and the
                                               // existing meeting id on to the meeting form.
                                               getMainFragmentActivity().addFragment(new CreateMeetingFragment(), bundle, CreateMeetingFragment.class.getName(), "Right", "Left");
                                             }

                                             @Override
                                             public void onChatPressed(User user) {
                                             }

                                             @Override
                                             public void onLinkedInPressed(User user) {
                                             }

                                             @Override
                                             public void onMorePressed(User user) {
                                             }


                                           });
      adapter.setCardType(1);
      adapter.setLayoutType(getArguments().getString("layout"));

      activityTutorialSfav.setMaxVisible(4);
      activityTutorialSfav.setMinStackInAdapter(4);
      activityTutorialSfav.setFlingListener(this);
      activityTutorialSfav.setOnItemClickListener(this);
      activityTutorialSfav.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // Copies the laid-out size of the card view into App's static fields, then removes the
          // listener so this runs once per setFragment call rather than on every layout pass.
          App.FLING_VIEW_HEIGHT = activityTutorialSfav.getHeight();
          App.FLING_VIEW_WIDTH = activityTutorialSfav.getWidth();
          activityTutorialSfav.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });

      // Clears card views left from a previous setFragment call before the new adapter is
      // attached; the adapter stays empty until getConnection or the offline path fills it.
      activityTutorialSfav.removeAllViewsInLayout();
      activityTutorialSfav.setAdapter(adapter);
      adapter.notifyDataSetChanged();

      // Pulse animation for the loading container
      pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);

      // Show loading screen
      activityTutorialLoadingIv.setVisibility(View.VISIBLE);
      // The loading image keeps pulsing until a getData callback hides it; a non-successful user
      // response returns before reaching that step.
      activityTutorialLoadingIv.startAnimation(pulse);


      getData();


    // Registered after getData has started; the receiver reruns the load whenever the action is
    // broadcast locally, including from another instance's onDestroy.
    LOCALBROADCAST_REFRESH_MEETINGS = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        getData();
      }
    };
    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(LOCALBROADCAST_REFRESH_MEETINGS, new IntentFilter("LOCALBROADCAST_REFRESH_MEETINGS"));

    }

  @Override public void onDestroy() {
      super.onDestroy();

      // Unregisters first so the broadcast sent next does not reload this closing screen; it
      // reaches other receivers for the action, such as an ExhibitorFragment lower in the back
      // stack that opened this one.
      LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_REFRESH_MEETINGS);
      LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
  }

    private void getData() {
      // Without a logged-in user there is no container id to send, so nothing is requested and the
      // loading image keeps pulsing.
      if (App.data.getUser() == null) {
        return;
      }
    // Fetches the user for the current container and the USER_ID argument; on success the result
    // goes to getConnection rather than straight to the adapter.
    RetrofitApi.getInstance().getApiInterface().getUser(App.data.getUser().getCurrentContainerId(), getArguments().getLong("USER_ID")).enqueue(new Callback<BaseThingModel>() {
      @Override
      public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {
        if (!response.isSuccessful()) {
          Log.e(TAG, response.message());
          return;
        }

        // getView is null once the view is gone, so the loading image is only touched while the
        // view exists.
        if (getView() != null) {
          activityTutorialLoadingIv.setVisibility(View.GONE);
        }

        // Treats the response data as a User and caches it for offline use before the connection
        // lookup.
        User user = (User) response.body().data;
        App.data.addOpenedUserToCache((User) response.body().data);
        getConnection(user);
      }

      @Override
      public void onFailure(Call<BaseThingModel> call, Throwable t) {
        // String.valueOf turns a null message into the text "null".
        Log.e(TAG, String.valueOf(t.getMessage()));

        // Offline only: the id is cast to int for the cache lookup, and a cached user is shown at
        // once and then passed to getConnection, which sets the card again when its own request
        // ends. Other failures, or a cache miss, leave the card stack empty.
        if (t instanceof NoInternetException) {
          User cachedUser = App.data.getCachedUser((int) getArguments().getLong("USER_ID"));
          if (cachedUser != null) {
            adapter.setItems(Collections.singletonList(cachedUser));
            getConnection(cachedUser);
          }
        }

        if (getView() != null) {
          activityTutorialLoadingIv.setVisibility(View.GONE);
        }
        // Notifies the view whether or not a card was set.
        setAdapter();
      }
    });
    }

    public void getConnection(final User user) {
    // Requests the connection for the USER_ID argument alone; unlike getData, no container id is
    // sent.
    RetrofitApi.getInstance().getApiInterface().getConnectionToUser(getArguments().getLong("USER_ID")).enqueue(new Callback<BaseModel<Connection>>() {
      @Override
      public void onResponse(Call<BaseModel<Connection>> call, Response<BaseModel<Connection>> response) {
        // An unsuccessful status is only logged; the steps below still run.
        if (!response.isSuccessful()) {
          Log.e(TAG, response.message());
        }

        // The user reaches the adapter only here or in onFailure; a body without data shows the
        // card without connection details, as onFailure does.
        if (user != null) {
          if (response.body() != null && response.body().data != null) {
            Log.d(TAG, "set connection.getStatus: " + response.body().data.getStatus());
            user.setConnectionWithUser(response.body().data);
          }
          adapter.setItems(Collections.singletonList(user));
        }

        // Runs even when user is null, so the view is refreshed on every response.
        setAdapter();
      }

      @Override
      public void onFailure(Call<BaseModel<Connection>> call, Throwable t) {
        // Shows the user as the only card with no connection attached, then refreshes the view.
        adapter.setItems(Collections.singletonList(user));
        setAdapter();
        t.printStackTrace();
      }
    });
  }

    /**
     * Only notifies the current adapter; called after each path that changes its items so the card
     * view redraws.
     */
    public void setAdapter() {
      adapter.notifyDataSetChanged();
    }

    @Override
    public void onAdapterAboutToEmpty(int itemsInAdapter) {

    }

    /**
     * Sends a "no" answer for the USER_ID argument and pops the screen without waiting, so
     * getCallback's handlers may run after this fragment is gone; dataObject is the swiped card
     * item.
     */
    @Override
    public void onLeftCardExit(Object dataObject) {
      RetrofitApi.getInstance().getApiInterface().postAnswerManual(App.data.getUser().getCurrentContainerId(), "no", getArguments().getLong("USER_ID")).enqueue(getCallback(dataObject));
      getMainFragmentActivity().popBackStack();

    }

    @Override
    public void onRightCardExit(Object dataObject) {
      // Same as onLeftCardExit, with a "yes" answer.
      RetrofitApi.getInstance().getApiInterface().postAnswerManual(App.data.getUser().getCurrentContainerId(), "yes", getArguments().getLong("USER_ID")).enqueue(getCallback(dataObject));
      getMainFragmentActivity().popBackStack();
    }

    /**
     * The match dialog, scroll and item click callbacks do nothing on this screen.
     */
    @Override
    public void onMatchDialogRequestMeeting(User user) {

    }

    @Override
    public void onMatchDialogMessage(User user) {

    }

    @Override
    public void onMatchDialogCancel(User user) {
    }

    @Override
    public void onScroll(float progress) {
    }

    @Override
    public void onItemClicked(int itemPosition, Object dataObject) {

    }

    /**
     * On success, rebuilds the screen while it is still attached, drops the user from the stored
     * matches, saves, and tells the list screens to refresh.
     */
    private Callback<BaseModel<Answer>> getCallback(final Object dataObject) {
      // Toasts use the application context because the screen has often been popped by the time a
      // response arrives.
      return new Callback<BaseModel<Answer>>() {
        @Override
        public void onResponse(Call<BaseModel<Answer>> call, Response<BaseModel<Answer>> response) {
          if (!response.isSuccessful()) {
            Log.e(TAG, response.message());
            Toast.makeText(App.getInstance(), App.getInstance().data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
            return;
          }

          // The fragment is normally detached after the pop in the card exit handlers, so
          // setFragment reruns only while it is still added, keeping view and activity access off
          // a detached fragment.
          if (isAdded()) {
            setFragment();
          }

          // Only a User item is announced to subscribers and removed from the stored matches (by
          // equals); any other item still leads to the save and both broadcasts.
          if (dataObject instanceof User) {
            EventBus.getDefault().post(new RecommendationRemovedEvent((User) dataObject));
            App.getInstance().data.getUserMatches().remove(dataObject);
          }

          App.getInstance().saveDataAsync();
          // Both broadcasts go through the application context, so they are sent even when this
          // fragment is detached.
          LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("BROADCAST_RECOMMENDATION_LIST_DELTE"));
          LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(new Intent("LOCALBROADCAST_SWIPE_FRAGMENT_REFRESH_LIST"));
        }

        @Override
        public void onFailure(Call<BaseModel<Answer>> call, Throwable t) {
          Toast.makeText(App.getInstance(), App.getInstance().data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
        }
      };
    }

  /**
   * The back arrow leaves without posting any answer.
   */
  private void onViewClicked() {
    getMainFragmentActivity().popBackStack();
  }


  @Override
  protected void bindView(View v) {
    // initResources and setFragment use these views, so they depend on this lookup having run
    // first.
    toolbarBackArrowLl = v.findViewById(R.id.toolbar_back_arrow_container);
    toolbarTitle = v.findViewById(R.id.toolbar_title);
    toolbar = v.findViewById(R.id.toolbar);
    activityTutorialLoadingIv = v.findViewById(R.id.activity_tutorial_loading_iv);
    activityTutorialSfav = v.findViewById(R.id.activity_tutorial_sfav);

    toolbarBackArrowLl.setOnClickListener((view) -> onViewClicked());

  }


  @Override
  public int getLayoutResource() {
    return R.layout.fragment_exhibitor;
  }

}
