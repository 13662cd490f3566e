/*
 * Draws a single floor button: a hidden oval in the main color that fills the view, under a
 * centered label. The label shows the translated short title for the language, or the floor name
 * when there is no translation. setLoading grows the oval and fades the text to white over 500 ms.
 * setSelected ends that fade and applies the final selected or unselected look.
 */
package io.pellatro.mapwizesdk.map.controller;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import io.pellatro.mapwizesdk.R;
import io.pellatro.mapwizesdk.api.Floor;
import io.pellatro.mapwizesdk.api.FloorTranslation;

public class FloorView extends FrameLayout {

    private Floor floor;

    private TextView label;
    private View selectionBackground;
    private boolean selected;
    private ObjectAnimator scaleAnimator;
    private ObjectAnimator textColorAnimator;
    private ColorStateList defaultTextColors;
    private String language;

    public FloorView(Context context, Floor floor, String language) {
        super(context);

        this.floor = floor;
        this.language = language;

        setupViews(context);
    }

    private void setupViews(Context context) {
        selectionBackground = new View(context);
        selectionBackground.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        GradientDrawable backgroundShape = new GradientDrawable();
        backgroundShape.setShape(GradientDrawable.OVAL);
        backgroundShape.setColor(ContextCompat.getColor(context, R.color.pellatro_main_color));
        selectionBackground.setBackground(backgroundShape);
        selectionBackground.setVisibility(View.INVISIBLE);

        addView(selectionBackground);

        label = new TextView(context);
        // Captured before any color change so the unselected look can be restored exactly.
        defaultTextColors = label.getTextColors();

        // A null translation for the language falls back to the floor's name.
        FloorTranslation translation = floor.getTranslation(language);

        if (translation != null) {
            label.setText(translation.getShortTitle());
        } else {
            label.setText(floor.getName());
        }

        label.setGravity(Gravity.CENTER);
        label.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        addView(label);
    }

    public Floor getFloor() {
        return floor;
    }

    public boolean getSelected() {
        return selected;
    }

    /**
     * Only animates; the selected flag keeps its value until setSelected is called.
     */
    public void setLoading() {
        PropertyValuesHolder pvhX = PropertyValuesHolder.ofFloat("scaleX", 0, 1);
        PropertyValuesHolder pvhY = PropertyValuesHolder.ofFloat("scaleY", 0, 1);
        scaleAnimator = ObjectAnimator.ofPropertyValuesHolder(selectionBackground, pvhX, pvhY);
        scaleAnimator.setDuration(500);
        scaleAnimator.start();

        // ArgbEvaluator blends each color channel; without it the ints would be interpolated as
        // plain numbers.
        textColorAnimator = ObjectAnimator.ofInt(label, "textColor", defaultTextColors.getDefaultColor(), Color.WHITE);
        textColorAnimator.setEvaluator(new ArgbEvaluator());
        textColorAnimator.setDuration(500);
        textColorAnimator.start();

        // Made visible at once so the scale from 0 shows from the start of the animation.
        selectionBackground.setVisibility(View.VISIBLE);
    }
    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (textColorAnimator != null) {
            // Ending the fade first means the explicit color set below is the one that remains.
            textColorAnimator.end();
        }
        if (selected) {
            selectionBackground.setVisibility(View.VISIBLE);
            label.setTextColor(Color.WHITE);

        } else {
            selectionBackground.setVisibility(View.INVISIBLE);
            // Restores the full captured ColorStateList, not just its default color.
            label.setTextColor(defaultTextColors);
        }

        // The scale animation is not ended here; only its reference is dropped.
        scaleAnimator = null;
        textColorAnimator = null;

    }
}
