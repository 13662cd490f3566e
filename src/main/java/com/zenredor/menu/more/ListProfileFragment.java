package com.zenredor.menu.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.ConnectionToUserChangedEvent;
import com.zenredor.eventbus.swipe.SwipeRemovedEvent;
import com.zenredor.eventbus.swipe.SwipeSuccessfulEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.lists.ListExpandedAdapter;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseThingCardModel;
import com.zenredor.util.retrofit.models.Scan;
import com.zenredor.util.retrofit.models.User;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Paged, searchable list of users for one interest type (interested, skipped, scanned, ...).
 */
public class ListProfileFragment extends BaseFragmentNew {

    /**
     * page is the 1-based page number sent with both the list request and the search request;
     * initResources and searchData reset it to 1.
     */
    public static final String TAG = ListProfileFragment.class.getCanonicalName();
    public String url = "";
    public String layout = "";
    public int page = 1;
    public int searchPage = 1;
    public String searchText = "";
    public String interestedType = "interested";
    /**
     * Row last opened in a profile popup, or -1 when none has been opened; the broadcast receiver
     * removes this row from the cached list.
     */
    public int usersListDeletedPos = -1;
    private BroadcastReceiver deletedRowReceiver;
    // True while a further page is being fetched.
    private boolean isLoading;
    private Animation pulse;
    private ImageView activityMainLoadingEdgeIv;
    private ImageView activityMainLoadingDotIv;
    private TextView toolbarTitle;
    private Toolbar toolbar;
    private FrameLayout loadingAnimationFl;
    private ProgressBar listExpandPb;
    private ProgressBar listSearchPb;
    private ImageView questionIcon;
    /**
     * Set once a response comes back with no rows, which stops scroll paging; only searchData
     * resets it.
     */
    private boolean listEmpty = false;

    public LinearLayoutManager mLayoutManager;
    private EditText searchEt;
    private ImageButton clearSearchButton;
    public RecommendationAdapter listExpandedAdapter;
    private RecyclerView listExpandedRv;
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;

    @Override
    public void setFragment()
    {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_list_interested;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deletedRowReceiver);
        super.onDestroyView();
    }

    @Override
    public void initResources(View view) {

        // On this broadcast, drops the row last opened in a popup from the cached
        // "interested_in_you" list. The size check skips removal when the list has been reloaded
        // and the stored position no longer exists.
        deletedRowReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (usersListDeletedPos != -1 && listExpandedAdapter != null && interestedType.equalsIgnoreCase("interested_in_you") && usersListDeletedPos < App.data.getUserList(interestedType).size()) {
                    App.data.getUserList(interestedType).remove(usersListDeletedPos);
                    listExpandedAdapter.notifyDataSetChanged();
                }
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deletedRowReceiver, new IntentFilter("BROADCAST_RECOMMENDATION_LIST_DELTE"));

        // Arguments must be present with "url" and "layout"; getArguments() is dereferenced
        // without a check.
        url = getArguments().getString("url");
        layout = getArguments().getString("layout");
        page = 1;

        // Types not matched below keep this blank title.
        toolbarTitle.setText(" ");
        if (getArguments().getString("BUNDLE_INTERESTED_TYPE") != null)
            interestedType = getArguments().getString("BUNDLE_INTERESTED_TYPE");

        // The help icon is shown only for the two scan lists.
        questionIcon.setVisibility(View.GONE);
        if (interestedType.equalsIgnoreCase("interested_in_you")) {
            toolbarTitle.setText(App.data.getTranslation().homeInterestedInYou);
        } else if (interestedType.equalsIgnoreCase("interested")) {
            toolbarTitle.setText(App.data.getTranslation().homeInterested);
        } else if (interestedType.equalsIgnoreCase("skipped")) {
            toolbarTitle.setText(App.data.getTranslation().homeSkipped);
        } else if (interestedType.equalsIgnoreCase("scanned_you")) {
            toolbarTitle.setText(App.data.getTranslation().scannedByListLabel);
            questionIcon.setVisibility(View.VISIBLE);
        } else if (interestedType.equalsIgnoreCase("scanned")) {
            toolbarTitle.setText(App.data.getTranslation().scannedListLabel);
            questionIcon.setVisibility(View.VISIBLE);
        }

        // Pulse animation on the loading edge; onStop clears it.
        pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        activityMainLoadingEdgeIv.setVisibility(View.VISIBLE);
        activityMainLoadingEdgeIv.startAnimation(pulse);

        searchEt.setHint(App.data.getTranslation().exhibitorListSearchForName);
        searchEt.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Three or more characters start a fresh search from page 1. Emptying the field
            // reloads the unfiltered list. One or two characters send nothing. Each keystroke from
            // the third on sends its own request.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearSearchButton.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);

                if (s.toString().length() >= 3) {
                    searchText = searchEt.getText().toString();
                    searchData();
                } else if (s.toString().length() == 0) {
                    getData();
                }

            }
        });
        searchEt.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // The IME search key searches at any length, including under three characters;
                // with empty text searchData falls back to getData.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText = searchEt.getText().toString();

                    searchData();
                    handled = true;
                }
                return handled;
            }
        });

        // The adapter starts from the cached list for this type.
        listExpandedAdapter = new RecommendationAdapter(getActivity(), App.data.getUserList(interestedType), layout, new ListExpandedAdapter.OnListExpandedAdapterListener() {
            @Override
            public void onItemPressed(int position) {
                hideKeyboard();

                // Taps past the end of the cached list are ignored. So are rows with a null or -1
                // id; -1 marks placeholder users built in getData.
                if (position >= App.data.getUserList(interestedType).size())
                    return;

                if (App.data.getUserList(interestedType).get(position) == null || App.data.getUserList(interestedType).get(position).getId() == null || App.data.getUserList(interestedType).get(position).getId() == -1)
                    return;

                // Stays -1 if the adapter has no item at this position.
                long userId = -1;
                User user = listExpandedAdapter.getItem(position);
                if (user != null)
                    userId = user.getId();
                // "interested_in_you" rows open the chat dialog; every other type opens the
                // profile popup.
                if ("interested_in_you".equalsIgnoreCase(interestedType))
                {
                    MainFragmentActivity.getInstance().showInterestedInYouChatDialog(userId);
                }
                else
                {
                    Bundle args = new Bundle();
                    args.putLong("USER_ID", userId);
                    args.putSerializable("BUNDLE_USER", null);
                    args.putSerializable("BUNDLE_COMMUNITY", App.getInstance().data.getSwipeActiveCommunity());
                    args.putBoolean("BUNDLE_SHOW_TOOLBAR", true);

                    // Swipe buttons are hidden for users already marked interested or skipped, and
                    // shown for the other lists.
                    if(interestedType.equalsIgnoreCase("interested") || interestedType.equalsIgnoreCase("skipped"))
                    {
                        args.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", false);
                    } else {
                        args.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", true);
                    }
                    args.putBoolean("BUNDLE_ARTIFICIAL_MATCH", true);

                    // Remembered so the delete broadcast can remove this row once the popup acts
                    // on it.
                    usersListDeletedPos = position;
                    getMainFragmentActivity().addFragment(new ThingPopupFragment(), args, "ThingPopupFragment", "Right", "Right");
                }
            }
        });

        listExpandedRv.setAdapter(listExpandedAdapter);

        this.mLayoutManager = new LinearLayoutManager(getActivity());
        listExpandedRv.setLayoutManager(mLayoutManager);
        // Posted so the decorations are recomputed after the first layout pass, once the layout
        // manager is attached.
        listExpandedRv.post(new Runnable() {
            @Override
            public void run() {
                listExpandedRv.invalidateItemDecorations();
            }
        });

        listExpandedRv.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                // Only downward scrolls can trigger paging.
                if (dy > 0) //check for scroll down
                {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    // The end is reached when the first visible position plus the visible count
                    // covers the total. For example, 20 items with the first visible at 14 and 6
                    // visible gives 20 >= 20, so the next page loads.
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount && !listEmpty && !isLoading) { //in case we reach the end of the list and it's not empty
                        isLoading = true;
                        page++;
                        searchPage++;

                        // A non-empty searchText decides that the next page comes from the search
                        // endpoint.
                        if (searchText.length() == 0) {
                            getData();
                        } else {
                            getSearchData();
                        }

                    }
                }
            }
        });

        getData();
    }

    @Override
    protected void bindView(View view)
    {
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        toolbar = view.findViewById(R.id.toolbar);
        searchEt = view.findViewById(R.id.search_et);
        activityMainLoadingEdgeIv = view.findViewById(R.id.activity_main_loading_edge_iv);
        activityMainLoadingDotIv = view.findViewById(R.id.activity_main_loading_dot_iv);
        loadingAnimationFl = view.findViewById(R.id.loading_animation_fl);
        listExpandedRv = view.findViewById(R.id.attendee_list_rv);
        listExpandPb = view.findViewById(R.id.attendee_list_pb);
        listSearchPb = view.findViewById(R.id.search_pb);
        questionIcon = view.findViewById(R.id.question_icon);
        clearSearchButton = view.findViewById(R.id.search_clear_button);

        final View backArrowContainer = view.findViewById(R.id.toolbar_back_arrow_container);
        clearSearchButton.setOnClickListener(v -> clearSearch(v));
        questionIcon.setOnClickListener(v -> openInfo());
        backArrowContainer.setOnClickListener(v ->onViewClicked());

    }

    @Override
    public void onStop() {
        // Null check covers a stop before the views were bound.
        if (activityMainLoadingEdgeIv != null) {
            activityMainLoadingEdgeIv.clearAnimation();
        }
        super.onStop();
    }

    private void clearSearch(View v) {

        searchEt.getText().clear();
    }


    /**
     * Reloads through getData using the current page value.
     */
    @Subscribe
    public void onUserConnectionsChanged(ConnectionToUserChangedEvent event) {
        getData();
    }

    private void openInfo() {
        MainFragmentActivity.openWebPage("https://docs.example/article/7-how-to-scan-a-badge", "Scan Help", "Scan Help");
    }

    public void getData() {
        listExpandPb.setVisibility(View.VISIBLE);

        // Nothing is requested when no user is signed in.
        if (App.getInstance().getSignedInUser() == null)
            return;

        // For the scanned list on page 1, the list is rebuilt locally from the stored successful
        // scans before the request. Cached scans can then show while the server page loads.
        if(interestedType.equalsIgnoreCase("scanned") && page == 1) {
            for (String badgeId : App.data.getScannedOfflineBadgeIds()) {
                User u = new User();
                u.setId(-1);
                u.setName(App.getInstance().data.getTranslation().scanListHeader + " " + badgeId);
                u.setHeadline(App.getInstance().data.getTranslation().scanListWaitingForConnection);
                App.data.getUserList(interestedType).add(u);
            }
            if (listSearchPb != null) {
                listSearchPb.setVisibility(View.GONE);
                loadingAnimationFl.setVisibility(View.GONE);
            }

            App.data.getUserList(interestedType).clear();

            for (Scan s : App.data.getSuccessfulScans()) {
                User u = new User();
                u.setId(s.getThingId());
                u.setName(s.getName());
                u.setHeadline(s.getHeadline());
                u.setPictureUrl(s.getProfileImageUrl());
                App.data.getUserList(interestedType).add(u);
            }
        }

        Call<BaseThingCardModel> postsCall = RetrofitApi.getInstance().getApiInterface().getInterestList(interestedType, App.data.getUser().getCurrentContainerId(), page);

        postsCall.enqueue(new Callback<BaseThingCardModel>() {
            @Override
            public void onResponse(Call<BaseThingCardModel> call, Response<BaseThingCardModel> response) {
                isLoading = false;

                if (loadingAnimationFl != null) {
                    listExpandPb.setVisibility(View.GONE);
                    loadingAnimationFl.setVisibility(View.GONE);
                }

                // A failed response is logged and the list is left unchanged; the loading views
                // are already hidden above.
                if(!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    return;
                }

                // An empty page marks the list as exhausted so scrolling stops requesting more.
                if (response.body().data.size() == 0) {
                    listEmpty = true;
                }

                // Scanned results are merged by id into the stored scans. A known id updates its
                // Scan and the matching list row in place. An unknown id becomes a new Scan with
                // scanId "0" and is appended. Page 1 was already rebuilt from the stored scans, so
                // known ids are not added twice.
                if(interestedType.equalsIgnoreCase("scanned")) {
                    for (int i = 0; i < response.body().data.size(); i++) {

                        Scan existingScan = null;

                        for (Scan s : App.data.getSuccessfulScans()) {
                            if (response.body().data.get(i).getId().equals(s.getThingId())) {
                                existingScan = s;
                                break;
                            }
                        }

                        if (existingScan != null) {
                            existingScan.setScanId("0");
                            existingScan.setName(response.body().data.get(i).getName());
                            existingScan.setHeadline(response.body().data.get(i).getHeadline());
                            existingScan.setProfileImageUrl(response.body().data.get(i).getPictureUrl());

                            User existingUser = null;
                            for (User u : App.data.getUserList(interestedType)) {
                                if (u.getId().equals(response.body().data.get(i).getId())) {
                                    existingUser = u;
                                    break;
                                }
                            }

                            if (existingUser != null) {
                                existingUser.setPictureUrl(response.body().data.get(i).getPictureUrl());
                                existingUser.setHeadline(response.body().data.get(i).getHeadline());
                                existingUser.setName(response.body().data.get(i).getName());
                            }

                        } else {
                            Scan scan = new Scan();
                            scan.setScanId("0");
                            scan.setThingId(response.body().data.get(i).getId());
                            scan.setName(response.body().data.get(i).getName());
                            scan.setHeadline(response.body().data.get(i).getHeadline());
                            scan.setProfileImageUrl(response.body().data.get(i).getPictureUrl());
                            App.data.addSuccessfulScan(scan);

                            Log.d(TAG, "usersList add: " + String.valueOf(response.body().data.get(i)));
                            App.data.getUserList(interestedType).add(response.body().data.get(i));
                        }
                    }
                } else {
                    // For the other types, page 1 replaces the cached list and later pages append
                    // to it.
                    if (page == 1) {
                        App.data.getUserList(interestedType).clear();
                    }

                    App.data.getUserList(interestedType).addAll(response.body().data);
                }

                // The adapter is pointed back at the cached list, which also replaces any search
                // results it was showing.
                listExpandedAdapter.setUserList(App.data.getUserList(interestedType));
                listExpandedAdapter.notifyDataSetChanged();

                if (listSearchPb != null) {
                    listSearchPb.setVisibility(View.GONE);
                    loadingAnimationFl.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<BaseThingCardModel> call, Throwable t) {
                isLoading = false;
                loadingAnimationFl.setVisibility(View.GONE);
                listExpandPb.setVisibility(View.GONE);

                Log.e(TAG, String.valueOf(t.getMessage()));
                // When offline, whatever is cached for this type is shown.
                if (t instanceof NoInternetException) {
                    listExpandedAdapter.setUserList(App.data.getUserList(interestedType));
                    listExpandedAdapter.notifyDataSetChanged();
                }
            }
        });
    }



    /**
     * Starts a new query: paging and the exhausted flag are reset. Empty text shows the full list
     * again.
     */
    public void searchData() {
        page = 1;
        searchPage = 1;
        listEmpty = false;
        if (searchText.length() == 0) {
            listExpandedAdapter.notifyDataSetChanged();
            getData();
        } else {
            getSearchData();
        }
    }

    /**
     * The request sends page, not searchPage. Results replace the adapter contents and never touch
     * the cached list, so getData can restore the unfiltered rows.
     */
    public void getSearchData() {
        listSearchPb.setVisibility(View.VISIBLE);

        Call<BaseArrayModel<User>> postsCall = RetrofitApi.getInstance().getApiInterface().getInterestedSearchList(interestedType,App.getInstance().getSignedInUser().getCurrentContainerId(),searchText, page);

        postsCall.enqueue(new Callback<BaseArrayModel<User>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<User>> call, Response<BaseArrayModel<User>> response) {
                isLoading = false;
                if (listSearchPb != null) {
                    listSearchPb.setVisibility(View.GONE);
                    loadingAnimationFl.setVisibility(View.GONE);
                }
                if(!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    return;
                }
                // An empty first page still reaches setUserList and shows an empty list; an empty
                // later page keeps the rows already shown.
                if (response.body().data.size() == 0) {
                    listEmpty = true;
                    if (page > 1) {
                        return;
                    }
                }

                listExpandedAdapter.setUserList(response.body().data);
                listExpandedAdapter.notifyDataSetChanged();

                if (listSearchPb != null) {
                    listSearchPb.setVisibility(View.GONE);
                    loadingAnimationFl.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<BaseArrayModel<User>> call, Throwable t) {
                isLoading = false;
                Log.e(TAG, String.valueOf(t.getMessage()));
                if (listSearchPb != null) {
                    listSearchPb.setVisibility(View.GONE);
                    loadingAnimationFl.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Pops the fragment first, then hides the keyboard through the activity.
     */
    private void onViewClicked() 
    {
        popActivityBackStack();
        getMainFragmentActivity().hideKeyboard();
    }

    /**
     * Swipe changes elsewhere reload this list.
     */
    @Subscribe
    public void onConnectionsChanged(SwipeRemovedEvent event)
    {
        getData();
    }
    @Subscribe
    public void onConnectionsChanged(SwipeSuccessfulEvent event) {
        getData();
    }

}
