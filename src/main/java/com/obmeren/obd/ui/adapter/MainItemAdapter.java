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

    private View itemView;

    public MainItemAdapter(Context context, @LayoutRes int layoutRes, LinearLayout layout) {
        super(context, layoutRes, layout);
    }

    @Override
    public View createItemView(ObdCommand command) {
        itemView = inflateItemView();
        updateView(command);
        return itemView;
    }

    @Override
    public void updateView(ObdCommand command) {
        if (itemView == null) {
            return;
        }
        ((TextView) itemView.findViewById(R.id.tv_item_name)).setText(command.getCommandName(context));
        ((TextView) itemView.findViewById(R.id.tv_item_value)).setText(command.getCommandResult(context));
    }
}
