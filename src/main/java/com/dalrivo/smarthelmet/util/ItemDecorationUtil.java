package com.dalrivo.smarthelmet.util;

import android.content.Context;

import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;
import com.yqritc.recyclerviewflexibledivider.VerticalDividerItemDecoration;

/**
 * Shorter overloads pass zero margins and no last divider to the full versions.
 */
public class ItemDecorationUtil {

    public static HorizontalDividerItemDecoration getHorDivider(Context context, int color, int size) {
        return getHorDivider(context, color, size, 0, 0, 0, false);
    }

    public static HorizontalDividerItemDecoration getHorDivider(Context context, int color, int size, int left, int right) {
        return getHorDivider(context, color, size, left, right, 0, false);
    }

    public static HorizontalDividerItemDecoration getHorDivider(Context context, int color, int size, int left, int right, int margin, boolean showLastDivider) {
        HorizontalDividerItemDecoration.Builder builder = new HorizontalDividerItemDecoration.Builder(context);
        // Sizes and margins are pixel values. A non-zero margin sets both sides alike; zero keeps
        // left and right.
        builder.color(color).size(size).margin(left, right);
        if (margin != 0) {
            builder.margin(margin);
        }
        // Adds a divider after the last item as well.
        if (showLastDivider) {
            builder.showLastDivider();
        }

        return builder.build();
    }

    public static VerticalDividerItemDecoration getVerDivider(Context context, int color, int size) {
        return getVerDivider(context, color, size, 0, 0, 0, false);
    }

    public static VerticalDividerItemDecoration getVerDivider(Context context, int color, int size, int left, int right) {
        return getVerDivider(context, color, size, left, right, 0, false);
    }

    public static VerticalDividerItemDecoration getVerDivider(Context context, int color, int size, int left, int right, int margin, boolean showLastDivider) {
        VerticalDividerItemDecoration.Builder builder = new VerticalDividerItemDecoration.Builder(context);
        // For vertical dividers the library applies the two margins to top and bottom, not left
        // and right. A non-zero margin sets both alike; zero keeps the two.
        builder.color(color).size(size).margin(left, right);
        if (margin != 0) {
            builder.margin(margin);
        }
        if (showLastDivider) {
            builder.showLastDivider();
        }

        return builder.build();
    }
}
