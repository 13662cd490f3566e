/*
 * Presents a searchable list of communities in an ExpandableListView whose groups are kept open.
 * Text in the search field drives requests: non-empty text queries the search endpoint, and empty
 * text reloads the joined communities. Each successful reply switches the adapter's ListState,
 * refreshes it and expands the groups again. Search errors offer a retry dialog, while the
 * joined-list request only logs an error status and shows an error on network failure. The close
 * button hides the keyboard, informs an optional DismissListener and pops the back stack.
 */
package com.zenredor.util.communities;

import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.ErrorHandler;
import com.zenredor.util.FontContainer;
import com.zenredor.util.adapters.CommunitiesExpandableListAdapter;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.Container;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AllCommunitiesFragment extends BaseFragmentNew implements TextWatcher {
    private CommunitiesExpandableListAdapter adapter;

    private EditText searchEt;
    private Toolbar toolbar;
    private ImageButton closeBtn;
    private ExpandableListView communitiesElv;
    private DismissListener mDismissListener;

    @Override
    protected void bindView(View view) {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_all_communities;
    }

    @Override
    public void initResources(View view) {
        // Lets onOptionsItemSelected receive the home item.
        setHasOptionsMenu(true);

        this.toolbar = view.findViewById(R.id.toolbar);
        this.searchEt = view.findViewById(R.id.fragment_all_communities_search_et);
        // The fragment itself is the TextWatcher, so every edit reaches onTextChanged.
        this.searchEt.addTextChangedListener(this);

        this.closeBtn = toolbar.findViewById(R.id.toolbar_close_ibtn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
                // The listener runs before the pop, while the fragment is still on the back stack.
                if (mDismissListener != null) {
                    mDismissListener.onCommunityListDismissed();
                }
                getMainFragmentActivity().popBackStack();
            }
        });
        this.toolbar.setTitle("  " + App.data.getTranslation().communitiesCommunitiesTitle);
        // Assumes the toolbar's second child is the title TextView. getChildAt returns null when
        // there are fewer than two children, which the check below covers.
        final TextView title = (TextView) toolbar.getChildAt(1);
        if (title != null) {
            FontContainer.setFont(App.latoBold, title);
        }
        this.communitiesElv = view.findViewById(R.id.fragment_all_communities_elv);
        this.adapter = new CommunitiesExpandableListAdapter(getActivity(), false);
        this.communitiesElv.setAdapter(this.adapter);

        // Groups start expanded, using the adapter's group count at creation time.
        for (int i = 0; i < this.adapter.getGroupCount(); i++)
            this.communitiesElv.expandGroup(i);
        this.communitiesElv.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                // Returning true consumes group clicks, so tapping a header never collapses it.
                return true;
            }
        });
        this.searchEt.setHint(App.data.getTranslation().apptourSearchHint);
        FontContainer.setFont(App.latoRegular, this.searchEt);
    }

    public void setCommunityFilterClearListener(final DismissListener dismissListener) {
        this.mDismissListener = dismissListener;
    }

    @Override
    public void setFragment() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().onBackPressed();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Each change triggers a request. Typing "abc" sends three searches, and clearing the
        // field back to empty reloads the joined list.
        if (charSequence.length() > 0)
            getSearchCommunities();
        else {
            loadUserCommunities();

        }

    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private void loadUserCommunities() {

        // The reply's body is not read here. Success just switches the adapter back to NORMAL and
        // rebuilds its lists with setMyAndRecommendedList.
        Call<BaseArrayModel<Container>> call = RetrofitApi.getInstance().getApiInterface().getContainerJoined();
        call.enqueue(new Callback<BaseArrayModel<Container>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<Container>> call, Response<BaseArrayModel<Container>> response) {
                // An error status is only logged, and the list stays as it was.
                if (!response.isSuccessful()) {
                    Log.e("", response.message());
                    return;
                }
                if (adapter != null) {
                    adapter.setListState(CommunitiesExpandableListAdapter.ListState.NORMAL);
                    adapter.setMyAndRecommendedList();
                    adapter.notifyDataSetChanged();

                    // The groups are expanded again after each refresh so they stay open as they
                    // were in initResources.
                    for (int i = 0; i < adapter.getGroupCount(); i++)
                        communitiesElv.expandGroup(i);
                }

            }

            @Override
            public void onFailure(Call<BaseArrayModel<Container>> call, Throwable t) {
                // The fragment may be detached by the time the call fails. Without an activity, no
                // error is shown.
                if (getActivity() == null)
                    return;
                ErrorHandler.onError(getActivity(), true, null);
            }
        });
    }

    private void getSearchCommunities() {
        // The query is read when the request is sent, so a retry uses whatever text is in the
        // field at that moment.
        String searchText = searchEt != null ? searchEt.getText().toString() : null;
        Call<BaseArrayModel<Container>> call = RetrofitApi.getInstance().getApiInterface().getSearchContainers(searchText);
        call.enqueue(new Callback<BaseArrayModel<Container>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<Container>> call,
                                   Response<BaseArrayModel<Container>> response) {
                if (!response.isSuccessful()) {
                    Log.e("", response.message());
                    // An error status opens the retry dialog: onRetry repeats the search, and
                    // onCancel leaves the list as it is.
                    ErrorHandler.onAPIConnectionError(getActivity(), true, new ErrorHandler.OnRetryDialogListener() {
                        @Override
                        public void onRetry() {
                            getSearchCommunities();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
                    return;
                }
                if (adapter != null) {
                    // Results are shown by switching the adapter to SEARCH state. The reply body
                    // itself is not passed to the adapter here.
                    adapter.setListState(CommunitiesExpandableListAdapter.ListState.SEARCH);
                    adapter.notifyDataSetChanged();
                    for (int i = 0; i < adapter.getGroupCount(); i++)
                        communitiesElv.expandGroup(i);
                }

            }

            @Override
            public void onFailure(Call<BaseArrayModel<Container>> call, Throwable t) {
                // Network failures get the same retry dialog as error statuses.
                ErrorHandler.onAPIConnectionError(getActivity(), true, new ErrorHandler.OnRetryDialogListener() {
                    @Override
                    public void onRetry() {
                        getSearchCommunities();
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        });
    }

    /**
     * Callback for the close button, set through setCommunityFilterClearListener. It may be left
     * unset.
     */
    public interface DismissListener {
        void onCommunityListDismissed();
    }
}
