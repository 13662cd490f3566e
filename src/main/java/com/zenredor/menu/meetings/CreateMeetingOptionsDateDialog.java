/*
 * Shows a date picker list for a meeting request, built on the shared dialog_meeting_options
 * layout. setDateList keeps the given list and fills the ListView with one formatted label per
 * date, in the same order. A tap uses its position to find the date, dismisses the dialog and
 * passes that date to the listener, if one is set.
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
import com.zenredor.util.retrofit.models.MeetingDate;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the offered dates of a meeting request; the chosen one goes to the listener.
 */
public class CreateMeetingOptionsDateDialog extends Dialog {

    public interface MeetingOptionDateListener {
        void didSelectDate(MeetingDate date);
    }

    private MeetingOptionDateListener listener;
    /**
     * Empty until setDateList; it then holds the caller's list itself, so later changes to that
     * list change which date a position returns.
     */
    private List<MeetingDate> items = new ArrayList<>();

    public CreateMeetingOptionsDateDialog(Context context) {
        super(context, R.style.DialogPopupStyle);
        setContentView(R.layout.dialog_meeting_options);
        TextView title = findViewById(R.id.meeting_options_title_tv);
        FontContainer.setFont(App.latoBold, title);
        title.setText(App.data.getTranslation().meetingsNewMeetingDateHeader);

        ListView list = findViewById(R.id.meeting_options_lv);
        // The position indexes items directly, because labels were built in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) {
                listener.didSelectDate(items.get(position));
            }
        });
    }

    public void setListener(MeetingOptionDateListener listener) {
        this.listener = listener;
    }

    public void setDateList(ArrayList<MeetingDate> list) {
        items = list;
        List<String> labels = new ArrayList<>();
        for (MeetingDate date : items) {
            // Each label is the date's long value formatted by NewDateUtils for this screen.
            labels.add(NewDateUtils.getInstance().formatCreateMeetingDate(date.getDateLong()));
        }
        ListView listView = findViewById(R.id.meeting_options_lv);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
    }
}
