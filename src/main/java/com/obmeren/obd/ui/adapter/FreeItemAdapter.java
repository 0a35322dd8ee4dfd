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

    private View itemView;

    public FreeItemAdapter(Context context, @LayoutRes int layoutRes, LinearLayout layout) {
        super(context, layoutRes, layout);
    }

    @Override
    public View createItemView(ObdCommand command) {
        itemView = super.createItemView(command);
        hideValueIfLocked();
        return itemView;
    }

    @Override
    public void updateView(ObdCommand command) {
        super.updateView(command);
        hideValueIfLocked();
    }

    private void hideValueIfLocked() {
        if (itemView == null) {
            return;
        }
        Settings settings = Settings.getInstance(context);
        if (settings.isFree() && !settings.isFreezeFrameUnlocked()) {
            ((TextView) itemView.findViewById(R.id.tv_item_value)).setText(R.string.txt_value_in_full_version);
        }
    }
}
