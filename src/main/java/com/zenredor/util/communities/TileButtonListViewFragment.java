/*
 * Shows a paged, searchable list of items fetched from the URL passed in the fragment arguments,
 * and opens a summary screen when an item is tapped. initResources finds the views, wires the
 * back, item, search and scroll listeners, then requests the first page while a loading animation
 * hides the list. Two page counters track the plain list and the current search. mLastSearchedText
 * decides which of them the infinite scroll advances. Clearing the search box puts back a copy of
 * the first-page items kept in attendees.
 */
package com.zenredor.util.communities;

import android.content.Intent;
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
import com.zenredor.util.adapters.NListAdapter;
import com.zenredor.util.model.GenericModel;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/*
    Fragment to show the list view and all of the respective
    items so they can scroll and search through a list
    and then tap on an item for more information.
 */
public class TileButtonListViewFragment extends BaseFragmentNew {

    public static final String TAG = TileButtonListViewFragment.class.getName();

    /**
     * The Page counter.
     */
    private int mCurrentPageNumber;
    /**
     * Starts at 0 and is pre-incremented before every search request, so a new query asks for page
     * 1. For example, typing "a" resets it to 0 in onTextChanged, then searchAttendees raises it
     * to 1, and the next scroll load raises it to 2.
     */
    private int mSearchPageNumber;

    /**
     * The Title tv.
     */
    private TextView mTitleTv;

    /**
     * The Back arrow layout.
     */
    private LinearLayout mBackArrowLl;

    /**
     * The Attendee list lv.
     */
    private ListView mAttendeeListLv;

    /**
     * The Search et.
     */
    private EditText mSearchEt;

    /**
     * The pulse animation
     */
    private Animation pulse;

    /**
     * The loading edge imageview.
     */
    private ImageView loadingEdgeIv;

    /**
     * The frame layout.
     */
    private FrameLayout mAnimationFl;

    /**
     * The Search results list.
     */
    ArrayList<GenericModel> searchResults = new ArrayList<>();

    /**
     * The Attendee list.
     */
    ArrayList<GenericModel> attendees = new ArrayList<>();

    /**
     * The Attendee list adapter.
     */
    private NListAdapter mAdapter;

    /**
     * The Url to query
     */
    private String mURL;
    /**
     * An empty value means the plain list is showing; any other value is the query that scroll
     * loads page through. Only the text watcher sets it, not the keyboard search action.
     */
    private String mLastSearchedText = "";


    @Override
    public void setFragment() {}

    @Override
    protected void bindView(View rootView){}

    @Override
    public void initResources(View rootView) {

        Bundle bundle = getArguments();
        // Without arguments mURL stays null and is passed to every request as it is.
        if(bundle != null) {
            mURL = bundle.getString("url");
        }

        mTitleTv = rootView.findViewById(R.id.toolbar_title);
        mBackArrowLl = rootView.findViewById(R.id.toolbar_back_arrow_ll);
        mAttendeeListLv = rootView.findViewById(R.id.attendee_list_lv);
        mSearchEt = rootView.findViewById(R.id.attendee_list_search_et);
        loadingEdgeIv = rootView.findViewById(R.id.activity_main_loading_edge_iv);
        mAnimationFl = rootView.findViewById(R.id.loading_animation_fl);

        // The animation must be loaded before setProgressVisible(true) on the next line, which
        // starts it.
        pulse = AnimationUtils.loadAnimation(getContext(), R.anim.pulse);
        setProgressVisible(true);
        // The plain counter starts at 1 because the first request below uses it without
        // incrementing. The search counter starts at 0 because searches pre-increment it.
        mCurrentPageNumber = 1;
        mSearchPageNumber = 0;

        mTitleTv.setText(App.data.getTranslation().attendeeListTitle);
        FontContainer.setFont(App.latoBold, mTitleTv);

        mBackArrowLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the previous screen through the activity's singleton back stack.
                MainFragmentActivity.getInstance().popBackStack();
            }
        });

        mAdapter = new NListAdapter(getContext());
        mAttendeeListLv.setAdapter(mAdapter);
        mAttendeeListLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads title and summary from the adapter's current list, so while a search is
                // shown, position i refers to a search result.
                Intent intent = new Intent(getContext(), AttendeeSummaryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("summary", mAdapter.getItem(i).getSummary());
                bundle.putString("title", mAdapter.getItem(i).getTitle());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {

                boolean handled = false;
                // Only the keyboard's search action is consumed; returning false for any other
                // action leaves default handling in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    hideKeyboard();
                    // Resets the search counter so the submitted query starts again at page 1.
                    mSearchPageNumber = 0;
                    searchAttendees(v.getText().toString().trim());
                    handled = true;
                }
                return handled;
            }
        });

        mSearchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit resets the search counter before afterTextChanged runs, so each new
                // search it starts begins at page 1.
                mSearchPageNumber = 0;
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Text that is empty after trimming leaves search mode. The plain counter goes
                // back to 1, so the next scroll load requests page 2. The adapter gets a shallow
                // clone of attendees, so the later searchResults.clear() in searchAttendees cannot
                // empty the stored first page.
                if(editable.toString().trim().length() == 0) {
                    mCurrentPageNumber = 1;
                    searchResults = (ArrayList<GenericModel>) attendees.clone();
                    mLastSearchedText = "";
                    mAdapter.setList(searchResults);
                    mAdapter.notifyDataSetChanged();
                } else {
                    // Each non-empty edit searches the trimmed text and records it, so later
                    // scroll loads page through that same query.
                    searchAttendees(editable.toString().trim());
                    mLastSearchedText = editable.toString().trim();
                }
            }
        });


        /*
            Set the scroll handler for the listview to handle
            loading more and more as the user scrolls down the
            list of attendees.
         */
        mAttendeeListLv.setOnScrollListener(new InfiniteScrollListener(20) {
            @Override
            public void loadMore(int page, int totalItemsCount) {

                // In plain mode the counter is pre-incremented, so after the initial page 1 the
                // first scroll load asks for page 2.
                if(mLastSearchedText == null || mLastSearchedText.equals("")) {
                    RetrofitApi.getInstance().getApiInterface().getGenericUrl(mURL, ++mCurrentPageNumber).enqueue(new Callback<BaseArrayModel<GenericModel>>() {
                        @Override
                        public void onResponse(Call<BaseArrayModel<GenericModel>> call, Response<BaseArrayModel<GenericModel>> response) {
                            // New items are appended through addItems. An unsuccessful response or
                            // null data leaves the list unchanged.
                            if (response.isSuccessful() && response.body().data != null) {
                                mAdapter.addItems(response.body().data);
                                mAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseArrayModel<GenericModel>> call, Throwable t) {
                            Log.e(TAG, String.valueOf(t.getMessage()));
                        }
                    });

                } else {
                    // In search mode the query from mLastSearchedText pages forward. For example,
                    // after a search fetched page 1, this asks for page 2.
                    RetrofitApi.getInstance().getApiInterface().getGenericSearchUrl(mURL, ++mSearchPageNumber, mLastSearchedText).enqueue(new Callback<BaseArrayModel<GenericModel>>() {
                        @Override
                        public void onResponse(Call<BaseArrayModel<GenericModel>> call, Response<BaseArrayModel<GenericModel>> response) {
                            if (!response.isSuccessful()) {
                                Log.e("TileButtonListViewFragment", response.message());
                                return;
                            } else {
                                if (response.body().data != null) {

                                    // Appends rather than replaces, so results grow page by page
                                    // under the same query.
                                    searchResults.addAll(response.body().data);

                                    if (searchResults != null) {
                                        mAdapter.setList(searchResults);
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<BaseArrayModel<GenericModel>> call, Throwable t) {
                            t.printStackTrace();
                        }
                    });
                }
            }
        });

        // The first request uses page 1 without incrementing. Its items are stored in attendees as
        // the unfiltered baseline that clearing the search restores.
        RetrofitApi.getInstance().getApiInterface().getGenericUrl(mURL, mCurrentPageNumber).enqueue(new Callback<BaseArrayModel<GenericModel>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<GenericModel>> call, Response<BaseArrayModel<GenericModel>> response) {
                // The loading animation is hidden only when data arrives or the call fails. This
                // early return leaves it showing.
                if (!response.isSuccessful()) {
                    Log.e("TileButtonListViewFragment", response.message());
                    return;
                } else {
                    if (response.body().data != null) {

                        attendees.addAll(response.body().data);
                        mAdapter.setList(attendees);
                        mAdapter.notifyDataSetChanged();
                        setProgressVisible(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseArrayModel<GenericModel>> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                setProgressVisible(false);
            }
        });
    }

    /***
     * Given a search term, make an API call to search and display any
     * results.
     *
     * @param searchTerm
     */
    private void searchAttendees(String searchTerm) {

        // Records the page this request asked for, so onFailure rolls the counter back only while
        // no later search has moved it. For example, a first search takes 0 to 1; if that request
        // fails with the counter still at 1, it returns to 0 and the next search asks for page 1
        // again.
        final int requestedPage = ++mSearchPageNumber;
        RetrofitApi.getInstance().getApiInterface().getGenericSearchUrl(mURL, requestedPage, searchTerm).enqueue(new Callback<BaseArrayModel<GenericModel>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<GenericModel>> call, Response<BaseArrayModel<GenericModel>> response) {
                if (!response.isSuccessful()) {
                    Log.e("ERROR", response.message());
                    return;
                } else {
                    if (response.body().data != null) {

                        // A new query's page replaces the earlier results, unlike the scroll
                        // handler, which appends.
                        searchResults.clear();
                        searchResults.addAll(response.body().data);
                        if (searchResults != null) {
                            mAdapter.setList(searchResults);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseArrayModel<GenericModel>> call, Throwable t) {
                if (mSearchPageNumber == requestedPage) {
                    mSearchPageNumber = requestedPage - 1;
                }
                // A failed search empties the shown list instead of keeping the previous results.
                searchResults.clear();
                mAdapter.setList(searchResults);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Show or hide the loading animation.
     */
    private void setProgressVisible(boolean isVisible) {
        // Showing the animation hides the list and hiding it shows the list, so exactly one of the
        // two is visible.
        if(isVisible) {
            mAnimationFl.setVisibility(View.VISIBLE);
            loadingEdgeIv.startAnimation(pulse);
            mAttendeeListLv.setVisibility(View.GONE);
        } else {
            mAnimationFl.setVisibility(View.GONE);
            loadingEdgeIv.clearAnimation();
            mAttendeeListLv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getLayoutResource() {
        // Layout that holds the view ids looked up in initResources.
        return R.layout.tilebutton_listview_fragment;
    }
}
