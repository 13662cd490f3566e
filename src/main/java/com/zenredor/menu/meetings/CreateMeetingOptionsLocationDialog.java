/*
 * Shows a location picker list for a meeting request, built on the shared dialog_meeting_options
 * layout. setLocationList keeps the given list and fills the ListView with each location's name,
 * in the same order. A tap uses its position to find the location, dismisses the dialog and passes
 * that location to the listener, if one is set.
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
import com.zenredor.util.retrofit.models.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the offered locations of a meeting request; the chosen one goes to the listener.
 */
public class CreateMeetingOptionsLocationDialog extends Dialog {

    public interface MeetingOptionLocationListener {
        void didSelectLocation(Location location);
    }

    private MeetingOptionLocationListener listener;
    /**
     * Empty until setLocationList; it then holds the caller's list itself, not a copy.
     */
    private List<Location> items = new ArrayList<>();

    public CreateMeetingOptionsLocationDialog(Context context) {
        super(context, R.style.DialogPopupStyle);
        setContentView(R.layout.dialog_meeting_options);
        TextView title = findViewById(R.id.meeting_options_title_tv);
        FontContainer.setFont(App.latoBold, title);
        title.setText(App.data.getTranslation().meetingsNewMeetingLocationHeader);

        ListView list = findViewById(R.id.meeting_options_lv);
        // The position maps straight into items, since the labels follow the same order.
        list.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) {
                listener.didSelectLocation(items.get(position));
            }
        });
    }

    public void setListener(MeetingOptionLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationList(ArrayList<Location> list) {
        items = list;
        List<String> labels = new ArrayList<>();
        for (Location location : items) {
            // Only the name is shown, so two locations with equal names look alike in the list.
            labels.add(location.getLocationName());
        }
        ListView listView = findViewById(R.id.meeting_options_lv);
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, labels));
    }
}
