// Stand-in for the pull-to-refresh library's ClassicsFooter (not served by any registry): the view
// revealed below the list while it is pulled up or loading more (a spinner).
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ClassicsFooter extends FrameLayout {

    public ClassicsFooter(Context context) {
        super(context);
        ProgressBar progressBar = new ProgressBar(context);
        int size = (int) (30 * context.getResources().getDisplayMetrics().density);
        addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
    }
}
