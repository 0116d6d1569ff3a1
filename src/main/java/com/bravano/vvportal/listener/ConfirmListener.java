/*
 * Single no-argument callback fired when a confirmation is given.
 */
package com.bravano.vvportal.listener;

public interface ConfirmListener {
    void onConfirm();
}
