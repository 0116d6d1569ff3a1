package com.bravano.vvportal.epubx.activity.model;

import java.io.Serializable;

// An alt text to show in a bubble beside the box it belongs to (left, top, right, bottom, multiplied by
// scale unless pixelCoords says they are screen pixels already).
public class AltContent implements Serializable {
    public String text;
    public float left;
    public float top;
    public float right;
    public float bottom;
    public int textSize;
    public float scale;
    public boolean nightMode;
    public boolean pixelCoords;
}
