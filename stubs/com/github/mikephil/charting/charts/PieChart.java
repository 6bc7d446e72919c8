// Stand-in for the chart library's PieChart (not served by any registry): a View that draws its
// data set's slices in their colours, starting at the rotation angle and going clockwise, with the
// formatted value of each slice on it and a legend (colour square + label per slice) below.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;
import java.util.Locale;

public class PieChart extends View {

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final float density;

    private PieData data;
    /** Extra space around the chart in dp: left, top, right, bottom. */
    private final float[] extraOffsets = new float[4];
    private float rotationAngle = 270f;
    private boolean drawHole = true;
    private float entryLabelTextSize = 13f;

    private final Paint slicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF circle = new RectF();

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        slicePaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left;
        extraOffsets[1] = top;
        extraOffsets[2] = right;
        extraOffsets[3] = bottom;
        invalidate();
    }

    /** This chart has no touch-rotation fling; nothing to set. */
    public void setDragDecelerationFrictionCoef(float coef) {
    }

    /** Whether the centre is cut out (a ring of half the radius). */
    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
        invalidate();
    }

    /** Angle in degrees (0 = three o'clock, clockwise) at which the first slice starts. */
    public void setRotationAngle(float angle) {
        rotationAngle = angle;
        invalidate();
    }

    /** This chart never rotates by touch. */
    public void setRotationEnabled(boolean enabled) {
    }

    /** Draws the chart; no animation is played. */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    /** Size in dp of the slice names drawn under the values; 0 hides them. */
    public void setEntryLabelTextSize(float size) {
        entryLabelTextSize = size;
        invalidate();
    }

    public PieData getData() {
        return data;
    }

    public void setData(PieData data) {
        this.data = data;
        invalidate();
    }

    public void clear() {
        data = null;
        invalidate();
    }

    /** Selection is not drawn, so there is nothing to change. */
    public void highlightValues(Highlight[] highlights) {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || data.getDataSet() == null) return;
        PieDataSet dataSet = data.getDataSet();
        List<PieEntry> entries = dataSet.getEntries();
        if (entries.isEmpty()) return;

        float left = getPaddingLeft() + extraOffsets[0] * density;
        float top = getPaddingTop() + extraOffsets[1] * density;
        float right = getWidth() - getPaddingRight() - extraOffsets[2] * density;
        float bottom = getHeight() - getPaddingBottom() - extraOffsets[3] * density;

        float legendTextSize = 11f * density;
        float legendForm = 8f * density;
        float legendHeight = legendTextSize * 2f;
        float chartBottom = bottom - legendHeight;
        viewPortHandler.getContentRect().set(left, top, right, chartBottom);

        float radius = Math.min(right - left, chartBottom - top) / 2f;
        if (radius > 0) {
            drawSlices(canvas, dataSet, entries, (left + right) / 2f, (top + chartBottom) / 2f, radius);
        }
        drawLegend(canvas, dataSet, entries, left, right, bottom - legendHeight / 2f, legendTextSize, legendForm);
    }

    private void drawSlices(Canvas canvas, PieDataSet dataSet, List<PieEntry> entries, float cx, float cy, float radius) {
        float total = 0;
        for (PieEntry entry : entries) {
            total += Math.abs(entry.getValue());
        }
        if (total <= 0) return;

        circle.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float holeRadius = drawHole ? radius * 0.5f : 0;
        float labelRadius = drawHole ? (radius + holeRadius) / 2f : radius * 0.6f;
        IValueFormatter formatter = data.getValueFormatter();

        float angle = rotationAngle;
        for (int i = 0; i < entries.size(); i++) {
            PieEntry entry = entries.get(i);
            float sweep = Math.abs(entry.getValue()) / total * 360f;
            slicePaint.setColor(dataSet.getColor(i));
            canvas.drawArc(circle, angle, sweep, true, slicePaint);

            double middle = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) (labelRadius * Math.cos(middle));
            float y = cy + (float) (labelRadius * Math.sin(middle));
            String value = formatter != null
                    ? formatter.getFormattedValue(entry.getValue(), entry, 0, viewPortHandler)
                    : String.format(Locale.getDefault(), "%.1f", entry.getValue());
            float valueSize = data.getValueTextSize() * density;
            textPaint.setColor(data.getValueTextColor());
            textPaint.setTextSize(valueSize);
            if (value != null && !value.isEmpty()) {
                canvas.drawText(value, x, y + valueSize / 3f, textPaint);
            }
            if (entryLabelTextSize > 0 && entry.getLabel() != null) {
                textPaint.setTextSize(entryLabelTextSize * density);
                canvas.drawText(entry.getLabel(), x, y + valueSize / 3f + entryLabelTextSize * density * 1.2f, textPaint);
            }
            angle += sweep;
        }

        if (holeRadius > 0) {
            slicePaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, holeRadius, slicePaint);
        }
    }

    /** One row: per slice a colour square and its label, aligned as the legend says. */
    private void drawLegend(Canvas canvas, PieDataSet dataSet, List<PieEntry> entries, float left, float right,
                            float centerY, float textSize, float form) {
        Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(textSize);
        labelPaint.setColor(Color.BLACK);
        float gap = form / 2f;
        float spacing = form * 1.5f;

        float width = 0;
        for (PieEntry entry : entries) {
            width += form + gap + labelPaint.measureText(label(entry)) + spacing;
        }
        width -= spacing;

        float x;
        if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.CENTER) {
            x = (left + right - width) / 2f;
        } else if (legend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.RIGHT) {
            x = right - width;
        } else {
            x = left;
        }
        for (int i = 0; i < entries.size(); i++) {
            slicePaint.setColor(dataSet.getColor(i));
            canvas.drawRect(x, centerY - form / 2f, x + form, centerY + form / 2f, slicePaint);
            x += form + gap;
            String text = label(entries.get(i));
            canvas.drawText(text, x, centerY + textSize / 3f, labelPaint);
            x += labelPaint.measureText(text) + spacing;
        }
    }

    private static String label(PieEntry entry) {
        return entry.getLabel() == null ? "" : entry.getLabel();
    }
}
