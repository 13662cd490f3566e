/*
 * Loads the user's chat list page by page from the chat-list API into the shared App.data chat
 * items and shows it in a RecyclerView. While the search box has text, the adapter shows a
 * separate list of search results instead. Pull-to-refresh, resume, page selection,
 * "UPDATE_CHAT_LIST" local broadcasts and connection-change events all call getData. Typing, the
 * keyboard search action and ChatSearchEvent call getSearchData. Both loaders share the isLoading
 * flag, so neither starts a request while the other's is running. A search requested during a load
 * is recorded in searchPending and started by runPendingSearch after the running request completes
 * or fails.
 */
package com.zenredor.menu.chat.list;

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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.base.BasePagerFragment;
import com.zenredor.eventbus.ChatSearchEvent;
import com.zenredor.eventbus.ConnectionToUserChangedEvent;
import com.zenredor.menu.MenuFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.zenredor.util.retrofit.models.ChatItem;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Chat list fragment - shows recent conversations(1:1)
 * Also it is showing empty state if user is missing conversations
 */
public class ChatListFragment extends BasePagerFragment implements SwipeRefreshLayout.OnRefreshListener {

    private String TAG = "ChatListFragment";
    /**
     * getInstance creates this lazily and reuses it. onDestroy clears it only when the destroyed
     * fragment is this one, so the next getInstance call builds a fresh fragment.
     */
    private static ChatListFragment instance;

    // bind view
    private ProgressBar fragmentChatListPb;
    private RecyclerView fragmentChatListRv;
    private RecyclerView fragmentNearByRv;
    private TextView toolbarTitle;
    private ImageButton clearSearchButton;

    // layout manager - needed for scroll implementation
    private LinearLayoutManager layoutManager;
    // adapter
    private ChatListAdapter chatListAdapter;
    // Data
    private int searchPage = 1;
    /**
     * A 1-based page number for getChatList. Page 1 replaces the cached chat items, and higher
     * pages append to them. setFragment and onRefresh reset it to 1.
     */
    private Integer page = 1;
    /**
     * The trimmed query sent by getSearchData. Only the debounce task, the keyboard search action
     * and ChatSearchEvent set it, not each keystroke.
     */
    private String searchText = "";

    // empty layout
    private LinearLayout mEmptyChatsLl;
    private TextView mEmptyChatsTv;
    private EditText mSearchEt;

    private SwipeRefreshLayout srl;

    /**
     * True from the start of a getData or getSearchData request until its onCompleted or onError.
     * It also stops the scroll listener from asking for another page.
     */
    private boolean isLoading = false;

    /**
     * Set by whichever loader last received a page. It is true when that page came back empty, and
     * it then stops scroll paging.
     */
    private boolean listEmpty = false;

    /**
     * Set when getSearchData is called during a load, so the search runs once that load finishes.
     */
    private boolean searchPending = false;

    /**
     * Holds the accumulated search result pages. It is cleared when search page 1 arrives and is
     * handed to the adapter in place of App.data's list.
     */
    private final ArrayList<ChatItem> searchItems = new ArrayList<>();

    public static ChatListFragment getInstance() {
        if (instance == null) {
            instance = new ChatListFragment();
        }
        return instance;
    }

    @Override
    protected void bindView(View v) {
        fragmentChatListPb = v.findViewById(R.id.fragment_chat_list_pb);
        fragmentChatListRv = v.findViewById(R.id.fragment_chat_list_rv);
        fragmentNearByRv = v.findViewById(R.id.fragment_near_by_rv);
        toolbarTitle = v.findViewById(R.id.toolbar_title);
        clearSearchButton = v.findViewById(R.id.search_clear_button);
        clearSearchButton.setOnClickListener((view) -> clearSearch(view));

    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_chat_list;
    }


    @Override
    public void initResources(View v) {

        layoutManager = new LinearLayoutManager(getActivity());
        fragmentChatListRv.setLayoutManager(layoutManager);

        // The adapter starts on App.data's chat list. getData hands it that list again, and
        // getSearchData swaps in searchItems.
        chatListAdapter = new ChatListAdapter(App.data.getChatItems(), new ChatListAdapter.OnChatItemListListener() {
            @Override
            public void onChatItemPressed(int position) {
                // The pressed item's new-message count is subtracted from the user's unread total
                // before the item is zeroed, which is why this runs first. For example, a total of
                // 5 and an item with 2 leaves 3. When the total reaches 0, the menu's unread
                // indicator is hidden.
                App.getInstance().getSignedInUser().setUnreadMessagesCount(App.getInstance().getSignedInUser().getUnreadMessagesCount() - chatListAdapter.getItem(position).getNewMessagesCount());
                if (App.getInstance().getSignedInUser().getUnreadMessagesCount() == 0) {
                    MenuFragment.toggleUnreadIndicator(false);
                }
                // set chat indicator for this item to 0 and notify data set changed
                chatListAdapter.getItem(position).setLastMessageIsRead(0);
                chatListAdapter.getItem(position).setNewMessagesCount(0);
                getMainFragmentActivity().showChatDialog(chatListAdapter.getItem(position), false);
                chatListAdapter.notifyDataSetChanged();
            }
        });
        fragmentChatListRv.setAdapter(chatListAdapter);
        fragmentChatListRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger paging.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();
                    // Paging triggers once the last visible row reaches the end. For example, with
                    // 8 rows visible starting at position 12 out of 20 items, 8 + 12 >= 20, so the
                    // next page is requested.
                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (!listEmpty && !isLoading) {
                            fragmentChatListPb.setVisibility(View.VISIBLE);
                            // Both counters advance together. Whether the search box is empty
                            // decides which loader runs and therefore which counter is used.
                            page++;
                            searchPage++;
                            if (mSearchEt.getText().length() == 0) {
                                getData();
                            } else {
                                getSearchData();
                            }
                        }
                    }
                }
            }
        });

        srl = v.findViewById(R.id.srl);
        srl.setOnRefreshListener(this);
        srl.setColorSchemeResources(R.color.colorPrimary,R.color.colorAccent,R.color.colorPrimaryLight, R.color.theme_yellow);

        mEmptyChatsLl = v.findViewById(R.id.chats_empty_view);
        mEmptyChatsTv = v.findViewById(R.id.chats_empty_view_tv);
        mSearchEt = v.findViewById(R.id.chat_list_search_et);
        mSearchEt.setHint(App.data.getTranslation().chatListSearchHint);

        mEmptyChatsTv.setText(App.data.getTranslation().emptyChatListDescription);
        toolbarTitle.setText(App.data.getTranslation().conversationTitle);

        FontContainer.setFont(App.latoRegular, mEmptyChatsTv);
        FontContainer.setFont(App.latoBold, toolbarTitle);

        mSearchEt.addTextChangedListener(new TextWatcher() {
            // Each non-empty change cancels the old Timer and its queued task and schedules a new
            // one. Only the last change within 400 ms searches: typing "ab" with 100 ms between
            // keys drops the task for "a" and searches 400 ms after "b".
            private Timer timer = new Timer();
            private final long DELAY = 400; // milliseconds

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit resets the search to its first page.
                searchPage = 1;
                clearSearchButton.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Empty or whitespace-only text drops any queued search and reloads the chat list
                // through getData.
                if (s.toString().trim().length() == 0) {
                    searchPending = false;
                    getData();
                } else {
                    timer.cancel();
                    timer = new Timer();
                    timer.schedule(
                            new TimerTask() {
                                @Override
                                public void run() {
                                    // TimerTask runs on the Timer's own thread, so post moves the
                                    // state change and the request onto the EditText's UI thread.
                                    // s is the live Editable, so the text read is whatever the box
                                    // holds when the delay ends.
                                    mSearchEt.post(() -> {
                                        searchText = s.toString().trim();
                                        searchPage = 1;
                                        getSearchData();
                                    });
                                }
                            },
                            DELAY
                    );
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
        mSearchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG, "actionId: " + actionId);
                // The keyboard search action searches at once without waiting for the debounce.
                // Returning true consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchText = mSearchEt.getText().toString().trim();
                    searchPage = 1;
                    getSearchData();
                    return true;
                }
                return false;
            }
        });
    }

    private void clearSearch(View view) {
        mSearchEt.getText().clear();
    }

    @Override
    public void setFragment() {
        page = 1;
        searchPage = 1;
        getData();
    }

    @Override
    public void onPause() {
        // The receiver is registered in onResume and removed here, so broadcasts trigger reloads
        // only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateChatsReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mUpdateChatsReceiver, new IntentFilter("UPDATE_CHAT_LIST"));
        getData();

    }

    // get chat list
    public void getData() {
        // A getData call made during a running request is dropped and only stops the refresh
        // spinner. Unlike a search, it is not queued.
        if (isLoading) {
            srl.setRefreshing(false);
            return;
        }
        isLoading = true;
        if (srl != null) {
            srl.setRefreshing(true);
        }

        // The request runs on a new thread, and its callbacks arrive on the main thread.
        RetrofitApi.getInstance().getApiInterface().getChatList(page).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseArrayModel<ChatItem>>() {
            @Override
            public void onCompleted() {
                if (getActivity() != null && srl != null && fragmentChatListPb != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            srl.setRefreshing(false);
                            fragmentChatListPb.setVisibility(View.GONE);
                        }
                    });
                }
                // isLoading must be cleared before runPendingSearch, or getSearchData would only
                // set searchPending again and return.
                isLoading = false;
                runPendingSearch();
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "getChatList failed", e);
                isLoading = false;
                runPendingSearch();
                if (getActivity() != null && srl != null && fragmentChatListPb != null) {
                    getActivity().runOnUiThread(() -> {
                        if (getActivity() != null) {
                            srl.setRefreshing(false);
                            fragmentChatListPb.setVisibility(View.GONE);
                        }
                    });
                }
                // After a failure, the empty view reflects whatever chat items are already cached.
                if (getActivity() != null && mEmptyChatsLl != null) {
                    if (App.data.getChatItems().size() != 0) {
                        mEmptyChatsLl.setVisibility(View.GONE);
                    } else {
                        mEmptyChatsLl.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onNext(BaseArrayModel<ChatItem> chatItemBaseArrayModel) {
                if (getActivity() == null) {
                    return;
                }
                mEmptyChatsLl.setVisibility(View.VISIBLE);
                // Page 1 replaces the cached list, and later pages add to it.
                if (page == 1) {
                    App.data.getChatItems().clear();
                }
                listEmpty = chatItemBaseArrayModel.data.isEmpty();

                // The unread total starts from 0 on page 1 and from the stored total on later
                // pages. For example, page 1 items with 2 and 3 give 5, and a page 2 item with 1
                // makes 6. A non-zero total shows the menu indicator.
                int unreadMessagesCount = page == 1 ? 0 : App.getInstance().getSignedInUser().getUnreadMessagesCount();
                for ( ChatItem chatItem : chatItemBaseArrayModel.data ) {
                    unreadMessagesCount += chatItem.getNewMessagesCount();
                }
                App.getInstance().getSignedInUser().setUnreadMessagesCount(unreadMessagesCount);
                if (unreadMessagesCount == 0) {
                    MenuFragment.toggleUnreadIndicator(false);
                } else {
                    MenuFragment.toggleUnreadIndicator(true);
                }


                App.data.getChatItems().addAll(chatItemBaseArrayModel.data);
                if (getActivity() != null && mEmptyChatsLl != null) {
                    if (App.data.getChatItems().size() != 0) {
                        mEmptyChatsLl.setVisibility(View.GONE);
                    } else {
                        mEmptyChatsLl.setVisibility(View.VISIBLE);
                    }
                    // Pointing the adapter back at App.data's list replaces any search results on
                    // screen.
                    chatListAdapter.setChatItems(App.data.getChatItems());
                    chatListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    private BroadcastReceiver mUpdateChatsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive (Context context, Intent intent){
            getData();
        }
    };

    @Override
    public void onRefresh() {
        page = 1;
        searchPage = 1;
        getData();
    }

    @Override
    public void onPageSelected() {
        // The indicator is hidden right away. The reload's onNext shows it again if the recomputed
        // unread total is non-zero.
        MenuFragment.toggleUnreadIndicator(false);
        getData();
    }

    @Override
    public void onDestroy() {
        if (mUpdateChatsReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mUpdateChatsReceiver);
        }
        // The static reference is cleared only if it points at this fragment, so destroying
        // another instance leaves the shared one intact.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // on search event
    @Subscribe
    public void onChatSearch (ChatSearchEvent e) {
        // An event-driven search skips the debounce and starts from the first page.
        searchPage = 1;
        searchText = e.getText();
        getSearchData();

    }

    // search chats
    public void getSearchData() {
        // Instead of being dropped, a search asked for during a load is queued and run by
        // runPendingSearch.
        if (isLoading) {
            searchPending = true;
            return;
        }
        isLoading = true;
        RetrofitApi.getInstance().getApiInterface().getChatSearchList(searchText, searchPage).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Observer<BaseArrayModel<ChatItem>>() {
            @Override
            public void onCompleted() {
                if (srl != null) {
                    srl.setRefreshing(false);
                }
                if (fragmentChatListPb != null) {
                    fragmentChatListPb.setVisibility(View.GONE);
                }
                isLoading = false;
                runPendingSearch();
            }

            @Override
            public void onError(Throwable e) {
                Log.e(TAG, "getChatSearchList failed", e);
                if (srl != null) {
                    srl.setRefreshing(false);
                }
                if (fragmentChatListPb != null) {
                    fragmentChatListPb.setVisibility(View.GONE);
                }

                isLoading = false;
                runPendingSearch();
            }

            @Override
            public void onNext(BaseArrayModel<ChatItem> chatItemBaseArrayModel) {
                // Search page 1 replaces the accumulated results, and later pages append. Each
                // page then hands searchItems to the adapter.
                if (searchPage == 1) {
                    searchItems.clear();
                }
                listEmpty = chatItemBaseArrayModel.data.isEmpty();
                searchItems.addAll(chatItemBaseArrayModel.data);
                chatListAdapter.setChatItems(searchItems);
                chatListAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * This is called from every completion and error path of both loaders. The flag is reset
     * before the call, so a queued search runs only once.
     */
    private void runPendingSearch() {
        if (searchPending) {
            searchPending = false;
            getSearchData();
        }
    }

    /**
     * These are scratch values the scroll listener overwrites on each downward scroll.
     */
    private int visibleItemCount, totalItemCount, pastVisiblesItems;


    @Subscribe
    public void onUserConnectionsChanged(ConnectionToUserChangedEvent e) {
        // A change in the user's connections reloads the chat list.
        getData();
    }

}
