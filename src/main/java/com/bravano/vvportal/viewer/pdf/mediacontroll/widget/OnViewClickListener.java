package com.bravano.vvportal.viewer.pdf.mediacontroll.widget;

/**
 * A view over a page that the reader keeps as the owner of the media now playing (see
 * ViewerControlCallback.setMediaListener).
 */
public interface OnViewClickListener {
}
