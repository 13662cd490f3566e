package com.zenredor.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView holder that binds one model of type T.
 */
public abstract class ViewHolderBase<T> extends RecyclerView.ViewHolder {

    public ViewHolderBase(View itemView) {
        super(itemView);
    }

    public abstract void setData(T data, int position);
}
