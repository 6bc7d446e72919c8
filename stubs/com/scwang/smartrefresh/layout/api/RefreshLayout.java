// Stand-in for the pull-to-refresh library's RefreshLayout interface (not served by any registry):
// the calls a refresh container takes from the app.
package com.scwang.smartrefresh.layout.api;

public interface RefreshLayout {

    void setEnableRefresh(boolean enabled);

    void setEnableLoadMore(boolean enabled);

    /** While set, pulling up at the end of the list loads nothing. */
    void setNoMoreData(boolean noMoreData);

    void finishRefresh();

    /** Ends loading and sets the no-more-data state (the app passes no delay). */
    void finishLoadMore(int delayMs, boolean success, boolean noMoreData);
}
