/*
 * Lists the sort options as checkbox rows and keeps the chosen one in App.data. Rows are rebuilt
 * from the available filters, with a Name row placed before them and, when the arguments ask for
 * it, a Group row before that. Tapping a row stores the choice, rebuilds the list so only the
 * chosen row is checked, and posts SelectedListFiltersChangedEvent. The back and show-results
 * buttons both post ActionDoListSortEvent and then go back.
 */
package com.zenredor.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.eventbus.action.ActionDoListSortEvent;
import com.zenredor.eventbus.filters.SelectedListFiltersChangedEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.AvailableFilter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SortFragment extends BaseFragmentNew implements View.OnClickListener {

    public static final String SORTING_FICTIVE_KEY_FOR_GROUP = "key_temp_group";

    /**
     * A single shared entry with a non-null key, so selecting it stores it like any filter rather
     * than clearing the sort.
     */
    public static AvailableFilter GROUP_FILTER = new AvailableFilter("id_temp_group",  SORTING_FICTIVE_KEY_FOR_GROUP, "Group");

    public static final String ARGS_IS_GROUP_SORTED = "ARGS_IS_GROUP_SORTED";

    private TextView title;
    private ViewGroup itemsContainer;
    private Button showResultsButton;

    private boolean isGroupSorted = false;


    public SortFragment() {
        // Required empty public constructor
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_sort_list;
    }

    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        itemsContainer = view.findViewById(R.id.sort_items_container);
        showResultsButton = view.findViewById(R.id.show_results_button);

        view.findViewById(R.id.toolbar_back_button).setOnClickListener(view1 -> onBackClicked(view1));
        showResultsButton.setOnClickListener(view1 -> onBackClicked(view1));
    }

    @Override
    public void initResources(View view) {
        FontContainer.setFont(App.latoBold, title);
        FontContainer.setFont(App.latoRegular, showResultsButton);

        // Read before refreshSortValues because that method uses this flag.
        isGroupSorted = getArguments().getBoolean(ARGS_IS_GROUP_SORTED, false);

        title.setText(App.data.getTranslation().manageSort);
        showResultsButton.setText(App.data.getTranslation().scheduleFilterScreenShowResults);

        refreshSortValues();

        UIUtils.setBackgroundDrawableGlobalTint(showResultsButton);
    }

    @Override
    public void setFragment() {

    }

    private void onBackClicked(View view) {
        // Posted before going back, so listeners are told to sort before this screen closes.
        EventBus.getDefault().post(new ActionDoListSortEvent());

        MainFragmentActivity.getInstance().onBackPressed();
    }

    public void refreshSortValues() {
        // Clearing first keeps repeated calls from adding a second set of rows.
        itemsContainer.removeAllViews();

        // Working on a new list keeps the insertions below out of the list held by App.data.
        List<AvailableFilter> filterValues = new ArrayList<>();
        filterValues.addAll(App.data.getAvailableFilters());
        AvailableFilter noSorting = new AvailableFilter();
        noSorting.setId("id_temp_name");
        noSorting.setSearchFilter("Name");
        noSorting.setSearchFilterKey(null);
        filterValues.add(0, noSorting);
        // Both inserts go to index 0, so with filters A and B and group sorting on, the order is
        // Group, Name, A, B.
        if (isGroupSorted) {
            filterValues.add(0, GROUP_FILTER);
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (AvailableFilter availableFilter : filterValues) {
            View itemView = inflater.inflate(R.layout.item_schedule_filter_value, null);
            itemView.setTag(availableFilter);
            itemView.setOnClickListener(this);
            CheckBox filterValueCheckBox = itemView.findViewById(R.id.filter_value_checkbox);
            filterValueCheckBox.setText(availableFilter.getSearchFilter());

            // A null selection means no sort, so each row with a null key, including Name, is
            // shown checked.
            if (App.data.getSelectedListSortKey() != null && availableFilter.equals(App.data.getSelectedListSortKey())) {
                filterValueCheckBox.setChecked(true);
            } else if (App.data.getSelectedListSortKey() == null && availableFilter.getSearchFilterKey() == null) {
                filterValueCheckBox.setChecked(true);
            }

            FontContainer.setFont(App.latoRegular, filterValueCheckBox);
            UIUtils.setCheckboxGlobalTint(filterValueCheckBox);

            itemsContainer.addView(itemView);
        }
    }

    @Override
    public void onClick(View view) {
        AvailableFilter clickedFilter = (AvailableFilter) view.getTag();
        CheckBox filterValueCheckBox = view.findViewById(R.id.filter_value_checkbox);

        // A null-key row clears the selection, not storing that row, which matches how
        // refreshSortValues checks the Name row.
        if (clickedFilter.getSearchFilterKey() == null) {
            App.data.setSelectedListSortKey(null);
        } else {
            App.data.setSelectedListSortKey(clickedFilter);
        }

        // Rebuilding redraws every checkbox from the stored choice, so the previously checked row
        // is unchecked.
        refreshSortValues();

        EventBus.getDefault().post(new SelectedListFiltersChangedEvent());
    }

}
