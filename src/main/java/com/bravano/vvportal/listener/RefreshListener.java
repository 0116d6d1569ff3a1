/*
 * Single no-argument callback that asks the implementer to refresh.
 */
package com.bravano.vvportal.listener;

public interface RefreshListener {
    void onRefresh();
}
