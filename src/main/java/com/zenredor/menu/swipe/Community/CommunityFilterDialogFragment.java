/*
 * Shows the community picker: a toggle between a joined list and a discover list, plus a search
 * field whose results appear in a third list. The joined and discover adapters display lists held
 * in the shared App data. loadUserCommunities and loadRecommendedCommunities refill those lists in
 * place from the server and notify both adapters. The local broadcast "LOCALBROADCAST_COMMUNITY"
 * triggers the same joined-list reload. A search runs on the keyboard's search action or once the
 * text reaches three characters, and lastSearchQuery ensures only the latest query's response
 * updates the results. Whenever no joined communities exist, the joined toggle is hidden and the
 * discover list is shown.
 */
package com.zenredor.menu.swipe.Community;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.adapters.CommunityDiscoverAdapter;
import com.zenredor.util.adapters.CommunityJoinedAdapter;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.Container;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CommunityFilterDialogFragment extends BaseFragmentNew
{
    public static final String TAG = "CommunityFilterDialogFragment";

    /**
     * Registered at the end of initResources and unregistered in onDestroyView. On receipt it
     * refreshes both adapters and reloads the joined list from the server.
     */
    BroadcastReceiver LOCALBROADCAST_COMMUNITY;

    CommunityDiscoverAdapter discoverAdapter;
    CommunityJoinedAdapter joinedAdapter;
    /**
     * Uses the discover adapter type but reads searchResults, the list the search callbacks fill.
     */
    CommunityDiscoverAdapter searchAdapter;
    private View closeBtn;
    private Button joinedBtn, discoverBtn;
    private ViewSwitcher communityVs;
    private ProgressBar searchPb;
    private ListView joinedLv, discoverLv, searchLv;
    private FrameLayout notFoundFl;
    private TextView notFoundTv;
    private EditText searchEt;
    private View searchClearButton;
    /**
     * Query of the most recent search request. A response is applied only if its query still
     * equals this value. Clearing the field sets it to null, so any pending response is dropped.
     */
    private String lastSearchQuery;
    /**
     * Cleared and refilled in place rather than replaced, because searchAdapter holds this exact
     * list object.
     */
    ArrayList<Container> searchResults = new ArrayList<>();

    private CommunityFilterClearListener mCommunityFilterClearListener;

    @Override
    public void initResources(View v)
    {
        closeBtn = v.findViewById(R.id.community_overlay_close_ibtn);
        joinedBtn = v.findViewById(R.id.community_overlay_joined_btn);
        discoverBtn = v.findViewById(R.id.community_overlay_discover_btn);
        searchEt = v.findViewById(R.id.community_overlay_search_et);
        notFoundTv = v.findViewById(R.id.dialog_fragment_community_filter_no_search_tv);
        notFoundFl = v.findViewById(R.id.dialog_fragment_community_filter_no_search_fl);
        communityVs = v.findViewById(R.id.community_overlay_vs);
        joinedLv = v.findViewById(R.id.community_overlay_joined_lv);
        discoverLv = v.findViewById(R.id.community_overlay_discover_lv);
        searchLv = v.findViewById(R.id.community_overlay_search_lv);
        searchPb = v.findViewById(R.id.community_overlay_search_pb);

        notFoundTv.setText(App.getInstance().data.getTranslation().communitiesSearchNoneFound);

        // Set global colours
        joinedBtn.setTextColor(UIUtils.getTextGlobalColorList());
        discoverBtn.setTextColor(UIUtils.getTextGlobalColorList());
        UIUtils.setBackgroundDrawableGlobalTint(joinedBtn);
        UIUtils.setBackgroundDrawableGlobalTint(discoverBtn);
        UIUtils.setListGlobalTint(joinedLv);
        UIUtils.setListGlobalTint(discoverLv);

        closeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getFragmentManager().popBackStack();
            }
        });

        joinedBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each toggle disables itself and enables the other, so the disabled button marks
                // the list in view. The joined button shows switcher child 0 and the discover
                // button shows child 1.
                joinedBtn.setEnabled(false);
                discoverBtn.setEnabled(true);
                communityVs.setDisplayedChild(0);
            }
        });

        discoverBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                joinedBtn.setEnabled(true);
                discoverBtn.setEnabled(false);
                communityVs.setDisplayedChild(1);
            }
        });

        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the search action runs a search and consumes the event. Any other action
                // returns false, so default handling still applies.
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    hideKeyboard();
                    searchCommunities(v.getText().toString().trim());
                    return true;
                }
                return false;
            }
        });

        searchEt.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The clear button appears as soon as there is any text, including text made only
                // of spaces.
                searchClearButton.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Any edit hides the no-results message from the previous search.
                notFoundFl.setVisibility(View.GONE);
                if(s.toString().trim().length() > 0)
                {
                    searchLv.setVisibility(View.VISIBLE);
                    // The three-character check uses the untrimmed length, while the query sent is
                    // trimmed. For example, "ab " has length 3 and searches for "ab". Every
                    // keystroke at or above that length sends a new request.
                    if(s.toString().length() >= 3)
                    {
                        searchCommunities(s.toString().trim());
                    }
                } else
                {
                    // An empty or all-space field hides and empties the result list. Setting
                    // lastSearchQuery to null makes any still-pending response be ignored.
                    searchLv.setVisibility(View.GONE);
                    searchResults.clear();
                    searchAdapter.notifyDataSetChanged();
                    lastSearchQuery = null;
                    searchPb.setVisibility(View.GONE);
                }
            }
        });

        joinedBtn.setText(App.getInstance().data.getTranslation().communitiesPopupJoined);
        discoverBtn.setText(App.getInstance().data.getTranslation().communitiesPopupDiscover);
        searchEt.setHint(App.getInstance().data.getTranslation().communitiesPopupSearchBarPlaceholder);

        FontContainer.setFont(App.latoRegular, joinedBtn, discoverBtn, searchEt);

        // These adapters receive the shared lists from App data directly, so refilling those lists
        // and calling notifyDataSetChanged is enough to update the screen.
        joinedAdapter = new CommunityJoinedAdapter(CommunityFilterDialogFragment.this, App.getInstance().data.getUserJoinedContainers());
        discoverAdapter = new CommunityDiscoverAdapter(CommunityFilterDialogFragment.this, App.getInstance().data.getUserDiscoverContainers(), new CommunityDiscoverAdapter.OnCommunityDiscoverListener()
        {
            @Override
            public void onJoinPressed(int position, Container container)
            {
                // After a join press in the discover list, both lists are redrawn so that changes
                // to the shared lists show up in each.
                joinedAdapter.notifyDataSetChanged();
                discoverAdapter.notifyDataSetChanged();
            }
        });

        searchAdapter = new CommunityDiscoverAdapter(CommunityFilterDialogFragment.this, searchResults, new CommunityDiscoverAdapter.OnCommunityDiscoverListener()
        {
            @Override
            public void onJoinPressed(int position, Container container)
            {
                // A join pressed from the search results redraws the joined and discover lists,
                // not the search list itself.
                joinedAdapter.notifyDataSetChanged();
                discoverAdapter.notifyDataSetChanged();
            }
        });

        joinedLv.setAdapter(joinedAdapter);
        discoverLv.setAdapter(discoverAdapter);
        searchLv.setAdapter(searchAdapter);

        // With no joined communities, the discover button is clicked in code so its handler
        // switches both the toggle state and the switcher to the discover list.
        if(joinedAdapter.getCount() > 0)
        {
            joinedBtn.setVisibility(View.VISIBLE);
        } else
        {
            joinedBtn.setVisibility(View.GONE);            // Hide the "joined" toggle button if there are no communities
            discoverBtn.callOnClick();                     // Click the "discover" button to show its list
        }

        // BroadcastReceiver to refresh the lists when the community broadcast arrives
        LOCALBROADCAST_COMMUNITY = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                discoverAdapter.notifyDataSetChanged();
                joinedAdapter.notifyDataSetChanged();
                loadUserCommunities();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(LOCALBROADCAST_COMMUNITY, new IntentFilter("LOCALBROADCAST_COMMUNITY"));
    }

    @Override
    protected void bindView(View view)
    {
        searchClearButton = view.findViewById(R.id.search_clear_button);
        // Clearing the text fires the text watcher, whose empty-text branch resets the results,
        // the spinner and lastSearchQuery.
        searchClearButton.setOnClickListener(v -> clearSearch(v));
    }

    @Override
    public void onDestroyView()
    {
        // The receiver is removed together with the view, so later broadcasts do not reach
        // adapters and views that are gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(LOCALBROADCAST_COMMUNITY);
        super.onDestroyView();
    }

    @Override
    public void setFragment()
    {
        // Both loads are asynchronous, so sortCommunities and refreshToolbar work on the lists as
        // they are now, before any response arrives.
        loadUserCommunities();
        loadRecommendedCommunities();
        sortCommunities();
        joinedAdapter.notifyDataSetChanged();
        refreshToolbar();
    }

    private void loadUserCommunities()
    {
        notFoundFl.setVisibility(View.GONE);
        joinedAdapter.enableChanging(false);

        // Load the communities of the user
        RetrofitApi.getInstance().getApiInterface().getContainers().enqueue(new Callback<BaseArrayModel<Container>>()
        {
            @Override
            public void onResponse(Call<BaseArrayModel<Container>> call, Response<BaseArrayModel<Container>> response)
            {
                if(!response.isSuccessful())
                {
                    Log.e(TAG, "Error: " + response.message());
                    return;
                }

                // The shared joined list is cleared and refilled in place, so adapters holding
                // that list see the new content.
                App.getInstance().data.getUserJoinedContainers().clear();
                App.getInstance().data.getUserJoinedContainers().addAll(response.body().data);

                // Applies the same joined-toggle rule as refreshToolbar, but to the fresh server
                // list.
                if(response.body().data.size() > 0)
                {
                    joinedBtn.setVisibility(View.VISIBLE);
                } else
                {
                    joinedBtn.setVisibility(View.GONE);
                    communityVs.setDisplayedChild(1);
                }

                discoverAdapter.notifyDataSetChanged();
                joinedAdapter.notifyDataSetChanged();
            }

            // A failed request is ignored, leaving the current lists as they were.
            @Override
            public void onFailure(Call<BaseArrayModel<Container>> call, Throwable t)
            {

            }
        });
    }

    /**
     * Applies the joined-toggle rule to the current shared list: the toggle is shown if the list
     * has any entry, otherwise it is hidden and the switcher moves to the discover list.
     */
    private void refreshToolbar()
    {
        if(App.getInstance().data.getUserJoinedContainers().size() > 0)
        {
            joinedBtn.setVisibility(View.VISIBLE);
        } else
        {
            joinedBtn.setVisibility(View.GONE);
            communityVs.setDisplayedChild(1);
        }
    }

    private void loadRecommendedCommunities()
    {
        notFoundFl.setVisibility(View.GONE);

        // Load the recommended communities
        RetrofitApi.getInstance().getApiInterface().getContainerRecommended().enqueue(new Callback<BaseArrayModel<Container>>()
        {
            @Override
            public void onResponse(Call<BaseArrayModel<Container>> call, Response<BaseArrayModel<Container>> response)
            {
                // An unsuccessful response leaves the discover list unchanged.
                if(!response.isSuccessful())
                {
                    return;
                }

                App.getInstance().data.getUserDiscoverContainers().clear();
                App.getInstance().data.getUserDiscoverContainers().addAll(response.body().data);
                discoverAdapter.notifyDataSetChanged();
                joinedAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<BaseArrayModel<Container>> call, Throwable t)
            {

            }
        });
    }

    private void searchCommunities(String query)
    {
        // Recorded before the request so the callbacks can tell whether a newer search has
        // replaced this one. For example, "abc" and then "abcd" are both sent; if the "abc"
        // response arrives last, it no longer matches and is dropped.
        lastSearchQuery = query;
        notFoundFl.setVisibility(View.GONE);
        searchPb.setVisibility(View.VISIBLE);
        // The clear button is hidden while loading. A successful response or showSearchIdle shows
        // it again.
        searchClearButton.setVisibility(View.INVISIBLE);

        RetrofitApi.getInstance().getApiInterface().getSearchContainers(query).enqueue(new Callback<BaseArrayModel<Container>>()
        {
            @Override
            public void onResponse(Call<BaseArrayModel<Container>> call, Response<BaseArrayModel<Container>> response)
            {
                // Responses to an older search are ignored.
                if(!query.equals(lastSearchQuery))
                {
                    return;
                }

                if(!response.isSuccessful())
                {
                    Log.e(TAG, "Response:" + response.message());
                    showSearchIdle();
                    return;
                }

                // Views are only changed while the view exists, but searchResults and its adapter
                // are updated either way.
                if(getView() != null)                               // Only update the views while the dialog is still shown
                {
                    searchLv.setVisibility(View.VISIBLE);
                    searchPb.setVisibility(View.GONE);
                    searchClearButton.setVisibility(View.VISIBLE);

                }

                searchResults.clear();
                searchResults.addAll(response.body().data);
                searchAdapter.notifyDataSetChanged();

                // Display "No Community found" message
                if(response.body().data.size() == 0 && notFoundFl != null)
                {
                    notFoundFl.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<BaseArrayModel<Container>> call, Throwable t)
            {
                Log.e(TAG, "Search failed", t);
                if(query.equals(lastSearchQuery))
                {
                    showSearchIdle();
                }
            }
        });

        // Each search sets a listener on the joined adapter again; that listener only writes a
        // debug log entry.
        joinedAdapter.setCommunityFilterChanged(new CommunityJoinedAdapter.CommunityFilterChangedListener()
        {
            @Override
            public void onCommunityFilterChanged()
            {
                Log.d(TAG, "CommunityFilterChanged");
            }
        });
    }

    /**
     * Ends the loading state after a failed search by hiding the spinner and showing the clear
     * button. It does nothing once the view is gone.
     */
    private void showSearchIdle()
    {
        if(getView() != null)
        {
            searchPb.setVisibility(View.GONE);
            searchClearButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the first joined container whose id equals the current swiping id and moves that
     * container to index 0 of the user communities list. The loop stops at the first match.
     */
    private void sortCommunities()
    {
        for(Container container : App.getInstance().data.getUserJoinedContainers())
        {
            if(container.getId() == SwipeFragment.getCurrentSwipingId())
            {
                App.getInstance().data.getUserCommunities().remove(container);
                App.getInstance().data.getUserCommunities().add(0, container);
                break;
            }
        }
    }

    /**
     * Only ever shows the joined toggle; an empty adapter leaves the toggle's visibility
     * unchanged.
     */
    public void toggleJoinedList()
    {
        if(joinedAdapter.getCount() > 0)
        {
            joinedBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same handling as the empty case during setup: the toggle is hidden and the discover button
     * is clicked so its list is shown.
     */
    public void hideEmptyJoinedList()
    {
        joinedBtn.setVisibility(View.GONE);            // Hide the "joined" toggle button if there are no communities
        discoverBtn.callOnClick();                     // Click the "discover" button to show its list
    }

    public void setCommunityFilterClearListener(CommunityFilterClearListener listener)
    {
        mCommunityFilterClearListener = listener;
    }

    @Override
    public int getLayoutResource()
    {
        return R.layout.dialog_fragment_community_filter;
    }

    public void setCommunityFilterChanged(CommunityJoinedAdapter.CommunityFilterChangedListener communityFilterChangedListener)
    {

    }

    private void clearSearch(View v)
    {
        searchEt.getText().clear();
    }

    /**
     * Hides the keyboard and closes the dialog
     */
    public void dismiss()
    {
        // The keyboard is hidden only while the fragment is still attached to an activity; the
        // back stack is popped in either case.
        if(getActivity() != null) hideKeyboard();
        getFragmentManager().popBackStack();
    }

    /**
     * Type of the listener stored by setCommunityFilterClearListener.
     */
    public interface CommunityFilterClearListener
    {
        void onCommunityFilterCleared();
    }
}
