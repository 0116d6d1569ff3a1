package com.bravano.vvportal.epubx.activity.model;

// The settings a chapter page is built with (PageBuilder.buildPage): font size (CSS px), line spacing factor,
// font family, night mode, line height and paragraph spacing (CSS px, 0 = not set), and the reading mode
// (1 turn pages, 2 scroll).
public class ContentCallback {

    private final int defaultFontSize;
    private final float defaultFontScale;
    private final String defaultFontFamily;

    private int fontSize;
    private float fontScale;
    private String fontFamily;
    private boolean nightMode;
    private float lineHeight;
    private float paragraphHeight;
    private int readMode;

    public ContentCallback(int fontSize, float fontScale, String fontFamily, boolean nightMode, float lineHeight, int readMode) {
        this.defaultFontSize = fontSize;
        this.defaultFontScale = fontScale;
        this.defaultFontFamily = fontFamily;
        this.fontSize = fontSize;
        this.fontScale = fontScale;
        this.fontFamily = fontFamily;
        this.nightMode = nightMode;
        this.lineHeight = lineHeight;
        this.readMode = readMode;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public float getFontScale() {
        return fontScale;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public boolean isNightMode() {
        return nightMode;
    }

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    public float getLineHeight() {
        return lineHeight;
    }

    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    public float getParagraphHeight() {
        return paragraphHeight;
    }

    public void setParagraphHeight(float paragraphHeight) {
        this.paragraphHeight = paragraphHeight;
    }

    public int getReadMode() {
        return readMode;
    }

    public void reset() {
        fontSize = defaultFontSize;
        fontScale = defaultFontScale;
        fontFamily = defaultFontFamily;
        nightMode = false;
        lineHeight = 0;
        paragraphHeight = 0;
    }
}
