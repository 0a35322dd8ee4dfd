// Stand-in for MPAndroidChart v3.0.x: the entries of one line with its label, colour and width.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet implements ILineDataSet {

    private final List<Entry> mValues;
    private final String mLabel;
    private int[] mColors = {Color.BLUE};
    private boolean mDrawValues = true;
    /**
     * This and mDrawValues are kept but never read, as the chart draws only lines; the library
     * draws circles and values unless turned off.
     */
    private boolean mDrawCircles = true;
    private float mLineWidth = 1f;
    private float mXMin, mXMax, mYMin, mYMax;

    public LineDataSet(List<Entry> values, String label) {
        mValues = values;
        mLabel = label;
        calcMinMax();
    }

    public void setColors(int... colors) {
        mColors = colors;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public boolean addEntry(Entry entry) {
        mValues.add(entry);
        calcMinMax();
        return true;
    }

    @Override
    public void calcMinMax() {
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (Entry e : mValues) {
            mXMin = Math.min(mXMin, e.getX());
            mXMax = Math.max(mXMax, e.getX());
            mYMin = Math.min(mYMin, e.getY());
            mYMax = Math.max(mYMax, e.getY());
        }
    }

    @Override
    public String getLabel() {
        return mLabel;
    }

    @Override
    public int getEntryCount() {
        return mValues.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return mValues.get(index);
    }

    @Override
    public int getColor() {
        return mColors[0];
    }

    @Override
    public float getLineWidth() {
        return mLineWidth;
    }

    @Override
    public float getXMin() {
        return mXMin;
    }

    @Override
    public float getXMax() {
        return mXMax;
    }

    @Override
    public float getYMin() {
        return mYMin;
    }

    @Override
    public float getYMax() {
        return mYMax;
    }
}
