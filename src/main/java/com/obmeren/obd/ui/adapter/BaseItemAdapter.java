/*
 * Base for adapters that build rows for a plain container instead of a list view. createItemView
 * inflates the row and stores it in itemView. updateView rebinds that same view through the
 * subclass's bindView, so one adapter instance serves one row at a time.
 */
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
    private final int layoutRes;
    private final ViewGroup layout;
    /**
     * Holds the row created last. updateView does nothing before createItemView has run.
     */
    protected View itemView;

    public BaseItemAdapter(Context context, @LayoutRes int layoutRes, ViewGroup layout) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.layout = layout;
    }

    /**
     * Inflates the row detached (the caller adds it) and fills it.
     */
    public View createItemView(T item) {
        // Passing the container as parent, even when detached, lets the row's root layout params
        // be built for that container.
        itemView = LayoutInflater.from(context).inflate(layoutRes, layout, false);
        updateView(item);
        return itemView;
    }

    public void updateView(T item) {
        if (itemView != null) {
            bindView(itemView, item);
        }
    }

    protected abstract void bindView(View view, T item);

    public ViewGroup getLayout() {
        return layout;
    }
}
