// Stand-in for MPAndroidChart v3.0.x: the legend (one label per data set).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    private boolean mWordWrapEnabled;

    public void setWordWrapEnabled(boolean enabled) {
        // Stored but never read; the library wraps legend entries onto new lines when this is set.
        mWordWrapEnabled = enabled;
    }
}
