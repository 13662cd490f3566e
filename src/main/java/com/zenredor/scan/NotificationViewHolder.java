/*
 * Fills one notification row from its type and turns touches on it into listener calls. The
 * constructor sets the fonts, the name and a type-specific status text; any type above 2 falls to
 * the unknown-badge text. setGesture must be called afterwards to install a GestureDetector as the
 * row's touch listener.
 */
package com.zenredor.scan;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

/**
 * One scan result row (item_notification): the scanned name and what happened to the scan. Type
 * 0 is a matched badge, 1 a failed request, 2 a scan kept until the device is online, 3 an
 * unknown badge. A tap or a sideways swipe is reported to the listener.
 */
public class NotificationViewHolder {

    public interface OnGestureListener {
        void onGesturePressed(int status);

        void onGestureSwiped(String tag);
    }

    private final View view;
    private final int type;
    private final OnGestureListener listener;

    public NotificationViewHolder(View view, String name, int type, OnGestureListener listener) {
        this.view = view;
        this.type = type;
        this.listener = listener;

        ImageView typeIcon = view.findViewById(R.id.item_notification_type_iv);
        TextView nameText = view.findViewById(R.id.item_notification_name_tv);
        TextView typeText = view.findViewById(R.id.item_notification_type_tv);
        FontContainer.setFont(App.latoBold, nameText);
        FontContainer.setFont(App.latoRegular, typeText);

        nameText.setText(name);
        switch (type) {
            case 0:
                typeText.setText(App.data.getTranslation().scanActionLabel);
                // Only matched rows get the tinted icon.
                UIUtils.setImageGlobalTint(typeIcon);
                break;
            case 1:
                typeText.setText(App.data.getTranslation().scanActionError);
                break;
            case 2:
                typeText.setText(App.data.getTranslation().scanListWaitingForConnection);
                break;
            default:
                typeText.setText(App.data.getTranslation().gripLoginCodeNotFound);
                break;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setGesture() {
        final GestureDetector detector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture, so the detector also sees the later tap and
                // fling events.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Passes the row's type as the status.
                listener.onGesturePressed(type);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A fling counts as a swipe only when it is more horizontal than vertical.
                // Velocity x 1200 with y 300 is a swipe; x 200 with y 900 is not and returns
                // false.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    // The tag is read at fling time, so the tag the view holds at that moment is
                    // the one reported.
                    listener.onGestureSwiped((String) view.getTag());
                    return true;
                }
                return false;
            }
        });
        // The listener returns the detector's answer, so the row consumes the touches the detector
        // claims.
        view.setOnTouchListener((v, event) -> detector.onTouchEvent(event));
    }
}
