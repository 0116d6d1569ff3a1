/*
 * Single no-argument callback signalling that an update occurred.
 */
package com.bravano.vvportal.listener;

public interface UpdateListener {
    void onUpdate();
}
