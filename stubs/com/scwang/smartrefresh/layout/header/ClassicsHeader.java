// Stand-in for the pull-to-refresh library's ClassicsHeader (not served by any registry): the view
// revealed above the list while it is pulled down or refreshing (a spinner).
package com.scwang.smartrefresh.layout.header;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ClassicsHeader extends FrameLayout {

    public ClassicsHeader(Context context) {
        super(context);
        ProgressBar progressBar = new ProgressBar(context);
        int size = (int) (30 * context.getResources().getDisplayMetrics().density);
        addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
    }
}
