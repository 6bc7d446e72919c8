// Stand-in for the chart library's Highlight (not served by any registry): a selected value. This
// chart draws no selection, so it carries nothing.
package com.github.mikephil.charting.highlight;

public class Highlight {
}
