// Stand-in for the pull-to-refresh library's OnRefreshLoadMoreListener (not served by any
// registry): told on the main thread when the user pulls down at the top or up at the end.
package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.api.RefreshLayout;

public interface OnRefreshLoadMoreListener {

    void onRefresh(RefreshLayout refreshLayout);

    void onLoadMore(RefreshLayout refreshLayout);
}
