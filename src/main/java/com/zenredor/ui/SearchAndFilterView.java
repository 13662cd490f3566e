/*
 * A compound view that inflates its own layout and forwards each user action to one
 * SearchAndFilterListener. refreshFilterUI reads the selected filter count and the sort key from
 * app data to label the buttons. Search text is read on demand from the field, and the host shows
 * and hides the progress bar. setFilterType and setCanBeGroupSorted only take effect on the next
 * refreshFilterUI call.
 */
package com.zenredor.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.fragments.SortFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.AvailableFilter;

/**
 * Bar above a list with a search field and filter / sort / clear buttons; the host fragment
 * reacts through SearchAndFilterListener.
 */
public class SearchAndFilterView extends LinearLayout {

    /**
     * LISTS is the only value, so refreshFilterUI always counts list filters.
     */
    public enum FILTER_TYPE {
        LISTS
    }

    public interface SearchAndFilterListener {
        void onSearchClick();

        void onSearchCancel();

        void onFiltersClick();

        void onSortClick();

        void onClearFilters();
    }

    private EditText searchEt;
    private ImageButton searchCancel;
    private TextView filtersButton;
    private TextView sortButton;
    private TextView clearButton;
    private ProgressBar progress;

    private SearchAndFilterListener listener;
    private FILTER_TYPE filterType = FILTER_TYPE.LISTS;
    /**
     * False by default, so the group sort key is left off the sort label until this is enabled.
     */
    private boolean canBeGroupSorted;

    public SearchAndFilterView(Context context) {
        this(context, null);
    }

    public SearchAndFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.view_search_and_filter, this);

        searchEt = findViewById(R.id.search_and_filter_search_et);
        searchCancel = findViewById(R.id.search_and_filter_cancel_btn);
        filtersButton = findViewById(R.id.search_and_filter_filters_btn);
        sortButton = findViewById(R.id.search_and_filter_sort_btn);
        clearButton = findViewById(R.id.search_and_filter_clear_btn);
        progress = findViewById(R.id.search_and_filter_pb);

        // In the layout editor preview the view stops after finding its children, skipping fonts,
        // translated texts and listeners.
        if (isInEditMode()) {
            return;
        }
        FontContainer.setFont(App.latoRegular, searchEt, filtersButton, sortButton, clearButton);
        searchEt.setHint(App.data.getTranslation().listFiltersSearchHint);
        clearButton.setText(App.data.getTranslation().filtersClear);
        UIUtils.setImageGlobalTint(searchCancel);

        searchEt.setOnEditorActionListener((v, actionId, event) -> {
            // Only the keyboard's search action is consumed; other editor actions return false and
            // keep their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && listener != null) {
                listener.onSearchClick();
                return true;
            }
            return false;
        });
        searchCancel.setOnClickListener(v -> {
            // The field is cleared before the listener runs, so getSearchText() returns an empty
            // string inside onSearchCancel.
            searchEt.setText("");
            if (listener != null) {
                listener.onSearchCancel();
            }
        });
        filtersButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onFiltersClick();
            }
        });
        sortButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSortClick();
            }
        });
        clearButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClearFilters();
            }
        });
    }

    public void setSearchAndFilterListener(SearchAndFilterListener listener) {
        this.listener = listener;
    }

    public void setFilterType(FILTER_TYPE filterType) {
        this.filterType = filterType;
    }

    public void setCanBeGroupSorted(boolean canBeGroupSorted) {
        this.canBeGroupSorted = canBeGroupSorted;
    }

    public boolean hasSearchText() {
        return !TextUtils.isEmpty(getSearchText());
    }

    public String getSearchText() {
        // The text is trimmed, so whitespace-only input counts as no search text in
        // hasSearchText().
        return searchEt.getText().toString().trim();
    }

    public void showProgress() {
        progress.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(GONE);
    }

    /**
     * Shows the number of selected filters and the current sort key.
     */
    public void refreshFilterUI() {
        // Example: 2 selected list filters label the button "<title> (2)" and show the clear
        // button; 0 leaves the plain title and hides the clear button.
        int count = filterType == FILTER_TYPE.LISTS ? App.data.getTotalSelectedListFiltersCount() : 0;
        String filtersText = App.data.getTranslation().scheduleFilterScreenTitle;
        filtersButton.setText(count > 0 ? filtersText + " (" + count + ")" : filtersText);
        clearButton.setVisibility(count > 0 ? VISIBLE : GONE);

        AvailableFilter sortKey = App.data.getSelectedListSortKey();
        String sortText = App.data.getTranslation().manageSort;
        // The sort key name is appended unless no key is selected, or unless the key is the group
        // filter and this list cannot be group sorted.
        if (sortKey != null && (canBeGroupSorted || sortKey != SortFragment.GROUP_FILTER)) {
            sortText += ": " + sortKey.getName();
        }
        sortButton.setText(sortText);
    }
}
