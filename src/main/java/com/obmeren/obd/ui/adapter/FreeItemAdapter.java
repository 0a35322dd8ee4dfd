/*
 * Binds a row like MainItemAdapter, then replaces the value text with a full-version notice when
 * the settings say the app is free and the freeze frame is locked.
 */
package com.obmeren.obd.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.obmeren.obd.R;
import com.obmeren.obd.data.Settings;
import com.obmeren.obd.obdcommands.commands.ObdCommand;

/**
 * A row past the free version's limit: the command's name, and its value only in the full version
 * or once the freeze frame is unlocked.
 */
public class FreeItemAdapter extends MainItemAdapter {

    private static final String TAG = "FreeItemAdapter";

    public FreeItemAdapter(Context context, @LayoutRes int layoutRes, LinearLayout layout) {
        super(context, layoutRes, layout);
    }

    @Override
    protected void bindView(View view, ObdCommand command) {
        // The base bind runs first so the name is always set, and the value text is then
        // overwritten. The settings are read on every bind, so after an unlock real values appear
        // at the next update.
        super.bindView(view, command);
        Settings settings = Settings.getInstance(context);
        if (settings.isFree() && !settings.isFreezeFrameUnlocked()) {
            ((TextView) view.findViewById(R.id.tv_item_value)).setText(R.string.txt_value_in_full_version);
        }
    }
}
