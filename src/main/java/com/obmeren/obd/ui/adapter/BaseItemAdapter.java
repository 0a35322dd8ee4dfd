package com.obmeren.obd.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

/**
 * Builds one row of type T for a container. The caller adds the row returned by createItemView to
 * getLayout() and later refreshes it with updateView.
 */
public abstract class BaseItemAdapter<T> {

    protected final Context context;
    @LayoutRes
    protected final int layoutRes;
    protected final ViewGroup layout;

    public BaseItemAdapter(Context context, @LayoutRes int layoutRes, ViewGroup layout) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.layout = layout;
    }

    public abstract View createItemView(T item);

    public abstract void updateView(T item);

    public ViewGroup getLayout() {
        return layout;
    }

    /**
     * Inflates the row detached; the caller decides where it is added.
     */
    protected View inflateItemView() {
        return LayoutInflater.from(context).inflate(layoutRes, layout, false);
    }
}
