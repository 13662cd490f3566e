/*
 * Shows paged user search results for the current container and opens a profile when a row is
 * tapped. A GlobalSearchEvent starts a new query at page 1, and scrolling to the end of the list
 * requests the next page. Each response is appended to searchResults and pushed to the adapter.
 * The scroll listener and the callbacks share currentCall: it blocks a second page request while
 * one is pending and lets callbacks discard responses from a superseded query.
 */
package com.zenredor.fragments;

import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.adapters.GlobalSearchAdapter;
import com.zenredor.eventbus.GlobalSearchEvent;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GlobalSearchFragment extends BaseFragmentNew implements GlobalSearchAdapter.OnUserClickedListener {
    /**
     * Shared instance kept in a static field, so the query, page and results persist while it is
     * reused.
     */
    private static GlobalSearchFragment instance;
    private RecyclerView recyclerView;
    private GlobalSearchAdapter adapter;
    private LinearLayoutManager layoutManager;

    /**
     * Last page requested, counted from 1; the scroll listener raises it and a failed request
     * lowers it again.
     */
    private int page = 1;
    private int visibleItemCount = -1;
    private int totalItemCount = -1;
    private int pastVisiblesItems = -1;
    private String searchText;
    private boolean listEmpty = false;
    // Request for the current query and page; null when none is pending.
    private Call<BaseArrayModel<User>> currentCall;

    private List<User> searchResults = new ArrayList<>();

    public static GlobalSearchFragment getInstance() {
        if(instance == null) instance = new GlobalSearchFragment();
        return instance;
    }

    @Override
    protected void bindView(View view) {
        recyclerView = view.findViewById(R.id.recycler);
    }

    @Override
    public void setFragment() {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_global_search;
    }

    @Override
    public void initResources(View view) {
        // Setup recycler
        adapter = new GlobalSearchAdapter(Collections.emptyList(), this);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                //check for scroll down
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        // Skipped while a request is pending or after an empty page, so repeated
                        // onScrolled calls during one request add no extra pages.
                        if (!listEmpty && currentCall == null) {
                            page = page + 1;
                            if (!TextUtils.isEmpty(searchText)) {
                                doSearch(searchText, page);
                            }
                        }
                    }
                }
            }
        });
    }

    @Subscribe
    public void onGlobalSearch(GlobalSearchEvent event) {
       // Clearing before the request empties the list at once, and resetting page restarts paging
       // for the new text.
       searchResults.clear();
       adapter.notifyDataSetChanged();
       searchText = event.getText();
       page = 1;
       doSearch(event.getText(), page);
    }

    private void doSearch(String text, int page) {
        listEmpty = false;

        // Overwriting currentCall makes any earlier request stale: its callback sees a different
        // call and returns without touching the list or the page.
        currentCall = RetrofitApi.getInstance().getApiInterface()
                   .doGlobalSearch(App.data.getContainer().getId(), text, page);
        currentCall.enqueue(new Callback<BaseArrayModel<User>>() {

                       @Override
                       public void onResponse(Call<BaseArrayModel<User>> call, Response<BaseArrayModel<User>> response) {
                           if (call != currentCall) return;
                           currentCall = null;
                           if (response.isSuccessful()){
                               // Here page is this request's parameter; page 1 replaces earlier
                               // results instead of appending to them.
                               if(page == 1) searchResults.clear();
                               searchResults.addAll(response.body().data);
                               adapter.setSearchResults(searchResults);
                               adapter.notifyDataSetChanged();
                               // An empty page marks the end of results until the next doSearch
                               // resets the flag.
                               if(response.body().data.size() == 0) listEmpty = true;
                           }
                       }

                       @Override
                       public void onFailure(Call<BaseArrayModel<User>> call, Throwable t) {
                           t.printStackTrace();
                           if (call != currentCall) return;
                           currentCall = null;
                           // The parameter shadows the field, so this rolls the field back to the
                           // page before the failed one, and the next scroll to the end requests
                           // the same page again; page 1 is left unchanged.
                           if (page > 1) GlobalSearchFragment.this.page = page - 1;
                       }
                   });

    }

    @Override
    public void onUserClicked(User user) {
        // The keyboard is hidden even when user is null.
        if(user != null) MainFragmentActivity.showSimpleProfileDialogFromRight(user.getId().intValue());

        hideKeyboard();
    }
}
