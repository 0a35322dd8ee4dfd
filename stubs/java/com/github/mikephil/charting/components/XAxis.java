// Stand-in for MPAndroidChart v3.0.x: the X axis.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
