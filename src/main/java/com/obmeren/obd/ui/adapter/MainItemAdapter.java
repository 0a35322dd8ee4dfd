/*
 * The basic command row. Both texts are set on every bind, so updateView with a newer run of the
 * same command replaces the value shown.
 */
package com.obmeren.obd.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.obmeren.obd.R;
import com.obmeren.obd.obdcommands.commands.ObdCommand;

/**
 * One row per command: its name and its value with unit, or the error text of the last run.
 */
public class MainItemAdapter extends BaseItemAdapter<ObdCommand> {

    private static final String TAG = "MainItemAdapter";

    public MainItemAdapter(Context context, @LayoutRes int layoutRes, LinearLayout layout) {
        super(context, layoutRes, layout);
    }

    /**
     * No status check is made here; getCommandResult's text is shown whether the run worked or
     * failed. FreeItemAdapter may overwrite it afterwards.
     */
    @Override
    protected void bindView(View view, ObdCommand command) {
        ((TextView) view.findViewById(R.id.tv_item_name)).setText(command.getCommandName(context));
        ((TextView) view.findViewById(R.id.tv_item_value)).setText(command.getCommandResult(context));
    }
}
