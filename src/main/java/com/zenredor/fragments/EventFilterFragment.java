/*
 * Builds a filter screen from App.data's event program filter values and writes each checkbox
 * change straight back to App.data, so there is no separate apply step. bindView wires the
 * buttons, and initResources sets fonts and translated texts before drawing the rows. Clearing
 * empties the selection in App.data and then redraws the rows so every checkbox matches it. The
 * rows are always rebuilt from scratch rather than updated in place.
 */
package com.zenredor.fragments;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

import java.util.Map;
import java.util.Set;

/**
 * Filters the event program by track, location and date. Each ticked value is kept in App.data,
 * which filters the program with it.
 */
public class EventFilterFragment extends BaseFragmentNew {

    private TextView title;
    private ViewGroup itemsContainer;
    private TextView clearButton;
    private TextView showResultsButton;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_event_filter;
    }

    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        itemsContainer = view.findViewById(R.id.filter_items_container);
        clearButton = view.findViewById(R.id.filter_clear_button);
        showResultsButton = view.findViewById(R.id.show_results_button);
        view.findViewById(R.id.toolbar_close_button_ll).setOnClickListener(v -> popActivityBackStack());
        // Selections are already stored as each box is toggled, so showing results only has to
        // close this screen.
        showResultsButton.setOnClickListener(v -> popActivityBackStack());
        clearButton.setOnClickListener(v -> {
            App.data.clearAllFilterValues();
            // The rows must be redrawn after clearing; otherwise the checkboxes on screen would
            // still show the old ticks.
            buildFilterRows();
        });
    }

    @Override
    public void initResources(View view) {
        super.initResources(view);
        FontContainer.setFont(App.latoBold, title, clearButton, showResultsButton);
        title.setText(App.data.getTranslation().scheduleFilterScreenTitle);
        clearButton.setText(App.data.getTranslation().scheduleFilterScreenClear);
        showResultsButton.setText(App.data.getTranslation().scheduleFilterScreenShowResults);
        UIUtils.setBackgroundDrawableGlobalTint(showResultsButton);
        buildFilterRows();
    }

    /**
     * One header per filter key, followed by a checkbox per value.
     */
    private void buildFilterRows() {
        // Without this, each rebuild would append a second copy of every header and row.
        itemsContainer.removeAllViews();
        for (Map.Entry<String, Set<String>> entry : App.data.getEventProgramFilterValues().entrySet()) {
            // Keys with no values get no header, so an empty group never shows a bare title.
            if (entry.getValue().isEmpty()) {
                continue;
            }
            final String key = entry.getKey();
            View header = inflater.inflate(R.layout.item_header_text, itemsContainer, false);
            TextView headerText = header.findViewById(R.id.item_header_text_tv);
            FontContainer.setFont(App.latoBold, headerText);
            // Capitalises only the first letter, e.g. "track" becomes "Track"; keys must be
            // non-empty, since substring(0, 1) throws on an empty string.
            headerText.setText(key.substring(0, 1).toUpperCase() + key.substring(1));
            itemsContainer.addView(header);

            for (final String value : entry.getValue()) {
                View row = inflater.inflate(R.layout.item_schedule_filter_value, itemsContainer, false);
                CheckBox checkBox = row.findViewById(R.id.filter_value_checkbox);
                FontContainer.setFont(App.latoRegular, checkBox);
                UIUtils.setCheckboxGlobalTint(checkBox);
                checkBox.setText(value);
                // The saved state is applied before the listener is attached, so restoring it does
                // not add the value to App.data a second time.
                checkBox.setChecked(App.data.hasFilterValueSelected(key, value));
                // key and value are this row's own final copies, so each listener updates only its
                // own key–value pair.
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        App.data.addSelectedFilterValue(key, value);
                    } else {
                        App.data.removeFilterValue(key, value);
                    }
                });
                itemsContainer.addView(row);
            }
        }
    }

    @Override
    public void setFragment() {
    }
}
