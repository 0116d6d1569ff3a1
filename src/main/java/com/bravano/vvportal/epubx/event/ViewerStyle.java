/*
 * Carries one viewer style change tagged with a position. Each of the four constructors sets only
 * its own value: line spacing, font size, text, or color with an enabled flag. Every other field
 * keeps its default, and the color form leaves type at 0.
 */
package com.bravano.vvportal.epubx.event;

public class ViewerStyle {

    private String color = "#000000";

    private int fontSize = 24;

    private float lineSpacing = 0;

    private String text = "";

    private int position = 0;

    private boolean enabled = false;

    private int type = 0;

    /**
     * Overloads are chosen by the second argument's static type: 1.5f picks this line-spacing form
     * and 18 picks the font-size form below.
     */
    public ViewerStyle(int type, float lineSpacing, int position) {
        this.type = type;
        this.lineSpacing = lineSpacing;
        this.position = position;
    }

    public ViewerStyle(int type, int fontSize, int position) {
        this.type = type;
        this.fontSize = fontSize;
        this.position = position;
    }

    public ViewerStyle(int type, String text, int position) {
        this.type = type;
        this.text = text;
        this.position = position;
    }

    public ViewerStyle(String color, boolean enabled, int position) {
        this.color = color;
        this.enabled = enabled;
        this.position = position;
    }

    public String getColor() {
        return color;
    }

    public int getPosition() {
        return position;
    }

    public int getFontSize() {
        return fontSize;
    }

    public float getLineSpacing() {
        return lineSpacing;
    }

    public String getText() {
        return text;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getType() {
        return type;
    }
}
