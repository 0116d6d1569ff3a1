/*
 * Reports visibility changes with an animation type and transition flag, plus a cancel callback.
 */
package com.bravano.vvportal.listener;

public interface VisibilityListener {
    void onVisibilityChanged(boolean isVisible, int animationType, boolean enableTransition);

    void onCancel();
}
