package io.pellatro.mapwizesdk.map.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import io.pellatro.mapwizesdk.R;
import io.pellatro.mapwizesdk.api.Floor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A vertical, scrollable column of round floor buttons, one per floor, with only one shown as
 * selected.
 */
public class FloorControllerView extends ScrollView {

    public interface OnFloorClickListener {
        void onFloorClick(Floor floor);
    }

    private int buttonSize = 0;
    private LinearLayout container;
    private OnFloorClickListener floorClickListener;


    public FloorControllerView(Context context) {
        super(context);
        initView();
    }

    public FloorControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FloorControllerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setVerticalScrollBarEnabled(false);
        this.buttonSize = (int) getContext().getResources().getDimension(R.dimen.pellatro_ui_floor_button_size);
        this.container = new LinearLayout(getContext());
        // The container is fixed to the button width from the dimension resource.
        this.container.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, LinearLayout.LayoutParams.WRAP_CONTENT));
        this.container.setOrientation(LinearLayout.VERTICAL);
        this.container.setBackgroundColor(Color.TRANSPARENT);
        // With few floors, the buttons sit at the bottom of the column.
        this.container.setVerticalGravity(Gravity.BOTTOM);
        this.addView(this.container);
    }

    /**
     * Change the layout depending on the current Floor
     *  - Display the current floor as selected
     *
     * @param currentFloor New floor to display
     */
    public void onFloorChange(Floor currentFloor) {
        for (int i = 0; i < container.getChildCount(); i++) {
            final FloorView btnFloor = (FloorView) container.getChildAt(i);
            final Double floorNumber = btnFloor.getFloor().getNumber();
            // A null floor deselects every button.
            if (currentFloor != null && currentFloor.getNumber().equals(floorNumber)) {
                if (!isInDrawingRect(btnFloor)) {
                    // post queues the scroll on the UI thread instead of scrolling during this
                    // loop.
                    post(() -> smoothScrollTo(0, btnFloor.getTop()));
                }
                btnFloor.setSelected(true);
            } else {
                btnFloor.setSelected(false);
            }
        }
    }

    /**
     * The target button plays its loading animation while all others are deselected. onFloorChange
     * later sets the final state.
     */
    public void onFloorWillChange(Floor willFloor) {
        for (int i = 0; i < container.getChildCount(); i++) {
            final FloorView btnFloor = (FloorView) container.getChildAt(i);
            final Double floorNumber = btnFloor.getFloor().getNumber();
            if (willFloor != null && willFloor.getNumber().equals(floorNumber)) {
                btnFloor.setLoading();
            } else {
                btnFloor.setSelected(false);
            }
        }
    }

    /**
     * Change the layout depending on the available floors
     *  - Only add the available floor in the layout
     *
     * @param floors Floor list available
     * @param activated Whether the floors are displayed or not
     * @param languageCode Language Code
     */
    public void onFloorsChange(List<Floor> floors, boolean activated, String languageCode) {

        // Remove floor view
        container.removeAllViews();

        // Inactive means an empty control: the old buttons are already removed.
        if (!activated) {
            return;
        }

        // Create new floor view
        List<Floor> reversedFloorList = new ArrayList<>(floors);
        // Reversing puts the last floor of the given list at the top of the column.
        Collections.reverse(reversedFloorList);
        for (Floor floor : reversedFloorList) {
            final FloorView btnFloor = new FloorView(this.getContext(), floor, languageCode);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(buttonSize, buttonSize);
            // Margins and elevation are raw pixels, not dp.
            params.setMargins(0, 5, 0, 5);
            btnFloor.setElevation(4);
            btnFloor.setLayoutParams(params);
            btnFloor.setBackgroundResource(R.drawable.pellatro_circle_view);
            btnFloor.setOnClickListener(v -> {
                final Floor currentFloor = ((FloorView) v).getFloor();
                // setOnFloorClickListener must be called before any button is clicked. This
                // handler does not check for null.
                floorClickListener.onFloorClick(currentFloor);
            });
            container.addView(btnFloor);
        }
    }

    /**
     * Set a listener when a floor button is clicked
     *
     * @param listener The listener to add
     */
    public void setOnFloorClickListener(OnFloorClickListener listener) {
        this.floorClickListener = listener;
    }

    /**
     * Smooth scroll when a floor is selected, only when the selected floor button
     * is outside the visible area
     */
    public void smoothScroll() {
        for (int i = 0; i < container.getChildCount(); i++) {
            final FloorView btnFloor = (FloorView) container.getChildAt(i);
            // Only the first selected button that is out of view is scrolled to.
            if (btnFloor.getSelected() && !isInDrawingRect(btnFloor)) {
                post(() -> smoothScrollTo(0, btnFloor.getTop()));
                return;
            }
        }
    }

    /**
     * Check if a view is inside the visible area of this view
     *
     * @param childView The view to check
     * @return true if is visible, false otherwise
     */
    private boolean isInDrawingRect(View childView) {
        Rect rect = new Rect();
        this.getDrawingRect(rect);

        // getY is measured inside the container, which scrolls as one child. It can therefore be
        // compared with the drawing rect.
        final float boundLowerY = childView.getY();
        final float boundUpperY = boundLowerY + childView.getHeight();
        // The comparisons are strict. For example, with a rect from 0 to 300, a 60 px button at y
        // 250 ends at 310 and counts as not visible.
        return rect.top < boundLowerY && rect.bottom > boundUpperY;
    }

}
