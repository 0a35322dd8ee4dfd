/*
 * Turns strings into bulleted rows, prefixing each message with a bullet character and a space.
 */
package com.obmeren.obd.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

/**
 * One bullet row per message for a LinearLayout; the row's root view is its TextView.
 */
public class MessageAdapter extends BaseItemAdapter<String> {

    private static final String TAG = "MessageAdapter";

    public MessageAdapter(Context context, @LayoutRes int itemLayout, LinearLayout layout) {
        super(context, itemLayout, layout);
    }

    /**
     * The cast works only if the item layout's root is a TextView.
     */
    @Override
    protected void bindView(View view, String message) {
        ((TextView) view).setText("\u2022 " + message);
    }
}
