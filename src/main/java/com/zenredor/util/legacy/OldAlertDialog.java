/*
 * A Dialog that takes its layout, texts and fonts from an OldAlertDialogOptions and wires two
 * buttons to an AlertListener. The constructor only stores the options and the listener. Nothing
 * is bound until applyOldAlertDialogOptions runs: it sets the content view from
 * options.customTheme, looks up four views by id, fills them and attaches the click handlers. The
 * layout given in the options must therefore contain all four of those ids.
 */
package com.zenredor.util.legacy;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenredor.R;
import com.zenredor.util.FontContainer;

/**
 * Two-button alert built from OldAlertDialogOptions; a button press closes it and tells the
 * listener.
 */
public class OldAlertDialog extends Dialog {

    private OldAlertDialogOptions options;
    private AlertListener listener;

    public interface AlertListener {
        void onLeftClicked();

        void onRightClicked();
    }

    public OldAlertDialog(Context context, OldAlertDialogOptions options, AlertListener listener) {
        super(context, R.style.DialogPopupStyle);
        this.options = options;
        this.listener = listener;
    }

    /**
     * Each call sets the content view again from scratch, then looks up, fills and rebinds all
     * four views.
     */
    public void applyOldAlertDialogOptions() {
        setContentView(options.customTheme);
        setCanceledOnTouchOutside(options.cancelOnTouchOutside);

        TextView title = findViewById(R.id.dialog_nalert_header_tv);
        TextView message = findViewById(R.id.dialog_nalert_message_tv);
        TextView left = findViewById(R.id.dialog_nalert_left_btn);
        TextView right = findViewById(R.id.dialog_nalert_right_btn);

        // A null or empty title hides the header entirely; a null message or button text is shown
        // as an empty TextView.
        if (TextUtils.isEmpty(options.title)) {
            title.setVisibility(View.GONE);
        } else {
            title.setText(options.title);
        }
        message.setText(options.message);
        left.setText(options.leftText);
        right.setText(options.rightText);

        // Each font is optional; a null leaves the typeface that the layout defines for that view.
        if (options.titleFont != null) {
            FontContainer.setFont(options.titleFont, title);
        }
        if (options.messageFont != null) {
            FontContainer.setFont(options.messageFont, message);
        }
        if (options.buttonFont != null) {
            FontContainer.setFont(options.buttonFont, left, right);
        }

        // dismiss runs before the callback, so the listener sees the dialog already closing; with
        // a null listener the button only closes it.
        left.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onLeftClicked();
            }
        });
        right.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onRightClicked();
            }
        });
    }
}
