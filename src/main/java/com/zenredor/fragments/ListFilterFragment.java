/*
 * Shows the list filter screen, with one ListFilterBlockView for each filter or facet that has
 * values, plus a clear button and a show-results button. Selections are stored in App.data, not in
 * this fragment. Changes from filterClickListener, the clear button and
 * SelectedListFiltersChangedEvent end in refreshClearButton, which shows the clear button only
 * while a value is selected. Leaving through the toolbar back button or show results posts
 * ActionDoListFilterEvent and then pops the screen. Other EventBus events scroll to a filter block
 * or hide the keyboard.
 */
package com.zenredor.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.action.ActionDoListFilterEvent;
import com.zenredor.eventbus.action.ActionScrollToFilterBlock;
import com.zenredor.eventbus.filters.SearchForFilterValuesCancelledEvent;
import com.zenredor.eventbus.filters.SearchForFilterValuesStartedEvent;
import com.zenredor.eventbus.filters.SelectedListFiltersChangedEvent;
import com.zenredor.ui.ListFilterBlockView;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.IFilter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ListFilterFragment extends BaseFragmentNew {
    public static final String ARGS_IMAGE_URL = "ARGS_IMAGE_URL";
    public static final String ARGS_NAME = "ARGS_NAME";
    /**
     * Created on the first getInstance call and returned on every later one.
     */
    private static ListFilterFragment instance;

    private TextView title;
    private TextView clearFiltersButton;
    private Button showResultsButton;
    private ViewGroup filtersContainer;
    private ScrollView scrollView;

    public static ListFilterFragment getInstance() {
        if(instance == null) instance = new ListFilterFragment();
        return instance;
    }

    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        clearFiltersButton = view.findViewById(R.id.clear_filters_button);
        showResultsButton = view.findViewById(R.id.show_results_button);
        filtersContainer = view.findViewById(R.id.filters_container);
        scrollView = view.findViewById(R.id.scroll_view);

        // Toolbar back and show results share one handler, so both apply the filters before
        // leaving.
        view.findViewById(R.id.toolbar_back_button).setOnClickListener(v -> onBackClicked(v));
        showResultsButton.setOnClickListener(v -> onBackClicked(v));
        clearFiltersButton.setOnClickListener(v -> onClearFiltersClick());
    }

    @Override
    public void setFragment() {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_list_filter;
    }

    @Override
    public void initResources(View view) {
        FontContainer.setFont(App.latoBold, title, clearFiltersButton);

        // Translations
        title.setText(App.data.getTranslation().scheduleFilterScreenTitle);
        clearFiltersButton.setText(App.data.getTranslation().scheduleFilterScreenClear);
        showResultsButton.setText(App.data.getTranslation().scheduleFilterScreenShowResults);

        UIUtils.setCompoundDrawablesGlobalTint(clearFiltersButton);
        UIUtils.setBackgroundDrawableGlobalTint(showResultsButton);

        populateFilterValues();
        // Runs once the blocks exist so the button reflects selections already stored in App.data
        // when the screen opens.
        refreshClearButton();

        // Tint
        UIUtils.setListGlobalTint(scrollView);
    }

    @Subscribe
    public void onSelectedFiltersChanged(SelectedListFiltersChangedEvent event) {
        refreshClearButton();
    }

    @Subscribe
    public void onSearchForFilterValuesCancelled(SearchForFilterValuesCancelledEvent event) {
        hideKeyboard();
    }

    @Subscribe
    public void onSearchForFilterValuesStarted(SearchForFilterValuesStartedEvent event) {
        // Scrolls to the view's top offset within its parent, bringing the block being searched to
        // the top of the scroll area.
        scrollView.smoothScrollTo(0, event.getView().getTop());
    }

    @Subscribe
    public void onActionScrollToFilterBlock(ActionScrollToFilterBlock action) {
        scrollView.smoothScrollTo(0, action.getView().getTop());
    }

    /**
     * Expects the clicked view to carry the filter name as its tag and to contain the checkbox
     * whose label is the value. A tap toggles that name and value pair in App.data, then refreshes
     * only the clear button.
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String name = (String) v.getTag();
            String filter = ((CheckBox) v.findViewById(R.id.filter_value_checkbox)).getText().toString();
            if(App.data.hasFilterValueSelected(name, filter)) {
                App.data.removeFilterValue(name, filter);
            } else {
                App.data.addSelectedFilterValue(name, filter);
            }

            refreshClearButton();
        }
    };

    /**
     * Filters come before facets, each in the order App.data returns them; entries whose values
     * are null or empty get no block.
     */
    private void populateFilterValues() {
        List<IFilter> allFilters = new ArrayList<>();
        allFilters.addAll(App.data.getAvailableFilters());
        allFilters.addAll(App.data.getAvailableFacets());

        for (IFilter filter : allFilters) {
            if(filter.getValues() != null && !filter.getValues().isEmpty()) {
                ListFilterBlockView view = new ListFilterBlockView(getContext(), filter);
                filtersContainer.addView(view);
            }
        }
    }

    private void onBackClicked(View v) {
        // Ask the list to apply the selected filters
        EventBus.getDefault().post(new ActionDoListFilterEvent());
        // Posted first, then the activity's back handling pops this screen.
        MainFragmentActivity.getInstance().onBackPressed();
    }

    /**
     * Clears the stored selections, then has every block re-read them so their checkboxes match.
     * The cast assumes the container holds only ListFilterBlockView children, which is what
     * populateFilterValues adds.
     */
    private void onClearFiltersClick() {
        App.data.clearSelectedListFilters();

        for (int i = 0; i< filtersContainer.getChildCount(); i++) {
            ListFilterBlockView filterBlockView = (ListFilterBlockView) filtersContainer.getChildAt(i);
            filterBlockView.refreshFilterValues();
        }

        refreshClearButton();
    }

    private void refreshClearButton() {
        // GONE rather than INVISIBLE, so the button takes no space while nothing is selected.
        clearFiltersButton.setVisibility(App.data.isAnyListFilterValuesSelected() ? View.VISIBLE : View.GONE);
    }

}
