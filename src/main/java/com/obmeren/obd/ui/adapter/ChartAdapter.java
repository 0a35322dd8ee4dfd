/*
 * Feeds chart lines from command results. Several adapters share one LinearChartManager and one
 * chart view, and each adapter owns the line at its position index. An adapter's first valid bind
 * creates its line with the command's name, and later binds add points. Each adapter counts its
 * own points against maxPoints.
 */
package com.obmeren.obd.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import com.github.mikephil.charting.data.Entry;
import com.obmeren.obd.chart.LinearChartManager;
import com.obmeren.obd.obdcommands.commands.ObdCommand;
import com.obmeren.obd.ui.activity.ChartsActivity;

/**
 * Draws one command's values as one line of the chart shared by all adapters of a play. X is the
 * time in ms since startTime, Y the command's numeric result. After maxPoints points the line
 * stops and the draw listener is told once.
 */
public class ChartAdapter extends BaseItemAdapter<ObdCommand> {

    private static final String TAG = "ChartAdapter";

    private final View chartLayout;
    private final int position;
    private final LinearChartManager chartManager;
    private final int maxPoints;
    private final ChartsActivity.DrawListener drawListener;
    /**
     * Set at construction and replaceable through setStartTime, which moves the zero of later X
     * values. For example, with startTime 1000 a result read at 1250 ms lands at x 250.
     */
    private long startTime;
    /**
     * Counts only drawn points; skipped failed reads do not count.
     */
    private int pointCount;
    private boolean isLineCreated;

    public ChartAdapter(Context context, @LayoutRes int layoutRes, ViewGroup layout, View chartLayout,
                        int position, LinearChartManager chartManager, int maxPoints,
                        ChartsActivity.DrawListener drawListener) {
        super(context, layoutRes, layout);
        this.chartLayout = chartLayout;
        this.position = position;
        this.chartManager = chartManager;
        this.maxPoints = maxPoints;
        this.drawListener = drawListener;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * The caller adds the returned view to the container. The shared chart is returned only while
     * it has no parent (to the first adapter with a result); the others get an empty view.
     */
    @Override
    public View createItemView(ObdCommand command) {
        itemView = chartLayout.getParent() == null ? chartLayout : new View(context);
        updateView(command);
        return itemView;
    }

    @Override
    protected void bindView(View view, ObdCommand command) {
        // Failed reads and points past the limit draw nothing.
        if (command.getResponseException() != null || pointCount >= maxPoints) {
            return;
        }
        // X is elapsed milliseconds turned into a float, and Y is the command's numeric result.
        Entry entry = new Entry(System.currentTimeMillis() - startTime, command.getNumericResult());
        if (isLineCreated) {
            chartManager.updateLine(position, entry);
        } else {
            // createLine runs once per adapter, with its first valid point; every later point goes
            // to updateLine at the same position.
            chartManager.createLine(position, entry, command.getCommandName(context));
            isLineCreated = true;
        }
        pointCount++;
        // Equality, not >=, fires onDrawFinished exactly once. With maxPoints 3, the third point
        // calls it and the early return drops all later results. With maxPoints 0 nothing is drawn
        // and the listener is never called.
        if (pointCount == maxPoints) {
            drawListener.onDrawFinished();
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
