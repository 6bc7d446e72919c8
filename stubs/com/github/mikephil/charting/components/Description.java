// Stand-in for the chart library's Description (not served by any registry): the chart's
// description text switch. This chart has no description text, so nothing is drawn either way.
package com.github.mikephil.charting.components;

public class Description {

    public void setEnabled(boolean enabled) {
    }
}
