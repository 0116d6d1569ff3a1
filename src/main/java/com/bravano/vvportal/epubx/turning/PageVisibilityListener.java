/*
 * A callback that receives a page's visibility as a boolean.
 */
package com.bravano.vvportal.epubx.turning;

public interface PageVisibilityListener {
    void onVisibilityChanged(boolean isVisible);
}
