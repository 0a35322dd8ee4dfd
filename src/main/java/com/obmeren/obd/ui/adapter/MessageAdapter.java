package com.obmeren.obd.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

/**
 * Inflates one text row per message for a LinearLayout.
 */
public class MessageAdapter {

    private static final String TAG = "MessageAdapter";

    private final Context context;
    @LayoutRes
    private final int itemLayout;
    private final LinearLayout layout;

    public MessageAdapter(Context context, @LayoutRes int itemLayout, LinearLayout layout) {
        this.context = context;
        this.itemLayout = itemLayout;
        this.layout = layout;
    }

    /**
     * The row's root view is its TextView.
     */
    public View createItemView(String message) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(itemLayout, layout, false);
        view.setText("\u2022 " + message);
        return view;
    }

    public LinearLayout getLayout() {
        return layout;
    }
}
