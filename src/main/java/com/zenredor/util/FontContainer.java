package com.zenredor.util;

import android.graphics.Typeface;
import android.widget.TextView;

public class FontContainer {

    public static void setFont(Typeface typeface, TextView... views) {
        // Callers pass views that a layout may lack (CreateMeetingFragment's comment header is never bound).
        for (TextView view : views) {
            if (view != null) {
                view.setTypeface(typeface);
            }
        }
    }
}
