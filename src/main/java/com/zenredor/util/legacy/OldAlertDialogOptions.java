/*
 * Holder whose package-private fields OldAlertDialog reads directly. Its setters fill it before
 * applyOldAlertDialogOptions runs.
 */
package com.zenredor.util.legacy;

import android.graphics.Typeface;

/**
 * Layout, texts and fonts of an OldAlertDialog.
 */
public class OldAlertDialogOptions {

    /**
     * Layout resource passed to setContentView; it stays 0 until setCustomTheme is called, so it
     * has to be set.
     */
    int customTheme;
    /**
     * Defaults to true, so a tap outside closes the dialog unless this is turned off.
     */
    boolean cancelOnTouchOutside = true;
    String title;
    String message;
    String leftText;
    String rightText;
    Typeface titleFont;
    Typeface messageFont;
    Typeface buttonFont;

    public void setCustomTheme(int layoutRes) {
        this.customTheme = layoutRes;
    }

    public void setCancelOnTouchOutside(boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
    }

    public void setStrings(String title, String message, String leftText, String rightText) {
        this.title = title;
        this.message = message;
        this.leftText = leftText;
        this.rightText = rightText;
    }

    public void setFonts(Typeface titleFont, Typeface messageFont, Typeface buttonFont) {
        this.titleFont = titleFont;
        this.messageFont = messageFont;
        this.buttonFont = buttonFont;
    }
}
