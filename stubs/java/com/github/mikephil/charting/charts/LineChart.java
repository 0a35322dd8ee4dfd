// Stand-in for MPAndroidChart v3.0.x: a View that keeps its LineData and draws each data set as a polyline.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

/**
 * The visible X window is (data width / scaleX) wide and ends at the x last passed to
 * moveViewToX (or at the data's last x); Y covers the data's min..max.
 */
public class LineChart extends View {

    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private LineData mData;
    private float mScaleX = 1f;
    private float mViewRightX = Float.NaN;

    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    /**
     * Handed out for set-up but never drawn; the library draws right axis labels unless that axis
     * is disabled.
     */
    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /**
     * Stored but never drawn; the library draws the description text on the chart.
     */
    public void setDescription(Description description) {
        mDescription = description;
    }

    public void setData(LineData data) {
        mData = data;
    }

    public LineData getData() {
        return mData;
    }

    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
    }

    /**
     * Sets the right edge of the visible X window; the library moves the window's left edge to
     * xValue instead.
     */
    public void moveViewToX(float xValue) {
        mViewRightX = xValue;
        invalidate();
    }

    /**
     * Only scaleX is used, multiplied into the X scale; the library also zooms Y by scaleY around
     * the pixel point x, y.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        mScaleX *= scaleX;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Null data draws nothing, where the library shows a no-data message.
        if (mData == null || mData.getDataSets().isEmpty()) {
            return;
        }
        float textPx = dp(mXAxis.getTextSize());
        float left = dp(40);
        float top = mLegend.isEnabled() ? textPx * 2 : dp(8);
        float right = getWidth() - dp(8);
        float bottom = getHeight() - (mXAxis.isEnabled() ? textPx * 2 : dp(8));
        if (right <= left || bottom <= top) {
            return;
        }

        float dataWidth = mData.getXMax() - mData.getXMin();
        float visibleWidth = dataWidth / mScaleX;
        if (visibleWidth <= 0) {
            visibleWidth = 1f;
        }
        float maxX = Float.isNaN(mViewRightX) ? mData.getXMax() : mViewRightX;
        float minX = maxX - visibleWidth;
        float minY = mData.getYMin();
        float maxY = mData.getYMax();
        if (maxY <= minY) {
            minY -= 1f;
            maxY += 1f;
        }

        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        mLinePaint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : mData.getDataSets()) {
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(dp(set.getLineWidth()));
            mPath.reset();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float px = left + (e.getX() - minX) / (maxX - minX) * (right - left);
                float py = bottom - (e.getY() - minY) / (maxY - minY) * (bottom - top);
                if (i == 0) {
                    mPath.moveTo(px, py);
                } else {
                    mPath.lineTo(px, py);
                }
            }
            canvas.drawPath(mPath, mLinePaint);
        }
        canvas.restore();

        mTextPaint.setTextSize(textPx);
        if (mAxisLeft.isEnabled()) {
            mTextPaint.setColor(mAxisLeft.getTextColor());
            canvas.drawText(label(mAxisLeft, maxY), 0, top + textPx, mTextPaint);
            canvas.drawText(label(mAxisLeft, minY), 0, bottom, mTextPaint);
        }
        if (mXAxis.isEnabled()) {
            mTextPaint.setColor(mXAxis.getTextColor());
            float step = Math.max(mXAxis.getGranularity(), (maxX - minX) / 4);
            for (float x = minX; x <= maxX; x += step) {
                float px = left + (x - minX) / (maxX - minX) * (right - left);
                String text = label(mXAxis, x);
                px = Math.min(px, getWidth() - mTextPaint.measureText(text));
                canvas.drawText(text, px, bottom + textPx * 1.5f, mTextPaint);
            }
        }
        if (mLegend.isEnabled()) {
            float x = left;
            for (ILineDataSet set : mData.getDataSets()) {
                mTextPaint.setColor(set.getColor());
                canvas.drawRect(x, textPx * 0.5f, x + textPx, textPx * 1.5f, mTextPaint);
                mTextPaint.setColor(mLegend.getTextColor());
                String text = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(text, x + textPx * 1.3f, textPx * 1.4f, mTextPaint);
                x += textPx * 2 + mTextPaint.measureText(text);
            }
        }
    }

    private String label(AxisBase axis, float value) {
        IAxisValueFormatter formatter = axis.getValueFormatter();
        return formatter != null ? formatter.getFormattedValue(value, axis) : String.valueOf(Math.round(value));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
