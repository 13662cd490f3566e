/*
 * A ScrollView whose touch handling can be switched off at runtime. While setScroll(false) holds,
 * it neither claims touches from its children nor consumes its own, so a parent can take the
 * gesture.
 */
package com.zenredor.menu.swipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * ScrollView on a swipe card; scrolling can be switched off so the card deck gets the touches.
 */
public class SwipeScrollView extends ScrollView {

    /**
     * Starts true, so the view scrolls normally until setScroll(false) is called.
     */
    private boolean scrollEnabled = true;

    public SwipeScrollView(Context context) {
        super(context);
    }

    public SwipeScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScroll(boolean enabled) {
        this.scrollEnabled = enabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrollEnabled && super.onInterceptTouchEvent(ev);
    }
}
