/*
 * Fills the rows of an event programme search list, one row per session, showing its title, track
 * colour, start and end times, day label, speakers, track and room. The adapter gives each holder
 * its item and the item just above it, so the holder can hide the day label when both fall on the
 * same calendar day, which makes the rows read as day groups. Each holder keeps its own date
 * formatters, and setData resets their time zone on every bind before the same-day check reads it.
 * Tapping a row hides the keyboard and opens the session details screen for the item last bound to
 * that row.
 */
package com.zenredor.lists;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.models.EventProgramItem;
import com.zenredor.util.retrofit.models.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EventProgramSearchAdapter
        extends RecyclerView.Adapter<EventProgramSearchAdapter.EventProgramSearchViewHolder> {

    /**
     * Replaced as a whole by setEventProgramItems; the list is read, never changed, by this
     * adapter.
     */
    private List<EventProgramItem> eventProgramItems = new ArrayList<>();
    private int selectedIndex;

    @Override
    public EventProgramSearchViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_event_search, parent, false);
        return new EventProgramSearchViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final EventProgramSearchViewHolder holder, final int position) {
        EventProgramItem item = eventProgramItems.get(position);
        EventProgramItem previousItem = null;
        // The first row has no row above it, so previousItem stays null and isSameDayAsPrevious
        // returns false, which keeps the first day label visible.
        if (position != 0) {
            previousItem = eventProgramItems.get(position - 1);
        }
        holder.setData(item, previousItem);
    }

    @Override
    public int getItemCount() {
        return eventProgramItems.size();
    }

    public void setEventProgramItems(List<EventProgramItem> eventProgramItems) {
        // A null list becomes an empty immutable list, so getItemCount returns zero rather than
        // failing.
        this.eventProgramItems = eventProgramItems != null ? eventProgramItems : Collections.<EventProgramItem>emptyList();
    }

    static class EventProgramSearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView title;
        TextView description;
        TextView dateText;
        TextView timeText;
        TextView location;
        View locationIcon;
        EventProgramItem item;
        EventProgramItem previousItem;
        /**
         * Uses the same time zone as the row's time strings, set on every bind.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("d\nMMM");
        private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        View colorDivider;
        TextView trackName;
        View trackNameDivider;

        public EventProgramSearchViewHolder(View itemView) {
            super(itemView);
            bindView(itemView);

            itemView.setOnClickListener(this);

            FontContainer.setFont(App.latoBold, title, dateText);
        }

        protected void bindView(View view) {
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            colorDivider = view.findViewById(R.id.color_divider);
            timeText = view.findViewById(R.id.time_text);
            location = view.findViewById(R.id.location);
            locationIcon = view.findViewById(R.id.location_icon);
            trackNameDivider = view.findViewById(R.id.track_name_divider);
            trackName = view.findViewById(R.id.track_name);
            dateText = view.findViewById(R.id.date_text);
        }

        /**
         * The time zone must be set on dateFormat before isSameDayAsPrevious runs, because that
         * check builds its calendars from dateFormat's zone.
         */
        private void setData(final EventProgramItem item, EventProgramItem previousItem) {
            this.item = item;
            this.previousItem = previousItem;

            title.setText(item.getName());

            location.setText(item.getSessionLocation());

            int trackColor = UIUtils.getTrackColor(this.item);
            colorDivider.setBackgroundColor(trackColor);

            try {
                // Item times are epoch seconds; multiplying by the long 1000L gives milliseconds
                // in long arithmetic.
                Date startDate = new Date(this.item.getDateStart() * 1000L);
                Date endDate = new Date(this.item.getDateEnd() * 1000L);

                String timeZone = this.item.getTimezone();
                // The local-time setting overrides the session's own zone for both the time range
                // and the day label.
                if (App.shouldShowMeetingTimeInLocalTimezone()) {
                    timeZone = TimeZone.getDefault().getID();
                }
                // A null or empty zone leaves timeFormat, and puts dateFormat, on the device default.
                if (!TextUtils.isEmpty(timeZone)) {
                    timeFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
                    dateFormat.setTimeZone(TimeZone.getTimeZone(timeZone));
                } else {
                    dateFormat.setTimeZone(TimeZone.getDefault());
                }

                // The time range text comes from NewDateUtils with the same zone string, so a null
                // or empty zone is passed on to it unchanged.
                String startTime = NewDateUtils.getInstance().formatTime(this.item.getDateStart(), timeZone);
                String endTime = NewDateUtils.getInstance().formatTime(this.item.getDateEnd(), timeZone);
                String timeString = startTime + " - " + endTime;
                timeText.setText(timeString);

                int visibility = View.VISIBLE;

                // For example, if the row above ends on 4 Dec at 17:00 and this one starts on 4
                // Dec at 18:00 in the same zone, the label is hidden. INVISIBLE keeps the label's
                // space, so titles stay lined up under a shown label.
                if (isSameDayAsPrevious(startDate, previousItem)) {
                    // hide date text
                    visibility = View.INVISIBLE;
                }
                dateText.setVisibility(visibility);

                // result example: 4\nDec
                String date = dateFormat.format(startDate);
                dateText.setText(date);

                long now = System.currentTimeMillis();
                long endTime1 = endDate.getTime();
            } catch (Exception e) {
                // in case of an error in the time parsing show this message
                timeText.setText("{Time\nerror}");
            }

            // Builds the speaker line, for example "Ann (Acme), Bob and Cid", with the separators
            // and the company names drawn in the grey-purple colour and the names in the default
            // colour.
            SpannableStringBuilder sb = new SpannableStringBuilder("");
            int textColor = itemView.getResources().getColor(R.color.greyish_purple);
            if (this.item.getSpeakers() != null) {
                for (int i = 0; i < this.item.getSpeakers().size(); i++) {
                    User user = (User) this.item.getSpeakers().get(i);
                    if (i > 0) {
                        int spanStart = sb.length();
                        // The last speaker gets " and " and earlier ones get ", ", so two speakers
                        // read "Ann and Bob".
                        if (i == this.item.getSpeakers().size() - 1) {
                            sb.append(" and ");
                        } else {
                            sb.append(", ");
                        }
                        int spanEnd = sb.length();
                        sb.setSpan(new ForegroundColorSpan(textColor), spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }

                    // A speaker with no name adds no text of their own, so nothing from them
                    // appears besides the separator added above.
                    if (user.getName() != null) {
                        sb.append(user.getName());
                        if (!TextUtils.isEmpty(user.getCompanyName())) {
                            int start = sb.length();
                            sb.append(" (").append(user.getCompanyName()).append(")");
                            int end = sb.length();
                            sb.setSpan(new ForegroundColorSpan(textColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
            description.setText(sb);

            // The track label and its divider are shown or hidden together, and both take the
            // track colour used for the side divider.
            if (TextUtils.isEmpty(this.item.getSessionTrackName())) {
                trackName.setVisibility(View.GONE);
                trackNameDivider.setVisibility(View.GONE);
            } else {
                trackName.setVisibility(View.VISIBLE);
                trackName.setText(this.item.getSessionTrackName());
                trackName.setTextColor(trackColor);
                trackNameDivider.setVisibility(View.VISIBLE);
                UIUtils.setBackgroundDrawableTint(trackNameDivider, trackColor);
            }

            // validate location before attempting to use it
            if (TextUtils.isEmpty(this.item.getSessionLocation())) {
                location.setVisibility(View.GONE);
                locationIcon.setVisibility(View.GONE);
            } else {
                location.setVisibility(View.VISIBLE);
                location.setText(this.item.getSessionLocation());
                locationIcon.setVisibility(View.VISIBLE);
            }

            FontContainer.setFont(App.latoRegular, location, description, timeText, trackName);
        }

        /**
         * This compares the start of this item with the end of the item above, by day of year and
         * year in dateFormat's zone. Checking the year as well keeps, for example, 5 Jan of two
         * different years from matching.
         */
        private boolean isSameDayAsPrevious(Date date, EventProgramItem previousItem) {
            if (previousItem == null) {
                return false;
            }

            Date previousDate = new Date(previousItem.getDateEnd() * 1000L);
            Calendar c1 = Calendar.getInstance(dateFormat.getTimeZone());
            Calendar c2 = Calendar.getInstance(dateFormat.getTimeZone());
            c1.setTime(date);
            c2.setTime(previousDate);

            return c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR) &&
                    c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
        }

        @Override
        public void onClick(View v) {
            // The session is passed both by id and as a parcelable, under the keys that
            // SessionDetailsFragment reads its arguments from.
            MainFragmentActivity.getInstance().hideKeyboard();
            SessionDetailsFragment sessionFragment = new SessionDetailsFragment();
            Bundle args = new Bundle();
            args.putString("ARGS_SESSION_ID", item.getId());
            args.putParcelable("ARGS_SESSION", item);
            MainFragmentActivity.getInstance().addFragment(sessionFragment, args, MeetingFragment.class.getName(), "Right", "Right");
        }
    }
}
