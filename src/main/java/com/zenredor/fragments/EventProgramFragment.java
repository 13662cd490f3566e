/*
 * Shows the event program in a RecyclerView and recomputes the whole list in refreshList from
 * App.data. This happens when the search text changes, when EventProgramLoadedEvent arrives, and
 * on any change to the activity's back stack, which covers the filter screen closing. The list is
 * first narrowed by App.data.filterEventProgram; when the trimmed query is not empty, it is then
 * cut down to the items that App.data.searchInEventProgram also returns.
 */
package com.zenredor.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.EventProgramLoadedEvent;
import com.zenredor.lists.EventProgramSearchAdapter;
import com.zenredor.util.FontContainer;
import com.zenredor.util.retrofit.models.EventProgramItem;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.List;

/**
 * The event program tab of ScheduleFragment: the program held in App.data, narrowed by the search
 * text and by the filters chosen in EventFilterFragment.
 */
public class EventProgramFragment extends BaseFragmentNew {

    private EditText searchEt;
    private TextView filterButton;
    private RecyclerView programRv;
    private EventProgramSearchAdapter adapter;
    /**
     * Kept as one instance because each evaluation of a method reference makes a new object;
     * removeOnBackStackChangedListener in onDestroyView can only remove the exact listener that
     * was added.
     */
    private final FragmentManager.OnBackStackChangedListener onFilterClosed = this::refreshList;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_event_program;
    }

    @Override
    protected void bindView(View view) {
        searchEt = view.findViewById(R.id.event_program_search_et);
        filterButton = view.findViewById(R.id.event_program_filter_button);
        programRv = view.findViewById(R.id.event_program_rv);
        filterButton.setOnClickListener(v -> getMainFragmentActivity().addFragment(new EventFilterFragment(), new Bundle(),
                EventFilterFragment.class.getName(), "Bottom", "Bottom"));
        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so each keystroke filters the whole program again.
                refreshList();
            }
        });
    }

    @Override
    public void initResources(View view) {
        super.initResources(view);
        FontContainer.setFont(App.latoRegular, searchEt, filterButton);
        searchEt.setHint(App.data.getTranslation().searchPlaceholder);
        filterButton.setText(App.data.getTranslation().scheduleFilterScreenTitle);
        adapter = new EventProgramSearchAdapter();
        programRv.setLayoutManager(new LinearLayoutManager(getContext()));
        programRv.setAdapter(adapter);
        // The filter screen is added on top of the main screen; the list follows its choices when it closes.
        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(onFilterClosed);
        refreshList();
    }

    @Override
    public void onDestroyView() {
        // Unregisters before the view goes away; otherwise back-stack changes would keep calling
        // refreshList on a destroyed view.
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(onFilterClosed);
        super.onDestroyView();
    }

    @Override
    public void setFragment() {
    }

    private void refreshList() {
        // Stops calls that arrive before initResources has created the adapter, such as a loaded
        // event or an early text change.
        if (adapter == null) {
            return;
        }
        // retainAll below changes this list in place, so the list that filterEventProgram returns
        // must allow removal.
        List<EventProgramItem> items = App.data.filterEventProgram();
        String query = searchEt.getText().toString().trim();
        if (!query.isEmpty()) {
            // Keeps only the items found by both the filter and the search, in filter order; e.g.
            // filtered [A, B, C] and search results [C, A] leave [A, C]. Items are matched with
            // EventProgramItem.equals.
            items.retainAll(App.data.searchInEventProgram(query));
        }
        adapter.setEventProgramItems(items);
        // The whole list is redrawn, since items can be added, removed and reordered in a single
        // pass.
        adapter.notifyDataSetChanged();
    }

    /**
     * Delivered on the main thread because refreshList touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventProgramLoaded(EventProgramLoadedEvent event) {
        refreshList();
    }
}
