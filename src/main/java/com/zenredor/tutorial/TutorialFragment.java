/*
 * Shows the tutorial as a stack of swipeable cards and removes the tutorial from its host once
 * every card has been swiped away. Cards come either from a SwipeFragment in the main activity's
 * menu pager or from the tutorial API, and land in one list the adapter shares by reference.
 * onCreateView builds the adapter and copies preloaded cards, onViewCreated wires the fling view
 * and decides whether to fetch, and each card exit drops the list's first entry. The request
 * subscription is cancelled in onDestroyView so results cannot reach a destroyed view.
 */
package com.zenredor.tutorial;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.TutorialCards;
import com.zenredor.util.retrofit.models.User;

import java.util.ArrayList;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class TutorialFragment extends Fragment implements SwipeMatchDialogFragment.MatchDialogListener,
        SwipeFlingAdapterView.onFlingListener,
        SwipeFlingAdapterView.OnItemClickListener {
    public static final String TAG = TutorialActivity.class.getName();
    private SwipeFlingAdapterView activityTutorialSfav;
    private TutorialCardAdapter adapter;
    private ImageView activityTutorialLoadingIv;
    private Animation pulse;
    private Subscription subscription;
    /**
     * Shared with the adapter through addUsers, so removals in the exit callbacks are what the
     * stack shows after notifyDataSetChanged; as a fragment field it outlives the view and can
     * already hold cards when the view is recreated.
     */
    private ArrayList<TutorialCards> tutorialTranslations = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = inflater.inflate(R.layout.fragment_tutorial, container, false);

        bindView(root);

        // The adapter measures the fling view itself, so it must be built after bindView has found
        // that view.
        adapter = new TutorialCardAdapter(getActivity(), activityTutorialSfav);

        // Preloaded data is reused only when the host is the main activity and its first menu page
        // is a SwipeFragment.
        if (getActivity() instanceof MainFragmentActivity) {
            if (((MainFragmentActivity) getActivity())
                    .getMenuFragment().getMenuViewPagerItem(0)
                    instanceof SwipeFragment) {
                SwipeFragment fragment = (SwipeFragment) ((MainFragmentActivity) getActivity())
                        .getMenuFragment().getMenuViewPagerItem(0);

                BaseArrayModel<TutorialCards> baseArrayModel = fragment.tutorial;

                if (baseArrayModel != null) {
                    if (baseArrayModel.data != null) {
                        // Copies only into an empty list, so a recreated view whose list still
                        // holds cards does not get them twice.
                        if (tutorialTranslations.isEmpty()) {
                            for (TutorialCards tutorialCards : baseArrayModel.data) {
                                tutorialTranslations.add(tutorialCards);
                            }
                        }
                        // Only the percentage denominator is set here; the list itself reaches the
                        // adapter in onViewCreated through addUsers.
                        adapter.updateCount(tutorialTranslations);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        return root;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //how many top cards are visible on the screen
        activityTutorialSfav.setMaxVisible(4);
        // number of cards being preloaded
        activityTutorialSfav.setMinStackInAdapter(4);
        //set flinglistener to self
        activityTutorialSfav.setFlingListener(this);
        //set onItemClickListener to self
        activityTutorialSfav.setOnItemClickListener(this);

        // Records the fling view's size in App's static fields on the first layout pass, then
        // unregisters.
        activityTutorialSfav.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        App.FLING_VIEW_HEIGHT = activityTutorialSfav.getHeight();
                        App.FLING_VIEW_WIDTH = activityTutorialSfav.getWidth();
                        activityTutorialSfav.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        // Clears any child views left in the fling view before the adapter is attached.
        activityTutorialSfav.removeAllViewsInLayout();

        // init adapter
        activityTutorialSfav.setAdapter(adapter);

        // From here on the adapter reads the same list this fragment trims and fills.
        adapter.addUsers(tutorialTranslations);
        adapter.notifyDataSetChanged();

        pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);

        activityTutorialLoadingIv.setVisibility(View.VISIBLE);
        activityTutorialLoadingIv.startAnimation(pulse);

        // In the main activity the API is called only when no cards were copied from the
        // SwipeFragment; in TutorialActivity it is always called.
        if (tutorialTranslations.size() == 0 && getActivity() instanceof MainFragmentActivity) {
            // Get Data
            getData();

        } else if (getActivity() instanceof TutorialActivity) {
            // Get Data
            getData();
        }
    }

    @Override
    public void onDestroyView() {
        // Stops an in-flight request so onNext cannot update the adapter after the view is gone.
        if (subscription != null) {
            subscription.unsubscribe();
        }
        super.onDestroyView();
    }

    /**
     * Left empty; cards are removed in the exit callbacks instead.
     */
    @Override
    public void onAdapterAboutToEmpty(int itemsInAdapter) {

    }

    @Override
    public void removeFirstObjectInAdapter() {

    }

    /**
     * Drops the list head as the exiting card, ignoring dataObject, refreshes the stack, and when
     * no cards remain asks the host to remove the tutorial.
     */
    @Override
    public void onLeftCardExit(Object dataObject) {
        if (tutorialTranslations.size() > 0) {
            tutorialTranslations.remove(0);
        }
        adapter.notifyDataSetChanged();
        // The host type picks which removeTutorial runs; any other host gets no call.
        if (tutorialTranslations.size() == 0) {
            if (getActivity() instanceof MainFragmentActivity) {
                ((MainFragmentActivity) getActivity()).getMenuFragment().removeTutorial();
            } else if (getActivity() instanceof TutorialActivity) {
                ((TutorialActivity) getActivity()).removeTutorial();
            }
        }
    }

    /**
     * Same steps as onLeftCardExit, so swipe direction makes no difference to the tutorial.
     */
    @Override
    public void onRightCardExit(Object dataObject) {
        if (tutorialTranslations.size() > 0) {
            tutorialTranslations.remove(0);
        }
        adapter.notifyDataSetChanged();
        if (tutorialTranslations.size() == 0) {
            if (getActivity() instanceof MainFragmentActivity) {
                ((MainFragmentActivity) getActivity()).getMenuFragment().removeTutorial();
            } else if (getActivity() instanceof TutorialActivity) {
                ((TutorialActivity) getActivity()).removeTutorial();
            }
        }
    }

    @Override
    public void onItemClicked(int itemPosition, Object dataObject) {

    }

    @Override
    public void onMatchDialogCancel(User user) {

    }

    @Override
    public void onMatchDialogMessage(User user) {

    }

    @Override
    public void onMatchDialogRequestMeeting(User user) {

    }

    @Override
    public void onScroll(float scrollProgressPercent) {

    }

    /**
     * Looks up the views of the layout once.
     */
    private void bindView(View root) {
        activityTutorialLoadingIv = root.findViewById(R.id.activity_tutorial_loading_iv);
        activityTutorialSfav = root.findViewById(R.id.activity_tutorial_sfav);
    }

    /**
     * Loads the tutorial cards from the API and adds them to the adapter.
     */
    private void getData() {
        // The request runs on a new thread and results come back on the main thread, where the
        // adapter may be touched.
        subscription = RetrofitApi.getInstance().getApiInterface().getTutorialCards()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<BaseArrayModel<TutorialCards>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(final Throwable e) {
                        Log.e(TAG, "onError: ", e);
                    }

                    @Override
                    public void onNext(final BaseArrayModel<TutorialCards> withUsersBaseArrayModel) {
                        // Appends the received cards to the shared list, then refreshes the
                        // percentage total and the stack.
                        for (TutorialCards tutorialCards : withUsersBaseArrayModel.data) {
                            tutorialTranslations.add(tutorialCards);
                        }
                        adapter.updateCount(tutorialTranslations);
                        adapter.notifyDataSetChanged();
                    }
                });
    }
}
