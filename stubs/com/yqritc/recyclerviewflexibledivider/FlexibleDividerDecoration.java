// Stand-in for the list-divider library's FlexibleDividerDecoration (not served by any registry):
// leaves `size` px after each row (below it in a vertical list, right of it in a horizontal one)
// and fills that gap with `color`, inset by the two margins.
package com.yqritc.recyclerviewflexibledivider;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class FlexibleDividerDecoration extends RecyclerView.ItemDecoration {

    private final boolean vertical;
    private final int size;
    private final int marginStart;
    private final int marginEnd;
    private final boolean showLastDivider;
    private final Paint paint = new Paint();

    /** vertical: the divider stands right of each item of a horizontal list. */
    FlexibleDividerDecoration(Builder builder, boolean vertical) {
        this.vertical = vertical;
        size = builder.size;
        marginStart = builder.marginStart;
        marginEnd = builder.marginEnd;
        showLastDivider = builder.showLastDivider;
        paint.setColor(builder.color);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int gap = hasDivider(view, parent, state) ? size : 0;
        outRect.set(0, 0, vertical ? gap : 0, vertical ? 0 : gap);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (size <= 0 || paint.getAlpha() == 0) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent, state)) continue;
            if (vertical) {
                float left = child.getRight() + child.getTranslationX();
                c.drawRect(left, parent.getPaddingTop() + marginStart,
                        left + size, parent.getHeight() - parent.getPaddingBottom() - marginEnd, paint);
            } else {
                float top = child.getBottom() + child.getTranslationY();
                c.drawRect(parent.getPaddingLeft() + marginStart, top,
                        parent.getWidth() - parent.getPaddingRight() - marginEnd, top + size, paint);
            }
        }
    }

    private boolean hasDivider(View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) return false;
        return showLastDivider || position < state.getItemCount() - 1;
    }

    public static class Builder {

        private int color;
        private int size = 2;
        private int marginStart;
        private int marginEnd;
        private boolean showLastDivider;

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        /** Divider thickness in px. */
        public Builder size(int size) {
            this.size = size;
            return this;
        }

        /** Insets in px: left and right of a horizontal divider, top and bottom of a vertical one. */
        public Builder margin(int startMargin, int endMargin) {
            marginStart = startMargin;
            marginEnd = endMargin;
            return this;
        }

        /** Same inset on both ends, replacing earlier margins. */
        public Builder margin(int margin) {
            return margin(margin, margin);
        }

        public Builder showLastDivider() {
            showLastDivider = true;
            return this;
        }
    }
}
