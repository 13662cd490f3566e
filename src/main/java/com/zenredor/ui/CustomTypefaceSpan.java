/*
 * A span that applies a Typeface object both when measuring and when drawing, so text width and
 * rendering agree. Neither override uses the family name passed to the parent.
 */
package com.zenredor.ui;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws with a given Typeface instead of a font family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeFace(ds, newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeFace(paint, newType);
    }

    private static void applyCustomTypeFace(Paint paint, Typeface tf) {
        int oldStyle = paint.getTypeface() != null ? paint.getTypeface().getStyle() : 0;
        // Styles the typeface lacks are faked.
        int fake = oldStyle & ~tf.getStyle();
        // Example: with bold paint and a regular tf, BOLD is left in fake and fake bold is
        // switched on. These flags are only set here, never cleared.
        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }
        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }
        paint.setTypeface(tf);
    }
}
