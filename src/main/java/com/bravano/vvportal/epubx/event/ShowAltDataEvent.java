package com.bravano.vvportal.epubx.event;

// An alt text tapped in a chapter, with the tapped element's box (page coordinates) and the page scale.
public class ShowAltDataEvent {

    private String altText;
    private float left;
    private float top;
    private float right;
    private float bottom;
    private float scale;

    public ShowAltDataEvent(String altText, float left, float top, float right, float bottom, float scale) {
        this.altText = altText;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.scale = scale;
    }

    public String getAltText() {
        return altText;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    public float getRight() {
        return right;
    }

    public float getBottom() {
        return bottom;
    }

    public float getScale() {
        return scale;
    }
}
