/*
 * Lists the monitor tests of a monitor status command, one row each, using the same name and value
 * view ids as MainItemAdapter.
 */
package com.obmeren.obd.ui.adapter;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.obmeren.obd.R;
import com.obmeren.obd.obdcommands.commands.control.BaseMonitorStatusCommand;

/**
 * One row per monitor test: its name and its status.
 */
public class MonitorTestAdapter extends BaseItemAdapter<BaseMonitorStatusCommand.MonitorTest> {

    private static final String TAG = "MonitorTestAdapter";

    public MonitorTestAdapter(Context context, @LayoutRes int layoutRes, LinearLayout layout) {
        super(context, layoutRes, layout);
    }

    /**
     * Both texts are set on each bind, so a refreshed test replaces the old status. The status
     * text is resolved with the adapter's context.
     */
    @Override
    protected void bindView(View view, BaseMonitorStatusCommand.MonitorTest test) {
        ((TextView) view.findViewById(R.id.tv_item_name)).setText(test.getName());
        ((TextView) view.findViewById(R.id.tv_item_value)).setText(test.getStatus(context));
    }
}
