/*
 * Callbacks a pull-to-refresh header receives for each refresh state.
 */
package com.bravano.vvportal.customview.pullrefreshlayout;

public interface PullRefreshIndicator {
    void onReset();

    void onReleaseToRefresh();

    void onRefreshing();

    void onRefreshComplete();
}
