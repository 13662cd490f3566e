/*
 * Expandable block for one list filter or facet, with a header showing the name and a selection
 * summary, a body of checkbox rows for the values, and an optional search box. Selection state
 * lives in App.data, using the AvailableFilter methods when availableFilter is one and otherwise
 * the facet methods after a cast to AvailableFilterFacet. A row click toggles the value there,
 * rebuilds the rows and posts SelectedListFiltersChangedEvent. currentFilterValueList holds the
 * values on show, either all values or the search matches, and refreshFilterValues redraws from
 * it. Search focus, header expansion and the clear buttons post EventBus events.
 */
package com.zenredor.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.action.ActionScrollToFilterBlock;
import com.zenredor.eventbus.filters.SearchForFilterValuesCancelledEvent;
import com.zenredor.eventbus.filters.SearchForFilterValuesStartedEvent;
import com.zenredor.eventbus.filters.SelectedListFiltersChangedEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.AvailableFilter;
import com.zenredor.util.retrofit.models.AvailableFilterFacet;
import com.zenredor.util.retrofit.models.IFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ListFilterBlockView extends ViewSwitcher implements View.OnClickListener {

    /**
     * Cap on rows built, and the threshold for showing search: a filter with 1200 values shows the
     * search box and its first 1000 rows.
     */
    private static final int MAX_FILTER_VALUES_VISIBLE = 1000;

    /**
     * Set only by the IFilter constructor; init reads it straight away.
     */
    private IFilter availableFilter;

    // header
    private TextView filterName;
    private TextView selectionText;
    private ImageView arrowIcon;

    // contents
    private View searchOuterContainer;
    private EditText searchEdit;
    private TextView filtersClearButton;
    private ViewGroup itemsContainer;

    /**
     * The values now on show, sorted in place each time refreshFilterValues runs.
     */
    private List<AvailableFilter.FilterValue> currentFilterValueList;

    public ListFilterBlockView(Context context) {
        super(context);
        init();
    }

    public ListFilterBlockView(Context context, IFilter filter) {
        super(context);
        this.availableFilter = filter;
        init();
    }

    public ListFilterBlockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_list_filter_block, this);
        bindView(this);

        filterName.setText(availableFilter.getName());
        selectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);
        filtersClearButton.setText(App.data.getTranslation().filtersClear);

        FontContainer.setFont(App.latoBold, filterName, selectionText);

        createHintForSearch();

        searchEdit.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    EventBus.getDefault().post(new SearchForFilterValuesStartedEvent(ListFilterBlockView.this));
                }
            }
        });
        searchEdit.addTextChangedListener(new SearchTextWatcher());

        // Starts as every value of the filter, before any search narrows it.
        currentFilterValueList = availableFilter.getValues();

        this.refreshFilterValues();

        refreshSearchVisibility();

        // Starts collapsed; collapse also hides the search box, whatever refreshSearchVisibility
        // decided.
        collapse();
    }

    private void createHintForSearch() {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // A placeholder character that the ImageSpan below draws as the search icon.
        builder.append(" ");// for spannable
        Drawable icon = getContext().getDrawable(R.drawable.event_search_icon).mutate();
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
        UIUtils.setDrawableTint(icon, UIUtils.lighten(getResources().getColor(R.color.greyish_purple), 0.3));
        // The span covers only the last character, the placeholder space, so the hint text that
        // follows stays plain.
        builder.setSpan(new ImageSpan(icon), builder.length() - 1, builder.length(), 0);
        builder.append(" ").append(App.data.getTranslation().listFiltersSearchHint);
        searchEdit.setHint(builder);
    }

    private void orderBasedOnSelectedValues(List<AvailableFilter.FilterValue> filterValueList) {
        Collection<AvailableFilter.FilterValue> facetValues = availableFilter instanceof AvailableFilter ?
                App.data.getSelectedListFilterValues((AvailableFilter) availableFilter) :
                App.data.getSelectedListFacetValues((AvailableFilterFacet) availableFilter);
        Collections.sort(filterValueList, new SelectedOnTopValueComparator(facetValues));
    }

    public void refreshFilterValues() {
        // Rows are rebuilt from scratch on each call; with a null list the container stays empty
        // and the summary text is left as it was.
        itemsContainer.removeAllViews();

        if (currentFilterValueList == null) {
            return;
        }

        Collection<AvailableFilter.FilterValue> selectedFilterValues = availableFilter instanceof
                AvailableFilter ?
                App.data.getSelectedListFilterValues((AvailableFilter) availableFilter) :
                App.data.getSelectedListFacetValues((AvailableFilterFacet) availableFilter);

        int selectedCount = selectedFilterValues != null ? selectedFilterValues.size() : 0;

        // Runs before rows are built, so the cap below keeps selected values in preference to
        // unselected ones.
        this.orderBasedOnSelectedValues(currentFilterValueList);

        LayoutInflater li = LayoutInflater.from(getContext());
        for (int i = 0; i < Math.min(MAX_FILTER_VALUES_VISIBLE, currentFilterValueList.size()); i++) {
            View container = li.inflate(R.layout.item_schedule_filter_value, null);
            AvailableFilter.FilterValue filterValue = currentFilterValueList.get(i);
            // The tag carries the value, so the checked-state pass and onClick can read it back.
            container.setTag(filterValue);
            container.setOnClickListener(this);
            CheckBox valCheckBox = container.findViewById(R.id.filter_value_checkbox);
            valCheckBox.setText(toUpperCase(filterValue.getValue()));
            FontContainer.setFont(App.latoRegular, valCheckBox);
            UIUtils.setCheckboxGlobalTint(valCheckBox);
            itemsContainer.addView(container);
        }
        // Checked state comes from contains on the selected collection, so it depends on how
        // FilterValue defines equality.
        for (int i = 0; i < itemsContainer.getChildCount(); i++) {
            View child = itemsContainer.getChildAt(i);
            CheckBox valCheckBox = child.findViewById(R.id
                    .filter_value_checkbox);
            AvailableFilter.FilterValue valueToCompare = (AvailableFilter.FilterValue) child.getTag();

            if (selectedFilterValues == null) {
                valCheckBox.setChecked(false);
            } else {
                valCheckBox.setChecked(selectedFilterValues.contains(valueToCompare));
            }
        }

        // With 3 values selected the summary reads "3 " followed by the translated selected word;
        // with none it shows the translated any text.
        if (selectedFilterValues == null || selectedFilterValues.isEmpty()) {
            selectionText.setText(App.data.getTranslation().scheduleFilterScreenAny);
        } else {
            selectionText.setText(selectedFilterValues.size() + " " + App.data.getTranslation().scheduleFilterScreenSelected);
        }
    }

    private String toUpperCase(String value) {
        // Uppercases only the first character, so "red wine" becomes "Red wine".
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }

    private void refreshSearchVisibility() {
        // Uses the filter's full value count, not the search result, so typing a query never hides
        // the search box.
        searchOuterContainer.setVisibility(availableFilter.getValues().size() > MAX_FILTER_VALUES_VISIBLE ?
                VISIBLE : GONE);
    }

    @Override
    public void onClick(View itemParent) {
        AvailableFilter.FilterValue filterValue = (AvailableFilter.FilterValue) itemParent.getTag();
        CheckBox valCheckBox = itemParent.findViewById(R.id
                .filter_value_checkbox);
        String filterValueName = filterValue.getValue();

        // Toggles the tapped value in App.data: removes it if selected, otherwise adds it, using
        // the filter or facet methods to match the type.
        if (availableFilter instanceof AvailableFilter) {
            if (App.data.hasListFilterValueSelected((AvailableFilter) availableFilter, filterValue)) {
                App.data.removeListFilterValue((AvailableFilter) availableFilter, filterValue);
            } else {
                App.data.addSelectedListFilterValue((AvailableFilter) availableFilter, filterValue);
            }
        } else {
            if (App.data.hasListFacetValueSelected((AvailableFilterFacet) availableFilter, filterValue)) {
                App.data.removeListFacetValue((AvailableFilterFacet) availableFilter, filterValue);
            } else {
                App.data.addSelectedListFilterFacets((AvailableFilterFacet) availableFilter, filterValue);
            }
        }
        // The rebuild re-sorts the rows, so a newly selected value moves up among the selected
        // values at the top.
        refreshFilterValues();
        EventBus.getDefault().post(new SelectedListFiltersChangedEvent());
    }

    private void onHeaderClick() {
        // Expanded state is read from the items container's visibility.
        if (itemsContainer.getVisibility() == VISIBLE) {
            collapse();
        } else {
            // Asks listeners to scroll to this block before it expands.
            EventBus.getDefault().post(new ActionScrollToFilterBlock(this));

            expand();
        }
    }

    public void expand() {
        itemsContainer.setVisibility(VISIBLE);
        // Expanding shows search again when the value count is over the cap.
        refreshSearchVisibility();
        arrowIcon.setImageResource(R.drawable.arrow_down_icon);
    }

    public void collapse() {
        itemsContainer.setVisibility(GONE);
        searchOuterContainer.setVisibility(GONE);
        arrowIcon.setImageResource(R.drawable.arrow);
    }

    private void onFiltersClear(View header) {
        // Clearing the text already triggers SearchTextWatcher, which restores the full list and
        // refreshes; the lines below then reset the selection and refresh again.
        searchEdit.setText("");
        currentFilterValueList = availableFilter.getValues();
        // Drops every selected value of this filter in App.data, not only the visible ones.
        App.data.clearSelectedListFilterValues(availableFilter);
        refreshFilterValues();
        EventBus.getDefault().post(new SelectedListFiltersChangedEvent());
        EventBus.getDefault().post(new SearchForFilterValuesCancelledEvent());
    }

    private void onSearchClear(View header) {
        searchEdit.setText("");
        currentFilterValueList = availableFilter.getValues();
        refreshFilterValues();
        EventBus.getDefault().post(new SearchForFilterValuesCancelledEvent());
    }

    private class SelectedOnTopValueComparator implements Comparator<AvailableFilter.FilterValue> {

        private Collection<AvailableFilter.FilterValue> selectedValues;

        public SelectedOnTopValueComparator(Collection<AvailableFilter.FilterValue> selectedValues) {
            this.selectedValues = selectedValues;
        }

        @Override
        public int compare(AvailableFilter.FilterValue val1, AvailableFilter.FilterValue val2) {
            int compareResult;
            // Values in the same group, both selected or both not, are ordered by ascending count:
            // counts 5 and 12 give -7, so 5 comes first.
            if ((selectedValues.contains(val1) && selectedValues.contains(val2)) || (!selectedValues.contains(val1) && !selectedValues.contains(val2))) {
                compareResult = val1.getCount() - val2.getCount();
            } else if (selectedValues.contains(val1)) {
                compareResult = -1;
            } else {
                compareResult = 1;
            }
            return compareResult;
        }
    }

    private class SearchTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Any non-empty query narrows the list to matches; clearing the text restores every
            // value.
            if (s.length() >= 1) {
                currentFilterValueList = doSearch(s.toString());
            } else {
                currentFilterValueList = availableFilter.getValues();
            }
            refreshFilterValues();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        private List<AvailableFilter.FilterValue> doSearch(String query) {
            List<AvailableFilter.FilterValue> filterValueList = new ArrayList<>();
            for (AvailableFilter.FilterValue val : availableFilter.getValues()) {
                // A case-insensitive substring match over the filter's full value list: the query
                // "ine" matches "Wine" and "Pine".
                if (val.getValue().toLowerCase().contains(query.toLowerCase())) {
                    filterValueList.add(val);
                }
            }
            return filterValueList;
        }
    }

    private void bindView(View mainLayout) {
        filterName = mainLayout.findViewById(R.id.filter_item_name);
        selectionText = mainLayout.findViewById(R.id
                .filter_item_selection_text);
        itemsContainer = mainLayout.findViewById(R.id.filter_items_container);

        searchEdit = mainLayout.findViewById(R.id.search_edit);
        searchOuterContainer = mainLayout.findViewById(R.id.search_outer_container);
        filtersClearButton = mainLayout.findViewById(R.id.filter_clear_button);
        arrowIcon = mainLayout.findViewById(R.id.filter_arrow_icon);

        View itemHeader = mainLayout.findViewById(R.id.filter_header);
        View searchClearButton = mainLayout.findViewById(R.id.clear_search_button);
        // The header toggles between collapsed and expanded.
        itemHeader.setOnClickListener(v -> onHeaderClick());
        filtersClearButton.setOnClickListener(v -> onFiltersClear(v));
        searchClearButton.setOnClickListener(v -> onSearchClear(v));
    }
}
