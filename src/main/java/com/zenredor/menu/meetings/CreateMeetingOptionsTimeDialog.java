/*
 * Shows a time slot picker list for a meeting request, built on the shared dialog_meeting_options
 * layout. setTimeList keeps the given slots and fills the ListView with one "start - end" label
 * per slot, in the same order. A tap uses its position to find the slot, dismisses the dialog and
 * passes that slot to the listener, if one is set.
 */
package com.zenredor.menu.meetings;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.retrofit.models.Timeslot;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the offered time slots of a meeting request; the chosen one goes to the listener.
 */
public class CreateMeetingOptionsTimeDialog extends Dialog {

    public interface MeetingOptionTimeListener {
        void didSelectTime(Timeslot timeslot);
    }

    private MeetingOptionTimeListener listener;
    /**
     * Empty until setTimeList; it then holds the caller's list itself, not a copy.
     */
    private List<Timeslot> items = new ArrayList<>();

    public CreateMeetingOptionsTimeDialog(Context context) {
        super(context, R.style.DialogPopupStyle);
        setContentView(R.layout.dialog_meeting_options);
        TextView title = findViewById(R.id.meeting_options_title_tv);
        FontContainer.setFont(App.latoBold, title);
        title.setText(App.data.getTranslation().meetingsNewMeetingTimeHeader);

        ListView list = findViewById(R.id.meeting_options_lv);
        // The position indexes items, matching the order in which the labels were built.
        list.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) {
                listener.didSelectTime(items.get(position));
            }
        });
    }

    public void setListener(MeetingOptionTimeListener listener) {
        this.listener = listener;
    }

    public void setTimeList(ArrayList<Timeslot> list) {
        items = list;
        List<String> labels = new ArrayList<>();
        for (Timeslot timeslot : items) {
            // Start and end are each formatted by NewDateUtils.formatTime and joined with " - ".
            labels.add(NewDateUtils.getInstance().formatTime(timeslot.getTimeStart()) + " - " + NewDateUtils.getInstance().formatTime(timeslot.getTimeEnd()));
        }
        ListView listView = findViewById(R.id.meeting_options_lv);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
    }
}
