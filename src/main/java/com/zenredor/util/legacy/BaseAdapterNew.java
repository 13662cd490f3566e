package com.zenredor.util.legacy;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * Base for list adapters: keeps the context and an inflater for the rows.
 */
public abstract class BaseAdapterNew extends BaseAdapter {

    protected Context mContext;
    protected LayoutInflater inflater;

    public BaseAdapterNew(Context context) {
        this.mContext = context;
        this.inflater = LayoutInflater.from(context);
    }

    public Context getContext() {
        return mContext;
    }

    protected void setList() {
    }
}
