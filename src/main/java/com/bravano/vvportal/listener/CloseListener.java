/*
 * Single no-argument callback signalling that something was closed.
 */
package com.bravano.vvportal.listener;

public interface CloseListener {
    void onClose();
}
