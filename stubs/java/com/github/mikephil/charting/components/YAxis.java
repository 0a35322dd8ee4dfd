// Stand-in for MPAndroidChart v3.0.x: a Y axis (left or right).
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
}
