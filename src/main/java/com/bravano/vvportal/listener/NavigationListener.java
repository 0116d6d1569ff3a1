/*
 * Four no-argument callbacks for show, hide, enter and exit events.
 */
package com.bravano.vvportal.listener;

public interface NavigationListener {
    void onShow();

    void onHide();

    void onEnter();

    void onExit();
}
