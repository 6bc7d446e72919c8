// Stand-in for the list-divider library's VerticalDividerItemDecoration (not served by any
// registry): leaves `size` px right of each item of a horizontal list and fills that gap with
// `color`, inset by the top/bottom margins.
package com.yqritc.recyclerviewflexibledivider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final int size;
    private final int marginTop;
    private final int marginBottom;
    private final boolean showLastDivider;
    private final Paint paint = new Paint();

    private VerticalDividerItemDecoration(Builder builder) {
        size = builder.size;
        marginTop = builder.marginStart;
        marginBottom = builder.marginEnd;
        showLastDivider = builder.showLastDivider;
        paint.setColor(builder.color);
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, hasDivider(view, parent, state) ? size : 0, 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (size <= 0 || paint.getAlpha() == 0) return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent, state)) continue;
            float left = child.getRight() + child.getTranslationX();
            c.drawRect(left, parent.getPaddingTop() + marginTop,
                    left + size, parent.getHeight() - parent.getPaddingBottom() - marginBottom, paint);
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

        public Builder(Context context) {
        }

        public Builder color(int color) {
            this.color = color;
            return this;
        }

        /** Divider width in px. */
        public Builder size(int size) {
            this.size = size;
            return this;
        }

        /** Top and bottom insets in px. */
        public Builder margin(int topMargin, int bottomMargin) {
            marginStart = topMargin;
            marginEnd = bottomMargin;
            return this;
        }

        /** Same inset at top and bottom, replacing earlier margins. */
        public Builder margin(int verticalMargin) {
            return margin(verticalMargin, verticalMargin);
        }

        public Builder showLastDivider() {
            showLastDivider = true;
            return this;
        }

        public VerticalDividerItemDecoration build() {
            return new VerticalDividerItemDecoration(this);
        }
    }
}
