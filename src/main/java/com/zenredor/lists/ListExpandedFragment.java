/*
 * Shows one server-defined list (attendees, exhibitors or products) in a paged RecyclerView with
 * sticky headers, taking the endpoint, layout and title from the fragment arguments. Startup
 * splits the list URL into a type ID, group-sort IDs and cached query parameters, then fetches
 * premium featured items first. It then either pages the plain URL through Retrofit or runs a
 * search/filter/sort request through ListFilterEndpoint, whose results come back as EventBus
 * events. Filter and sort selections live in the shared App.data, so filter, sort and search
 * changes reset paging and rerun loadDataOrSearchData. Scrolling to the bottom loads the next page
 * once the previous page has finished.
 */
package com.zenredor.lists;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.action.ActionDoListFilterEvent;
import com.zenredor.eventbus.action.ActionDoListSortEvent;
import com.zenredor.eventbus.action.ActionEventProgramSearchEvent;
import com.zenredor.eventbus.action.ActionHideKeyboard;
import com.zenredor.eventbus.action.ActionListSearchEvent;
import com.zenredor.eventbus.filters.AvailableFacetsLoadedEvent;
import com.zenredor.eventbus.filters.AvailableFiltersLoadedEvent;
import com.zenredor.eventbus.filters.FilteredSearchCompleteEvent;
import com.zenredor.exhibitors.ExhibitorFragment;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.fragments.EventFilterFragment;
import com.zenredor.fragments.ListFilterFragment;
import com.zenredor.fragments.SortFragment;
import com.zenredor.networking.ListFilterEndpoint;
import com.zenredor.profile.ThingPopupFragment;
import com.zenredor.ui.AlphabeticThingComparator;
import com.zenredor.ui.SearchAndFilterView;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.model.GenericModel;
import com.zenredor.util.retrofit.NoInternetException;
import com.zenredor.util.retrofit.RetrofitApi;
import com.zenredor.util.retrofit.models.BaseArrayModel;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ListExpandedFragment extends BaseFragmentNew implements SearchAndFilterView.SearchAndFilterListener {
    public static final String TAG = ListExpandedFragment.class.getName();
    public static final String URL_PART_GROUP_SORTING = "group_id_order";
    public static final String URL_PART_TYPE_ID = "type_id";
    public static final String URL_PART_PAGE_NUMBER = "page";

    /**
     * Query keys left out of storedUrlParams because the filtered search call supplies them
     * separately: the group order as sortParams and the page as its own argument.
     */
    private static final List<String> URL_PARTS_IGNORED = new ArrayList<String>() {{
        add(URL_PART_GROUP_SORTING);
        add(URL_PART_PAGE_NUMBER);
    }};

    /**
     * Delays searchRunnable so typing in searchEt sends one request 1000 ms after the last
     * keystroke instead of one per keystroke.
     */
    Handler searchHandler;
    Runnable searchRunnable;
    private LinearLayout toolbarBackArrowLl;
    private Toolbar toolbar;
    private EditText searchEt;
    private ImageView activityMainLoadingEdgeIv, activityMainLoadingDotIv;
    private FrameLayout loadingAnimationFl;
    private RecyclerView listExpandedRv;
    private ProgressBar listExpandProgress, listSearchPb;
    private ImageButton searchClearButton;
    private SearchAndFilterView searchAndFilterView;
    private EditText globalSearch;
    private ImageButton clearSearchButton;
    private ViewGroup searchContainer;
    private TextView searchCancelButton;
    private View searchTopContainer;

    /**
     * Scratch values for the scroll listener's end-of-list check; they are only valid during a
     * single onScrolled call.
     */
    private int visibleItemCount;
    private int totalItemCount;
    private int pastVisiblesItems;
    public LinearLayoutManager mLayoutManager;
    public ListExpandedAdapter listExpandedAdapter;
    public String url = "";
    public String layout = "";
    /**
     * Page number for the plain and filtered requests; searchPage is the matching counter for
     * getOldSearchData, and scrolling advances both together.
     */
    public int page = 1;
    public int searchPage = 1;
    public String searchText = "";
    /**
     * Set when a response returns zero items, which stops the scroll listener from asking for
     * further pages.
     */
    private boolean listEmpty = false;
    /**
     * False until the first page arrives and again while a next-page request is in flight, so one
     * scroll cannot trigger overlapping page loads.
     */
    private boolean isPreviousPageCallComplete;
    private int loadedPremiumItemsCount;
    private Animation pulse;
    private String title;
    /**
     * Results from filtered search, built up across pages by onFilteredSearchComplete and cleared
     * whenever a filter, sort or search change starts again from page 1.
     */
    private final List<GenericModel> searchResultsList = new ArrayList<>();
    private AlphabeticThingComparator alphabeticThingComparator;
    private StickyRecyclerHeadersDecoration headersDecor;
    /**
     * Group order parsed from the URL's group_id_order parameter, for example "3,1,2" gives [3, 1,
     * 2]; it is handed to SortFragment.GROUP_FILTER.
     */
    private final List<Long> groupSortIds = new ArrayList<>();
    private boolean canBeGroupSorted;
    private String listTypeId;
    /**
     * Every query parameter of the list URL except those in URL_PARTS_IGNORED, sent again with
     * each filtered search so the server keeps the list's original scope.
     */
    private final Map<String, String> storedUrlParams = new HashMap<>();
    /**
     * Styles the top search bar with the global colour and connects it to the EventBus search
     * flow; it runs after bindView has set the fields it uses.
     */
    private void initSearchToolbar() {
        // Tint the clear search button
        clearSearchButton.setColorFilter(Properties.getInstance().getGlobalColor());

        // Tint the cancel button
        searchCancelButton.setTextColor(Properties.getInstance().getGlobalColor());

        // The hint starts with a single space whose span is replaced by the tinted search icon,
        // followed by the placeholder and the list title, or the attendee list title when none was
        // passed.
        SpannableStringBuilder searchHint = new SpannableStringBuilder();
        searchHint.append(" ");
        // mutate() gives this drawable its own state, so tinting it does not change other users of
        // the same search icon resource.
        Drawable d = App.getInstance().getDrawable(R.drawable.search_icon).mutate();
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        UIUtils.setDrawableTint(d, UIUtils.lighten(Properties.getInstance().getGlobalColor(), 0.3D));
        searchHint.setSpan(new ImageSpan(d), searchHint.length() - 1, searchHint.length(), 0);
        searchHint.append(App.data.getTranslation().searchPlaceholder).append(" ").append(TextUtils.isEmpty(title) ? App.data.getTranslation().attendeeListTitle : title);
        globalSearch.setHint(searchHint);
        globalSearch.setTextColor(Properties.getInstance().getGlobalColor());
        globalSearch.setHintTextColor(Properties.getInstance().getGlobalColor());

        UIUtils.setDrawableLayer1GlobalTint((LayerDrawable) searchTopContainer.getBackground());

        globalSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike searchEt, this field is not debounced: every change of three or more
                // characters posts a search event, which onSearchAction handles by restarting the
                // filtered search at page 1.
                if (s.length() >= 3) {
                    EventBus.getDefault().post(new ActionListSearchEvent(s.toString()));
                }
                clearSearchButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        globalSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is handled here; cancelSearch restores the centred layout and
                // hides the buttons again.
                if (hasFocus) {
                    globalSearch.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                    clearSearchButton.setVisibility(globalSearch.getText().length() > 0 ? View.VISIBLE : View.GONE);
                    searchCancelButton.setVisibility(View.VISIBLE);
                }
            }
        });
        searchCancelButton.setText(App.data.getTranslation().utilCancel);
    }

    @Override
    public void setFragment() {

    }

    @Override
    public void initResources(final View rootView) {
        // Arguments are read without a null check, so the creator of this fragment must always
        // supply "url"; "layout" is also compared without a null check later.
        url = getArguments().getString("url");
        layout = getArguments().getString("layout");
        title = getArguments().getString("name");
        page = 1;

        // Process URL and cache preliminary values
        processUrlAndStoreParams();

        // Set the sortable state
        searchAndFilterView.setCanBeGroupSorted(canBeGroupSorted);
        searchAndFilterView.refreshFilterUI();

        // Filter selections are held in the shared App.data, so they are cleared to stop
        // selections from a previously opened list applying here.
        App.data.clearSelectedListFilters();

        // GROUP_FILTER is a single shared sort key, so its IDs are overwritten with this list's
        // order before it becomes the selected sort.
        if (canBeGroupSorted) {
            SortFragment.GROUP_FILTER.setGroupSortIds(groupSortIds);
            App.data.setSelectedListSortKey(SortFragment.GROUP_FILTER);
        } else {
            App.data.setSelectedListSortKey(null);
        }

        pulse = AnimationUtils.loadAnimation(getActivity(), R.anim.pulse);
        activityMainLoadingEdgeIv.setVisibility(View.VISIBLE);
        activityMainLoadingEdgeIv.startAnimation(pulse);

        searchRunnable = new Runnable() {
            @Override
            public void run() {
                searchText = searchEt.getText().toString();
                searchData();
            }
        };
        searchHandler = new Handler();
        searchEt.setHint(App.data.getTranslation().exhibitorListSearchForName);
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchClearButton.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
                if (searchHandler != null) {
                    searchHandler.removeCallbacks(searchRunnable);
                }
                // One or two characters only cancel any pending search; three or more schedule a
                // search after 1000 ms; emptying the field reloads the plain list from page 1
                // straight away.
                if (s.toString().length() >= 3) {
                    searchHandler.postDelayed(searchRunnable, 1000);
                } else if (s.toString().length() == 0) {
                    page = 1;
                    getData();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The adapter starts with whatever App.data already holds for this URL, so a previously
        // loaded list is visible before the network responds.
        listExpandedAdapter = new ListExpandedAdapter(getActivity(), App.data.getThingsList(url), layout, new ListExpandedAdapter.OnListExpandedAdapterListener() {
            @Override
            public void onItemPressed(int position) {
                // Only the exhibitor, attendee and product layouts open a detail screen; a press
                // on any other layout does nothing.
                if (layout.equalsIgnoreCase("exhibitor_list")) {
                    ExhibitorFragment exhibitorFragment = new ExhibitorFragment();
                    Bundle bundle = new Bundle();
                    bundle.putLong("USER_ID", listExpandedAdapter.getItem(position).getmUserId());
                    bundle.putString("layout", layout);
                    bundle.putString("name", listExpandedAdapter.getItem(position).getmTopTextView());
                    bundle.putBoolean("BUNDLE_ARTIFICIAL_MATCH", true);
                    exhibitorFragment.setArguments(bundle);
                    getMainFragmentActivity().addFragment(exhibitorFragment, bundle, ExhibitorFragment.class.getName(), "Right", "Right");
                } else if (layout.equalsIgnoreCase("attendee_list") || layout.equalsIgnoreCase("product_list")) {
                    ThingPopupFragment thingPopupFragment = new ThingPopupFragment();
                    Bundle bundle = new Bundle();
                    // The bound check skips presses whose position is no longer in the adapter,
                    // for example after a refresh has shrunk the list.
                    if (listExpandedAdapter.getItemCount() > position) {
                        bundle.putLong("USER_ID", listExpandedAdapter.getItem(position).getmUserId());
                        bundle.putString("layout", layout);
                        bundle.putString("name", listExpandedAdapter.getItem(position).getmTopTextView());
                        bundle.putBoolean("BUNDLE_SHOW_SWIPE_BUTTONS", true);
                        bundle.putBoolean("BUNDLE_ARTIFICIAL_MATCH", true);
                        thingPopupFragment.setArguments(bundle);
                        getMainFragmentActivity().addFragment(thingPopupFragment, bundle, ThingPopupFragment.class.getName(), "Right", "Right");
                    }
                }
            }
        });

        // Set group sorting, if necessary
        if (canBeGroupSorted) {
            listExpandedAdapter.setSorted(App.data.getSelectedListSortKey() != null);
            // Only reached when canBeGroupSorted is true, in which case the selected sort key was
            // set to GROUP_FILTER above, so the getKey call has a non-null key.
            listExpandedAdapter.setGroupSorted("key_temp_group".equals(App.data.getSelectedListSortKey().getKey()));
        }

        listExpandedRv.setAdapter(listExpandedAdapter);
        mLayoutManager = new LinearLayoutManager(getActivity());
        listExpandedRv.setLayoutManager(mLayoutManager);

        headersDecor = new StickyRecyclerHeadersDecoration(listExpandedAdapter);
        listExpandedRv.addItemDecoration(headersDecor);
        // Posted so the sticky headers are recalculated after the RecyclerView has laid out with
        // the new adapter.
        listExpandedRv.post(new Runnable() {
            @Override
            public void run() {
                listExpandedRv.invalidateItemDecorations();
                headersDecor.invalidateHeaders();
            }
        });

        listExpandedRv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls are checked. For example, 8 visible rows starting at
                // position 12 with 20 items gives 8 + 12 >= 20, so the next page is requested.
                if (dy > 0) {
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findFirstVisibleItemPosition();

                    if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                        if (!listEmpty && isPreviousPageCallComplete) {
                            page++;
                            searchPage++;

                            loadDataOrSearchData();

                            // Cleared after the request is started; the Retrofit callback only
                            // runs later on the main thread, and it sets the flag again when the
                            // page has loaded.
                            isPreviousPageCallComplete = false;
                        }
                    }
                }
            }
        });
        getFeaturedThingsData();
        getFilters();
        searchAndFilterView.setSearchAndFilterListener(this);
        searchAndFilterView.setFilterType(SearchAndFilterView.FILTER_TYPE.LISTS);
        searchAndFilterView.refreshFilterUI();
        initSearchToolbar();
    }

    /**
     * Chooses the endpoint. The plain paged URL is used only with no search text, no filters and
     * either no sort or group sort. Any other combination goes through the filtered search, whose
     * result comes back as FilteredSearchCompleteEvent.
     */
    private void loadDataOrSearchData() {
        // Set sorted state.
        listExpandedAdapter.setSorted(App.data.getSelectedListSortKey() != null);
        boolean hasSearch = searchAndFilterView.hasSearchText();
        boolean hasFilters = App.data.getTotalSelectedListFiltersCount() > 0;
        if (!hasSearch && !hasFilters && (App.data.getSelectedListSortKey() == null
                || SortFragment.GROUP_FILTER.equals(App.data.getSelectedListSortKey()))) {
            getData();
        } else {
            doFilteredSearch(searchAndFilterView.getSearchText());
        }
    }

    /**
     * For example, "...?type_id=5&group_id_order=3,1,2&page=1" gives listTypeId "5", groupSortIds
     * [3, 1, 2] and storedUrlParams {type_id=5}. Parse failures are only logged, leaving whatever
     * values were already set.
     */
    private void processUrlAndStoreParams() {
        canBeGroupSorted = canBeGroupSorted();

        // Split out the list type ID and query parameters from the full URL for the list.
        try {
            Uri uri = Uri.parse(url);

            listTypeId = uri.getQueryParameter(URL_PART_TYPE_ID);

            Set<String> params = uri.getQueryParameterNames();

            if (canBeGroupSorted) {
                // A missing or non-numeric group_id_order throws here and is caught locally, so
                // the query parameters below are still stored. A missing value leaves groupSortIds
                // unchanged, and a bad ID keeps only the IDs before it.
                try {
                    // Split out the group sort IDs in the group sorting part of the URL.
                    final String sortIds = uri.getQueryParameter(URL_PART_GROUP_SORTING);
                    String[] sortIdArray = sortIds.split(",");
                    groupSortIds.clear();
                    for (String currentId : sortIdArray) {
                        groupSortIds.add(Long.parseLong(currentId));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Create a map of the query params and values
            storedUrlParams.clear();
            for (String currentParam : params) {
                // These query parameters are being re-added, so don't cache them.
                if (URL_PARTS_IGNORED.contains(currentParam)) {
                    continue;
                }
                String value = uri.getQueryParameter(currentParam);
                storedUrlParams.put(currentParam, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is a substring test on the whole URL, so the text appearing anywhere in it counts, not
     * only as a query key.
     */
    private boolean canBeGroupSorted() {
        return url.contains(URL_PART_GROUP_SORTING);
    }

    /**
     * Starts a two-step load: when AvailableFiltersLoadedEvent arrives, onFiltersLoaded requests
     * the facets, and onFacetsLoaded hides the progress shown here.
     */
    private void getFilters() {
        ListFilterEndpoint.getInstance().getAvailableFilters(listTypeId);
        searchAndFilterView.showProgress();
    }

    /**
     * Clearing the text fires the watcher with an empty string, which posts no search event
     * because the length is under three.
     */
    private void cancelSearch(View v) {
        globalSearch.setGravity(Gravity.CENTER);
        clearSearchButton.setVisibility(View.GONE);
        searchCancelButton.setVisibility(View.GONE);
        hideKeyboard();
        globalSearch.setText("");
        globalSearch.clearFocus();
    }

    @Subscribe
    public void onFiltersLoaded(AvailableFiltersLoadedEvent event) {
        ListFilterEndpoint.getInstance().getAvailableFacets(listTypeId);
    }

    @Subscribe
    public void onHideKeyboardEvent(ActionHideKeyboard event) {
        hideKeyboard();
    }

    /**
     * Any filter change drops the results already gathered and restarts from page 1 so pages from
     * the old filter are not mixed in.
     */
    @Subscribe
    public void onFiltersChanged(ActionDoListFilterEvent event) {
        searchAndFilterView.refreshFilterUI();
        page = 1;
        searchResultsList.clear();
        loadDataOrSearchData();
    }

    @Subscribe
    public void onSortChanged(ActionDoListSortEvent event) {
        searchAndFilterView.refreshFilterUI();
        page = 1;
        searchResultsList.clear();
        loadDataOrSearchData();
    }

    @Subscribe
    public void onSearchAction(ActionListSearchEvent event) {
        page = 1;
        searchPage = 1;
        searchResultsList.clear();

        doFilteredSearch(event.getSearchText());
    }

    @Subscribe
    public void onFacetsLoaded(AvailableFacetsLoadedEvent event) {
        searchAndFilterView.hideProgress();
    }

    @Subscribe
    public void onApiCallFailed(ApiCallFailedEvent event) {
        // Any failed API call hides the whole search and filter bar.
        searchAndFilterView.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        // The null check covers the case where onStop runs before bindView has set the view.
        if (activityMainLoadingEdgeIv != null) {
            activityMainLoadingEdgeIv.clearAnimation();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Filter and sort screens are opened on top of this one and change App.data, so the bar's
        // labels are refreshed when this fragment shows again.
        searchAndFilterView.refreshFilterUI();
    }

    /**
     * The page is sent as the `page` field. Group sort info is the raw group_id_order value from
     * the URL (for example "3,1,2") and is sent only when group sorting is both possible and
     * selected.
     */
    public void doFilteredSearch(String searchText) {
        String sortParams = null;

        // Generate sort parameters only if can be sorted and group sort is
        // currently selected on the UI. Otherwise, sort info is null.
        if (canBeGroupSorted && SortFragment.GROUP_FILTER.equals(App.data.getSelectedListSortKey())) {
            sortParams = generateGroupSortInfo();
        }

        ListFilterEndpoint.getInstance().doSearchAndFiltersAndSort(searchText, filterActive(), sortParams, storedUrlParams, page);
    }

    private boolean filterActive() {
        // Filtering is active only for URLs that don't contain "/registered".
        return url != null && !url.contains("/registered");
    }

    private String generateGroupSortInfo() {
        return Uri.parse(url).getQueryParameter(URL_PART_GROUP_SORTING);
    }

    @Subscribe
    public void onFilteredSearchComplete(FilteredSearchCompleteEvent event) {
        loadingAnimationFl.setVisibility(View.GONE);
        isPreviousPageCallComplete = true;

        // Only perform re-sorting if not performing group sorting.
        if (!SortFragment.GROUP_FILTER.equals(App.data.getSelectedListSortKey())) {
            alphabeticThingComparator = new AlphabeticThingComparator();
            Collections.sort(searchResultsList, alphabeticThingComparator);
        }

        // Each response adds one page to the accumulated results, so page 2 extends page 1 instead
        // of replacing it.
        searchResultsList.addAll(event.getThings());

        // An empty page marks the end of the results and stops further scroll-triggered loads.
        listEmpty = event.getThings().size() == 0;

        listExpandedAdapter.setSorted(App.data.getSelectedListSortKey() != null);
        listExpandedAdapter.setGroupSorted(SortFragment.GROUP_FILTER.equals(App.data.getSelectedListSortKey()));
        // Filtered results are shown without featured items, because an empty featured list is
        // passed.
        listExpandedAdapter.setArrayList(searchResultsList, new ArrayList<GenericModel>());
        listExpandedAdapter.notifyDataSetChanged();
        listExpandedRv.post(new Runnable() {
            @Override
            public void run() {
                listExpandedRv.invalidateItemDecorations();
                headersDecor.invalidateHeaders();
            }
        });
    }


    /**
     * Loads premium items first, then the main list. The path is rewritten to its promoted variant
     * and "&promotion_level=premium" is appended, so the URL must already contain a query string.
     * For example, ".../registered/list?type_id=5" becomes
     * ".../registered/promoted/list?type_id=5&promotion_level=premium".
     */
    public void getFeaturedThingsData() {
        listExpandProgress.setVisibility(View.VISIBLE);
        loadedPremiumItemsCount = 0;
        RetrofitApi.getInstance().getApiInterface().getGenericUrl(url.replace("registered/", "registered/promoted/").replace("thing/detail", "thing/promoted/detail") + "&promotion_level=premium", page).enqueue(new Callback<BaseArrayModel<GenericModel>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<GenericModel>> call, Response<BaseArrayModel<GenericModel>> response) {
                listExpandProgress.setVisibility(View.GONE);
                // An HTTP error only skips the featured items: the main list is still requested
                // through getData.
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    getData();
                    return;
                }
                App.data.getFeaturedThingsList(url).clear();
                App.data.getFeaturedThingsList(url).addAll(response.body().data);
                loadedPremiumItemsCount = response.body().data.size();
                loadDataOrSearchData();
            }

            @Override
            public void onFailure(Call<BaseArrayModel<GenericModel>> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                listExpandProgress.setVisibility(View.GONE);
                loadingAnimationFl.setVisibility(View.GONE);
                // Without a connection, the cached list and featured items for this URL are shown
                // before getData is tried anyway.
                if (t instanceof NoInternetException) {
                    listExpandedAdapter.setArrayList(processFeaturedItems(App.data.getThingsList(url)), App.data.getFeaturedThingsList(url));
                    listExpandedAdapter.notifyDataSetChanged();
                }
                getData();
            }
        });
    }

    /**
     * Requests one page of the plain list URL and stores it in App.data under that URL, which
     * refreshList then sorts and shows.
     */
    public void getData() {
        listExpandProgress.setVisibility(View.VISIBLE);
        RetrofitApi.getInstance().getApiInterface().getGenericUrl(url, page).enqueue(new Callback<BaseArrayModel<GenericModel>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<GenericModel>> call, Response<BaseArrayModel<GenericModel>> response) {
                if (loadingAnimationFl != null) {
                    listExpandProgress.setVisibility(View.GONE);
                    loadingAnimationFl.setVisibility(View.GONE);
                }
                if (!response.isSuccessful()) {
                    Log.e(TAG, response.message());
                    return;
                }
                listEmpty = (response.body().data.size() == 0);
                isPreviousPageCallComplete = true;
                // Page 1 replaces the cached list for this URL; later pages are added to the end
                // of it.
                if (page == 1) {
                    App.data.getThingsList(url).clear();
                }
                App.data.getThingsList(url).addAll(response.body().data);
                refreshList();
            }

            @Override
            public void onFailure(Call<BaseArrayModel<GenericModel>> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                listExpandProgress.setVisibility(View.GONE);
                loadingAnimationFl.setVisibility(View.GONE);
                if (t instanceof NoInternetException) {
                    listExpandedAdapter.setArrayList(processFeaturedItems(App.data.getThingsList(url)), App.data.getFeaturedThingsList(url));
                    listExpandedAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Sorts the cached list in place in App.data, shows it with the featured items, and then
     * rebuilds the sticky headers after layout.
     */
    private void refreshList() {
        Collections.sort(App.data.getThingsList(url), alphabeticThingComparator);
        listExpandedAdapter.setArrayList(App.data.getThingsList(url), App.data.getFeaturedThingsList(url));
        listExpandedAdapter.notifyDataSetChanged();
        listExpandedRv.post(new Runnable() {
            @Override
            public void run() {
                listExpandedRv.invalidateItemDecorations();
                headersDecor.invalidateHeaders();
            }
        });
    }

    /**
     * Returns each item with a "label" promotion entry, once per such entry, ahead of the full
     * list, so labelled items appear both at the top and in their normal position.
     */
    private List<GenericModel> processFeaturedItems(List<GenericModel> thingsList) {
        List<GenericModel> list = new ArrayList<GenericModel>();
        for (GenericModel model : thingsList) {
            for (Map<String, String> prom : model.getPromotionLocation()) {
                if (prom.containsKey("label")) {
                    list.add(model);
                }
            }
        }
        list.addAll(thingsList);
        return list;
    }

    private void clearSearch(View v) {
        searchEt.getText().clear();
    }

    /**
     * Called by searchRunnable after the debounce delay; empty text goes back to the plain list,
     * and other text searches from the first page.
     */
    public void searchData() {
        page = 1;
        searchPage = 1;
        if (searchText.length() == 0) {
            listExpandedAdapter.notifyDataSetChanged();
            getData();
            return;
        }
        getOldSearchData();
    }

    /**
     * Adds the encoded search text to the list URL, using "&" if the URL already has a query and
     * "?" if not.
     */
    public void getOldSearchData() {
        String searchUrl = url;
        if (url.contains("?")) {
            searchUrl += "&search=";
        } else {
            searchUrl += "?search=";
        }
        searchUrl += Uri.encode(searchText);
        listSearchPb.setVisibility(View.VISIBLE);
        RetrofitApi.getInstance().getApiInterface().getGenericUrl(searchUrl, searchPage).enqueue(new Callback<BaseArrayModel<GenericModel>>() {
            @Override
            public void onResponse(Call<BaseArrayModel<GenericModel>> call, Response<BaseArrayModel<GenericModel>> response) {
                if (listSearchPb != null) {
                    listSearchPb.setVisibility(View.GONE);
                    loadingAnimationFl.setVisibility(View.GONE);
                }
                if (!response.isSuccessful()) {
                    return;
                }
                // An empty result leaves the list that was already shown on screen and only stops
                // further paging; a non-empty result replaces the adapter contents without
                // featured items.
                if (response.body().data.size() == 0) {
                    listEmpty = true;
                } else {
                    listEmpty = false;
                    listExpandedAdapter.setArrayList(response.body().data, new ArrayList<GenericModel>());
                    listExpandedAdapter.notifyDataSetChanged();
                    headersDecor.invalidateHeaders();
                }
            }

            @Override
            public void onFailure(Call<BaseArrayModel<GenericModel>> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getMessage()));
                listSearchPb.setVisibility(View.GONE);
                loadingAnimationFl.setVisibility(View.GONE);
                if (t instanceof NoInternetException) {
                    listExpandedAdapter.setArrayList(App.data.getThingsList(url), App.data.getFeaturedThingsList(url));
                    listExpandedAdapter.notifyDataSetChanged();
                }
            }
        });
    }


    private void onViewClicked() {
        getMainFragmentActivity().popBackStack();
        getMainFragmentActivity().hideKeyboard();
    }

    /**
     * Looks up every view and attaches the click handlers; the base class is expected to call this
     * before initResources, which uses these fields.
     */
    @Override
    protected void bindView(View rootView) {
        toolbarBackArrowLl = rootView.findViewById(R.id.toolbar_back_arrow_container);
        toolbar = rootView.findViewById(R.id.toolbar);
        searchEt = rootView.findViewById(R.id.search_et);
        activityMainLoadingEdgeIv = rootView.findViewById(R.id.activity_main_loading_edge_iv);
        activityMainLoadingDotIv = rootView.findViewById(R.id.activity_main_loading_dot_iv);
        loadingAnimationFl = rootView.findViewById(R.id.loading_animation_fl);
        listExpandedRv = rootView.findViewById(R.id.attendee_list_rv);
        listExpandProgress = rootView.findViewById(R.id.attendee_list_pb);
        listSearchPb = rootView.findViewById(R.id.search_pb);
        searchClearButton = rootView.findViewById(R.id.search_clear_button);
        searchAndFilterView = rootView.findViewById(R.id.search_and_filter_view);
        globalSearch = rootView.findViewById(R.id.global_search);
        clearSearchButton = rootView.findViewById(R.id.top_toolbar_clear_search);
        searchContainer = rootView.findViewById(R.id.search_container);
        searchCancelButton = rootView.findViewById(R.id.top_toolbar_search_cancel_button);
        searchTopContainer = rootView.findViewById(R.id.search_top_container);

        searchCancelButton.setOnClickListener(this::cancelSearch);
        searchClearButton.setOnClickListener(this::clearSearch);
        toolbarBackArrowLl.setOnClickListener(v -> onViewClicked());
        clearSearchButton.setOnClickListener(this::onSearchTextClear);
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_list_expanded;
    }

    @Override
    public void onSearchClick() {
    }

    @Override
    public void onFiltersClick() {
        ListFilterFragment listFilterFragment = new ListFilterFragment();
        Bundle bundle = new Bundle();
        // The sheet is opened with an empty bundle; it reads and writes the selected filters
        // through App.data, and the change returns as ActionDoListFilterEvent.
        getMainFragmentActivity().addFragment(listFilterFragment, bundle, EventFilterFragment.class.getName(), "Bottom", "Bottom");
    }

    @Override
    public void onSortClick() {
        SortFragment sortFragment = new SortFragment();
        Bundle bundle = new Bundle();
        // Tells the sort screen whether to offer group sorting, which is possible only when this
        // list's URL carries a group order.
        bundle.putBoolean("ARGS_IS_GROUP_SORTED", canBeGroupSorted);
        getMainFragmentActivity().addFragment(sortFragment, bundle, SortFragment.class.getName(), "Bottom", "Bottom");
    }

    /**
     * Clears the top search field, posts a search event with null text and then redisplays the
     * cached plain list.
     */
    private void onSearchTextClear(View view) {
        globalSearch.setText("");
        EventBus.getDefault().post(new ActionEventProgramSearchEvent(null));
        onSearchCancel();
    }

    /**
     * Only the shared filter selection is cleared; the cached plain list is redisplayed without a
     * new request.
     */
    @Override
    public void onClearFilters() {
        App.data.clearSelectedListFilters();
        searchAndFilterView.refreshFilterUI();
        refreshList();
    }

    /**
     * Redisplays the cached plain list for this URL in place of any search results; no new request
     * is made.
     */
    @Override
    public void onSearchCancel() {
        hideKeyboard();
        refreshList();
    }
}
