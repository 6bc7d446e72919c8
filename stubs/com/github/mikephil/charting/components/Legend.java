// Stand-in for the chart library's Legend (not served by any registry): where the chart's legend
// (a colour square and label per slice, below the chart) is aligned.
package com.github.mikephil.charting.components;

public class Legend {

    public enum LegendHorizontalAlignment {
        LEFT, CENTER, RIGHT
    }

    private LegendHorizontalAlignment horizontalAlignment = LegendHorizontalAlignment.LEFT;

    public LegendHorizontalAlignment getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment alignment) {
        horizontalAlignment = alignment;
    }
}
