/*
 * Drives an MPAndroidChart LineChart that plots one line per position key and grows each line as
 * entries arrive. setStyleParamsToChart must run first because it loads the color array that
 * createLine indexes. createLine starts a line for a position, and updateLine appends to that
 * line, so updateLine needs an earlier createLine for the same position. Both methods scroll the
 * view to the newest x value, and the first createLine also triggers a one-time zoom.
 */
package com.obmeren.obd.chart;

import android.content.Context;
import android.graphics.Color;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.obmeren.obd.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinearChartManager {

    private final LineChart lineChart;

    private LineData dataLine;
    private XAxis xAxis;
    private YAxis yAxis;
    /**
     * Data sets in creation order; every createLine wraps this list in a new LineData.
     */
    private List<ILineDataSet> dataSets;
    private String[] allColors;

    private final float TEXT_SIZE = 10f;
    private final float LINE_WIDTH = 2f;

    /**
     * Guards zoomOnce so that the chart is zoomed only on the first createLine.
     */
    private boolean isZoom = false;

    private Map<Integer, LineDataSet> mapLineDataSets = new HashMap<>();


    public LinearChartManager(LineChart lineChart) {
        this.lineChart = lineChart;
        xAxis = lineChart.getXAxis();
        yAxis = lineChart.getAxisLeft();
        dataSets = new ArrayList<>();
    }


    public void setStyleParamsToChart(Context context) {

        allColors = context.getResources().getStringArray(R.array.line_colors);

        Legend chartLegend = lineChart.getLegend();
        chartLegend.setTextColor(Color.BLACK);
        chartLegend.setWordWrapEnabled(true);

        xAxis.setGranularity(1f);
        xAxis.setTextSize(TEXT_SIZE);
        xAxis.setTextColor(Color.GRAY);

        yAxis.setTextSize(TEXT_SIZE);
        yAxis.setTextColor(Color.GRAY);
        xAxis.setGranularity(1f);

        lineChart.getAxisRight().setEnabled(false);
        lineChart.setDescription(null);

        xAxis.setValueFormatter(getAxisValueFormatter(context));

    }

    public void createLine(int position, Entry entry, String commandName) {

        lineChart.moveViewToX(entry.getX());
        zoomOnce(entry);

        List<Entry> singleList = new ArrayList<>();
        singleList.add(entry);

        LineDataSet lineDataSet = new LineDataSet(singleList, commandName);
        // Colors follow the count of positions already mapped, so the third distinct position gets
        // allColors[2] and the array's length bounds how many lines can be created.
        int color = Color.parseColor(allColors[this.mapLineDataSets.size()]);
        lineDataSet.setColors(color);
        lineDataSet.setDrawValues(false);

        lineDataSet.setDrawCircles(false);

        lineDataSet.setLineWidth(LINE_WIDTH);

        mapLineDataSets.put(position, lineDataSet);
        dataSets.add(mapLineDataSets.get(position));

        dataLine = new LineData(dataSets);
        lineChart.setData(dataLine);
        lineChart.invalidate();
    }

    public void updateLine(int position, Entry entry) {

        lineChart.moveViewToX(entry.getX());
        mapLineDataSets.get(position).addEntry(entry);
        // Recomputes the bounds of the data and then of the chart, so the axes cover the appended
        // entry before the redraw.
        dataLine.notifyDataChanged();
        lineChart.notifyDataSetChanged();
        lineChart.invalidate();
    }

    private void zoomOnce(Entry entry) {

        if(isZoom) {
            return;
        }
        isZoom = true;

        float scaleX = 1.6f;
        float scaleY = 1f;

        float axisX = entry.getX();
        float axisY = entry.getY();

        // Stretches the x axis 1.6 times around the first entry's point and leaves y unscaled.
        lineChart.zoom(scaleX, scaleY, axisX, axisY);

    }

    private IAxisValueFormatter getAxisValueFormatter(final Context context) {
        return new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                try {
                    // Labels show the x value divided by 1000 and truncated, so 12500 becomes 12
                    // inside the ox_chart_value string; any failure gives an empty label instead
                    // of an exception.
                    return context
                            .getResources()
                            .getString(R.string.ox_chart_value, (int) (value / 1000));
                } catch (Exception ignored) {
                    return "";
                }
            }
        };
    }

}
