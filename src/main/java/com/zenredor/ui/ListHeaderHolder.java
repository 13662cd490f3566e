/*
 * A view holder for a list section header; it sets the header's bold font once at construction and
 * lets the adapter change its text and width.
 */
package com.zenredor.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;

/**
 * Sticky section header of a list (item_header_text).
 */
public class ListHeaderHolder extends RecyclerView.ViewHolder {

    private TextView header;

    public ListHeaderHolder(View itemView) {
        super(itemView);
        header = itemView.findViewById(R.id.item_header_text_tv);
        FontContainer.setFont(App.latoBold, header);
    }

    public void setText(String text) {
        header.setText(text);
    }

    /**
     * The width is in pixels.
     */
    public void setWidth(int width) {
        header.setWidth(width);
    }
}
