/*
 * Binds the first-time schedule overlay's text and three buttons from a given view, then fills
 * them with translated strings and the bold font. Its close button posts a close event on the
 * default EventBus, turns off the first-time-on-meetings flag in the shared app data and starts an
 * asynchronous save.
 */
package com.zenredor.menu;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.action.ActionCloseFirstTimeScheduleOverlayEvent;
import com.zenredor.util.FontContainer;

import org.greenrobot.eventbus.EventBus;

class OverlayController {

    TextView text;
    Button button;
    Button myScheduleButton;
    Button eventProgramButton;
    View topLevelView;

    public OverlayController(final View v) {
        this.topLevelView = v;
        // The fields stay null until bindView assigns them, so it must run before any of the
        // setText calls below.
        bindView(topLevelView);
        text.setText(App.data.getTranslation().scheduleOverlayText);
        button.setText(App.data.getTranslation().scheduleOverlayButtonText);
        myScheduleButton.setText(App.data.getTranslation().scheduleButtonsMySchedule);
        eventProgramButton.setText(App.data.getTranslation().scheduleButtonsEventProgram);
        FontContainer.setFont(App.latoBold, myScheduleButton, eventProgramButton, button, text);
    }

    protected void bindView(final View v) {
        text = (TextView) v.findViewById (R.id.overlay_text);
        button = v.findViewById(R.id.overlay_button);
        eventProgramButton = v.findViewById(R.id.overlay_event_program_button);
        myScheduleButton = v.findViewById(R.id.overlay_my_schedule_button);

        button.setOnClickListener((view) -> {
            EventBus.getDefault().post(new ActionCloseFirstTimeScheduleOverlayEvent());
            // The flag is cleared in memory first, and the asynchronous save then writes the
            // change.
            App.data.setFirstTimeOnMeetings(false);
            App.getInstance().saveDataAsync();
        });
    }
}
