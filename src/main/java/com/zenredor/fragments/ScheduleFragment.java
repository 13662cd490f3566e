/*
 * Shows a two-tab schedule screen, one tab for the user's schedule and one for the event program,
 * with a ViewSwitcher showing one of them. retrieveData stores the argument flags, bindView finds
 * the views and wires the two buttons, and initResources sets texts, fonts, colors and the
 * timezone row, then applies those flags to pick the starting tab and hide the tabs or toolbar.
 * Event bus handlers hide or show the event program tab while the screen is live, and
 * myScheduleBackground carries the my-schedule button background from hiding to showing. The
 * button text colors always mark which tab is selected.
 */
package com.zenredor.fragments;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toolbar;
import android.widget.ViewSwitcher;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.EventProgramAvailableEvent;
import com.zenredor.eventbus.NoEventProgramEvent;
import com.zenredor.eventbus.action.ActionOpenEventProgramEvent;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;

import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;

public class ScheduleFragment extends BaseFragmentNew {

    public final static String ARGS_HIDE_TABS = "ARGS_HIDE_TABS";
    public final static String ARGS_HIDE_ENTIRE_TOOLBAR = "ARGS_HIDE_ENTIRE_TOOLBAR";
    // can have 2 possible values 0(my schedule) or 1(event program)
    public final static String ARGS_DEFAULT_TAB_TO_OPEN = "ARGS_DEFAULT_TAB_TO_OPEN";

    /**
     * Cleared in onDestroy, so the next getInstance call builds a new fragment.
     */
    private static ScheduleFragment instance;

    private ViewSwitcher viewSwitcher;
    private Button myScheduleButton;
    private Button eventProgramButton;
    private View sheduleTabsContainer;
    private View timezoneContainer;
    private TextView timezoneValue;
    private TextView timezoneLabel;
    private Toolbar scheduleToolbar;
    private Drawable myScheduleBackground;

    private boolean shouldHideTabs;
    private boolean shouldHideToolbar;
    private int defaultTabToOpen;

    public ScheduleFragment() {
        // Required empty public constructor
    }

    /**
     * Creates the fragment on the first call and hands back that same object on every later call
     * until it is destroyed, so arguments it read earlier stay with it.
     */
    public static ScheduleFragment getInstance(){

        if (instance == null) {
            instance = new ScheduleFragment();
        }

        return instance;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check stops an older fragment being destroyed from clearing a newer one already
        // stored here.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_schedule;
    }

    @Override
    protected void bindView(View view) {
        viewSwitcher = view.findViewById(R.id.view_switcher);
        myScheduleButton = view.findViewById(R.id.my_schedule_button);
        eventProgramButton = view.findViewById(R.id.event_program_button);
        sheduleTabsContainer = view.findViewById(R.id.shedule_tabs_сontainer);
        timezoneContainer = view.findViewById(R.id.timezone_container);
        timezoneValue = view.findViewById(R.id.timezone_value);
        timezoneLabel = view.findViewById(R.id.timezone_label);
        scheduleToolbar = view.findViewById(R.id.schedule_toolbar);

        myScheduleButton.setOnClickListener(view1 -> myScheduleClick(view1));
        eventProgramButton.setOnClickListener(view1 -> eventProgramClick(view1));
    }

    @Override
    public void initResources(View view) {
        myScheduleButton.setText(App.data.getTranslation().scheduleButtonsMySchedule);
        eventProgramButton.setText(App.data.getTranslation().scheduleButtonsEventProgram);
        timezoneLabel.setText(App.data.getTranslation().allEventsTimezoneLabel);

        FontContainer.setFont(App.latoBold, myScheduleButton, eventProgramButton, timezoneValue);
        FontContainer.setFont(App.latoRegular, timezoneLabel);

        UIUtils.setBackgroundDrawableGlobalTint(myScheduleButton);
        UIUtils.setBackgroundDrawableGlobalTint(eventProgramButton);

        myScheduleButton.setTextColor(UIUtils.getTextGlobalColorList());
        eventProgramButton.setTextColor(UIUtils.getTextGlobalColorList());

        // These explicit colors replace the color list set just above and start with my schedule
        // drawn as selected; the click methods below set the colors again on every tab change.
        myScheduleButton.setTextColor(Color.WHITE);
        eventProgramButton.setTextColor(Properties.getInstance().getGlobalColor());

        // show the timezone value only when meeting times are shown in the local timezone
        if (App.shouldShowMeetingTimeInLocalTimezone()) {
            timezoneContainer.setVisibility(View.VISIBLE);
            // get the TimeZone id of the default TimeZone setting of the phone.
            timezoneValue.setText(TimeZone.getDefault().getID());
        }

        // The bus handlers are called directly with null events so startup gets the same state as
        // later events. This must run before the tab choice below, because myScheduleClick reads
        // the event program button's visibility.
        if (App.data.isEventProgramEmpty()) {
            hideEventProgram(null);
        } else {
            showEventProgram(null);
        }

        // Only 1 opens the event program; 0 or any other value, such as 5, opens my schedule.
        if (defaultTabToOpen == 1) {
            eventProgramClick(null);
        } else {
            myScheduleClick(null);
        }
        if (shouldHideTabs) {
            sheduleTabsContainer.setVisibility(View.GONE);
        } else {
            sheduleTabsContainer.setVisibility(View.VISIBLE);
        }

        if (shouldHideToolbar) {
            scheduleToolbar.setVisibility(View.GONE);
        } else {
            scheduleToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void retrieveData(Bundle bundle) {
        super.retrieveData(bundle);
        // Missing keys fall back to showing tabs and toolbar and opening my schedule.
        shouldHideTabs = bundle.getBoolean(ARGS_HIDE_TABS, false);
        defaultTabToOpen = bundle.getInt(ARGS_DEFAULT_TAB_TO_OPEN, 0);
        shouldHideToolbar = bundle.getBoolean(ARGS_HIDE_ENTIRE_TOOLBAR, false);
    }

    @Override
    public void setFragment() {

    }

    private void myScheduleClick(View view) {
        // The disabled button marks the selected tab, so clicking it again does nothing.
        myScheduleButton.setEnabled(false);
        eventProgramButton.setEnabled(true);

        // With the event program hidden, my schedule keeps the global color that hideEventProgram
        // set to match its removed background.
        if (eventProgramButton.getVisibility() == View.VISIBLE) {
            myScheduleButton.setTextColor(Color.WHITE);
        }
        eventProgramButton.setTextColor(Properties.getInstance().getGlobalColor());

        // Child 0 is the my schedule view and child 1 the event program view, matching the tab
        // mapping of ARGS_DEFAULT_TAB_TO_OPEN.
        viewSwitcher.setDisplayedChild(0);

        hideKeyboard();
    }

    private void eventProgramClick(View view) {
        myScheduleButton.setEnabled(true);
        eventProgramButton.setEnabled(false);

        eventProgramButton.setTextColor(Color.WHITE);
        myScheduleButton.setTextColor(Properties.getInstance().getGlobalColor());

        viewSwitcher.setDisplayedChild(1);

        hideKeyboard();
    }

    @Subscribe
    public void hideEventProgram(NoEventProgramEvent event) {
        eventProgramButton.setVisibility(View.GONE);
        // Saving only a non-null background means a second hide call, made after the background is
        // already null, does not overwrite the stored drawable.
        if (myScheduleButton.getBackground() != null) {
            myScheduleBackground = myScheduleButton.getBackground();
        }
        myScheduleButton.setBackground(null);
        myScheduleButton.setTextColor(Properties.getInstance().getGlobalColor());

        // With one tab left, the button becomes a plain label.
        myScheduleButton.setClickable(false);

        viewSwitcher.setDisplayedChild(0);
    }

    @Subscribe
    public void showEventProgram(EventProgramAvailableEvent event) {
        eventProgramButton.setVisibility(View.VISIBLE);
        // If hideEventProgram never ran, nothing was saved and the button's own background is left
        // as it is.
        if (myScheduleBackground != null) {
            myScheduleButton.setBackground(myScheduleBackground);
        }
        myScheduleButton.setClickable(true);
        // White text goes to my schedule only while it is the displayed tab; if the event program
        // is displayed, that button keeps the white text.
        if (viewSwitcher.getDisplayedChild() == 0) {
            myScheduleButton.setTextColor(Color.WHITE);
        }
    }

    @Subscribe
    public void onShowEventProgramAction(ActionOpenEventProgramEvent event) {
        eventProgramClick(null);
    }
}
