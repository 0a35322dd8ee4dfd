/*
 * Backs a multi-choice list view. Each position shows the name of the command at that index of the
 * given list. This adapter never sets the check mark; only the text of a row is written here.
 */
package com.obmeren.obd.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.obmeren.obd.obdcommands.commands.ObdCommand;

import java.util.List;

/**
 * Multi-choice rows of command names. The list is the caller's own, so changes to it show after
 * notifyDataSetChanged.
 */
public class LiveDataParamsAdapter extends BaseAdapter {

    private static final String TAG = "LiveDataParamsAdapter";

    private final Context context;
    private final List<ObdCommand> commands;

    public LiveDataParamsAdapter(Context context, List<ObdCommand> commands) {
        this.context = context;
        this.commands = commands;
    }

    @Override
    public int getCount() {
        return commands.size();
    }

    @Override
    public ObdCommand getItem(int position) {
        return commands.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they change when items move in the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row root is a CheckedTextView: the list's click handler casts the row to it.
        CheckedTextView row = (CheckedTextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(
                        android.R.layout.simple_list_item_multiple_choice, parent, false));
        row.setText(getItem(position).getCommandName(context));
        return row;
    }
}
