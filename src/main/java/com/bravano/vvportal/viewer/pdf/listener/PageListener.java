/*
 * Callback interface with one method that receives an int page order.
 */
package com.bravano.vvportal.viewer.pdf.listener;

public interface PageListener {
    void onPageChanged(int pageOrder);
}
