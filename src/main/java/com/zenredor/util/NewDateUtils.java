/*
 * One shared instance holds the current date and time patterns; init replaces them. Every
 * formatter builds its pattern from them, sometimes adding a weekday, and passes it to the private
 * format helper. Seconds are turned into milliseconds before formatting. A null timezone means the
 * device zone, which the methods without a timezone parameter always use.
 */
package com.zenredor.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Formats the app's dates with the date and time patterns of the settings or of the current
 * event. Unless named otherwise, times are Unix seconds.
 */
public class NewDateUtils {

    private static final NewDateUtils instance = new NewDateUtils();

    /**
     * These defaults are used until init receives non-empty patterns.
     */
    private String dateFormat = "dd MMM yyyy";
    private String timeFormat = "HH:mm";

    public static NewDateUtils getInstance() {
        return instance;
    }

    /**
     * An empty pattern keeps the one in use.
     */
    public void init(String dateFormat, String timeFormat) {
        if (!TextUtils.isEmpty(dateFormat)) {
            this.dateFormat = dateFormat;
        }
        if (!TextUtils.isEmpty(timeFormat)) {
            this.timeFormat = timeFormat;
        }
    }

    private static String format(String pattern, long millis, String timezone) {
        // A new formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe;
        // month and day names follow the device locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // TimeZone.getTimeZone returns GMT for an ID it does not know.
        format.setTimeZone(timezone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezone));
        return format.format(new Date(millis));
    }

    public String formatTime(long seconds) {
        return formatTime(seconds, null);
    }

    public String formatTime(long seconds, String timezone) {
        // Example: 90 seconds becomes 90000 ms, which the default pattern prints as 00:01 in GMT.
        return format(timeFormat, seconds * 1000L, timezone);
    }

    public String formatMeetingListDate(long seconds, String timezone) {
        // With the defaults the pattern is "EEEE, dd MMM yyyy": the full weekday name, a comma,
        // then the date.
        return format("EEEE, " + dateFormat, seconds * 1000L, timezone);
    }

    public String formatMeetingDetailsDate(long seconds, String timezone) {
        return format("EEEE " + dateFormat, seconds * 1000L, timezone);
    }

    public String formatHomefeedMeetingListDate(long seconds, String timezone) {
        // EEE gives the short weekday name.
        return format("EEE " + dateFormat, seconds * 1000L, timezone);
    }

    public String formatDetailedProfileMeetingDate(long seconds, String timezone) {
        return format(dateFormat + " " + timeFormat, seconds * 1000L, timezone);
    }

    public String formatChatMeetingTime(long seconds, String timezone) {
        return format(dateFormat + ", " + timeFormat, seconds * 1000L, timezone);
    }

    public String formatCreateMeetingDate(long seconds) {
        return format("EEEE " + dateFormat, seconds * 1000L, null);
    }

    /**
     * Today's messages show the time, older ones the date.
     */
    public String formatChatTime(long seconds, boolean isToday) {
        return format(isToday ? timeFormat : dateFormat, seconds * 1000L, null);
    }

    public String formatNotificationsDate(long seconds, boolean includeTime) {
        return format(includeTime ? dateFormat + " " + timeFormat : dateFormat, seconds * 1000L, null);
    }
}
