/*
 * Single callback delivering a result string tagged with its request code.
 */
package com.bravano.vvportal.listener;

public interface ResultListener {
    void onResultReceived(String result, int requestCode);
}
