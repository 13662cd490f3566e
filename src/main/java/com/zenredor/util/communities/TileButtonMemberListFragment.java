/*
 * Shows the members of one community in a scrolling list, with paged loading from the server, a
 * delayed search as the user types, and a profile dialog for a tapped member. initResources reads
 * the community id, wires the views, shows the loading overlay and starts two requests: one for
 * the community container and one for the first page of members. After that, the listeners drive
 * everything. Typing or the search key runs searchAttendees, scrolling runs loadMore, and clearing
 * the field restores the loaded members. The page counters, the two user lists and
 * mLastSearchedText are shared by these callbacks and decide which list and which endpoint the
 * next page comes from.
 */
package com.zenredor.util.communities;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.FontContainer;
import com.zenredor.util.InfiniteScrollListener;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.BaseModel;
import com.zenredor.util.retrofit.models.BaseThingModel;
import com.zenredor.util.retrofit.models.Container;
import com.zenredor.util.retrofit.models.User;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TileButtonMemberListFragment extends BaseFragmentNew {

    private ListView mAttendeeListLv;
    private LinearLayout mBackArrowLl;
    private TextView mTitleTv;
    private EditText mSearchEt;
    /**
     * Stays 0 when the arguments carry no "community_id" entry, and that 0 is then sent in every
     * member request.
     */
    private int mCommunityId;
    private String mURL;
    /**
     * Backs the adapter while a search is active. When the field is emptied it is replaced by a
     * copy of attendees, so search paging appends to that copy.
     */
    ArrayList<User> searchResults = new ArrayList<>();
    /**
     * Filled only by the first-page response in initResources. Later unfiltered pages go straight
     * to the adapter through addItems, so clearing a search restores just these members.
     */
    ArrayList<User> attendees = new ArrayList<>();
    private TileButtonMemberListAdapter mAdapter;
    /**
     * The last unfiltered page requested. It starts at 1 for the initial load, and loadMore
     * increments it before each request, so the first scroll asks for page 2.
     */
    private int mCurrentPageNumber;
    /**
     * The last search page requested. searchAttendees sets it to 1 and loadMore increments it
     * first, so the first scroll during a search fetches page 2.
     */
    private int mSearchPageNumber;
    /**
     * When not empty, loadMore pages through search results for this text instead of the full
     * member list. The timer task sets it, and emptying the field resets it.
     */
    private String mLastSearchedText = "";
    private ImageView loadingEdgeIv;
    private Animation pulse;
    private FrameLayout mAnimationFl;
    /**
     * Set from the getContainerJoined response when that request succeeds, and left null
     * otherwise.
     */
    private Container community;


    @Override
    public int getLayoutResource() {
        return R.layout.tilebutton_listview_fragment;
    }

    @Override
    public void initResources(View v) {
        Bundle args = getArguments();
        // Checks that the key is present before reading it, so mCommunityId keeps its default of 0
        // when the key is absent.
        if (args.get("community_id") != null) {
            mCommunityId = args.getInt("community_id");
        }
        mTitleTv = v.findViewById(R.id.toolbar_title);
        mBackArrowLl = v.findViewById(R.id.toolbar_back_arrow_ll);
        mAttendeeListLv = v.findViewById(R.id.attendee_list_lv);
        mSearchEt = v.findViewById(R.id.attendee_list_search_et);
        loadingEdgeIv = v.findViewById(R.id.activity_main_loading_edge_iv);
        mAnimationFl = v.findViewById(R.id.loading_animation_fl);
        pulse = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);

        // The list stays hidden behind the pulsing overlay until the container or first-page
        // request answers.
        setProgressVisible(true);

        //Initialize global variables
        mCurrentPageNumber = 1;
        mSearchPageNumber = 0;


        mTitleTv.setText(App.data.getTranslation().attendeeListTitle);
        FontContainer.setFont(App.latoBold, mTitleTv);


        mBackArrowLl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getMainFragmentActivity().popBackStack();

            }
        });


        //Setup list
        mAdapter = new TileButtonMemberListAdapter(getActivity());
        mAttendeeListLv.setAdapter(mAdapter);

        //grab community
        RetrofitApi.getInstance().getApiInterface().getContainerJoined(mCommunityId).enqueue(new Callback<BaseModel<Container>>() {
            @Override
            public void onResponse(Call<BaseModel<Container>> call, Response<BaseModel<Container>> response) {
                // Both startup callbacks hide the overlay. Whichever of the two requests returns
                // first reveals the list, even on an error response.
                setProgressVisible(false);
                if(!response.isSuccessful()) {
                    Log.e("",response.message());
                    return;
                }
                TileButtonMemberListFragment.this.community = response.body().data;
            }

            @Override
            public void onFailure(Call<BaseModel<Container>> call, Throwable t) {
                setProgressVisible(false);
            }
        });

        mAttendeeListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Maps the tapped row to a user id through the adapter. The lookup uses
                // App.getCurrentContainerId() rather than mCommunityId, and a failed lookup shows
                // nothing.
                RetrofitApi.getInstance().getApiInterface().getUser(App.getCurrentContainerId(), TileButtonMemberListFragment.this.mAdapter.getItem(position).getId().intValue()).enqueue(new Callback<BaseThingModel>() {
                    @Override
                    public void onResponse(Call<BaseThingModel> call, Response<BaseThingModel> response) {
                        if(!response.isSuccessful()) {
                            Log.e("",response.message());
                            return;
                        }
                        hideKeyboard();
                        // The keyboard is hidden first so the profile dialog is not covered by it.
                        MainFragmentActivity.showProfileDialog(response.body().data);
                    }

                    @Override
                    public void onFailure(Call<BaseThingModel> call, Throwable t) {

                    }
                });
            }
        });

        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the keyboard's search action triggers an immediate search. Returning true
                // consumes it, and any other action returns false so it is handled normally.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard();
                    searchAttendees(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        mSearchEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mSearchPageNumber = 0;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each text change cancels the pending Timer and schedules a fresh one, so only the
            // text left after a pause is searched. For example, typing "a" then "b" within 400 ms
            // cancels the task for "a" and searches "ab" 400 ms after the second key.
            private Timer timer = new Timer();
            // Delay in milliseconds, as Timer.schedule expects.
            private final long DELAY = 400;

            @Override
            public void afterTextChanged(final Editable s) {
                mSearchPageNumber = 0;

                if (s.toString().trim().length() == 0) {
                    //Search cleared: show the loaded members again
                    mCurrentPageNumber = 1;
                    // A shallow copy, so later appends to searchResults during search paging leave
                    // attendees unchanged.
                    searchResults = (ArrayList<User>) attendees.clone();
                    mLastSearchedText = "";
                    mAdapter.setList(searchResults);
                    mAdapter.notifyDataSetChanged();
                } else {
                    //Wait until typing pauses before searching
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            searchAttendees(s.toString().trim());
                            // This runs on the Timer's own thread after the search request has
                            // been enqueued. From this point on, scrolling pages through results
                            // for this term.
                            mLastSearchedText = s.toString().trim();
                        }
                    }, DELAY);
                }

            }
        });


        //Load further pages while scrolling, 20 items per page request
        mAttendeeListLv.setOnScrollListener(new InfiniteScrollListener(20) {
            @Override
            public void loadMore(int page, int totalItemsCount) {

                // An empty or null last search means the unfiltered list is showing, so the plain
                // member endpoint is paged instead.
                if (mLastSearchedText != null && !mLastSearchedText.equals("")) {
                    mSearchPageNumber++;
                    RetrofitApi.getInstance().getApiInterface().getContainerMembers(mCommunityId, mLastSearchedText, mSearchPageNumber).enqueue(new Callback<BaseArrayModel<User>>() {
                        @Override
                        public void onResponse(Call<BaseArrayModel<User>> call, Response<BaseArrayModel<User>> response) {
                            if(!response.isSuccessful()) {
                                Log.e("",response.message());
                                return;
                            }
                            if (response.body().data != null) {
                                // Search pages are appended to the existing results and the
                                // adapter is pointed at that same list again.
                                searchResults.addAll(response.body().data);
                                mAdapter.setList(searchResults);
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseArrayModel<User>> call, Throwable t) {

                        }
                    });
                } else {
                    mCurrentPageNumber++;
                    //grab a new page
                    RetrofitApi.getInstance().getApiInterface().getContainerMembers(mCommunityId, mCurrentPageNumber).enqueue(new Callback<BaseArrayModel<User>>() {
                        @Override
                        public void onResponse(Call<BaseArrayModel<User>> call, Response<BaseArrayModel<User>> response) {
                            if(!response.isSuccessful()) {
                                Log.e("",response.message());
                                return;
                            }
                            if (response.body().data != null) {
                                // Unfiltered pages are appended through the adapter itself rather
                                // than through attendees.
                                mAdapter.addItems(response.body().data);
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseArrayModel<User>> call, Throwable t) {

                        }
                    });
                }
            }
        });

        //load the first page of Members
        RetrofitApi.getInstance().getApiInterface().getContainerMembers(mCommunityId, mCurrentPageNumber).enqueue(new Callback<BaseArrayModel<User>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<User>> call, Response<BaseArrayModel<User>> response) {
                if(!response.isSuccessful()) {
                    Log.e("",response.message());
                    return;
                }
                // A successful response with a null data field leaves the overlay up unless the
                // container request has already hidden it.
                if (response.body().data != null) {
                    attendees.addAll(response.body().data);
                    mAdapter.setList(attendees);
                    mAdapter.notifyDataSetChanged();
                    setProgressVisible(false);
                }

            }

            @Override
            public void onFailure(Call<BaseArrayModel<User>> call, Throwable t) {
                setProgressVisible(false);
            }
        });

    }

    /**
     * Runs the first page of a member search for searchTerm in the current community. It replaces
     * searchResults with the hits, or with an empty list on failure, and points the adapter at
     * them. It is called from both the search key and the typing timer.
     */
    private void searchAttendees(final String searchTerm) {
        //A new search replaces the results, so it always starts at the first page
        mSearchPageNumber = 1;
        RetrofitApi.getInstance().getApiInterface().getContainerMembers(mCommunityId, searchTerm, mSearchPageNumber).enqueue(new Callback<BaseArrayModel<User>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<User>> call, Response<BaseArrayModel<User>> response) {
                if(!response.isSuccessful()) {
                    Log.e("",response.message());
                    return;
                }
                // Clearing before adding makes a new term replace the previous hits rather than
                // extend them. A null data field leaves the list empty.
                searchResults.clear();
                if (response.body().data != null) {
                    searchResults.addAll(response.body().data);
                }

                if (searchResults != null) {
                    mAdapter.setList(searchResults);
                    mAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(Call<BaseArrayModel<User>> call, Throwable t) {
                // A failed request shows an empty list rather than the results of an earlier term.
                searchResults.clear();
                mAdapter.setList(searchResults);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setFragment() {

    }

    @Override
    protected void bindView(View v) {

    }

    /**
     * Toggles the loading overlay and the list in opposite directions, and starts or clears the
     * pulse animation on the edge image to match.
     */
    private void setProgressVisible(boolean visible) {
        if (visible) {
            mAnimationFl.setVisibility(View.VISIBLE);
            loadingEdgeIv.startAnimation(pulse);
            mAttendeeListLv.setVisibility(View.GONE);
        } else {
            mAnimationFl.setVisibility(View.GONE);
            loadingEdgeIv.clearAnimation();
            mAttendeeListLv.setVisibility(View.VISIBLE);
        }
    }
}
