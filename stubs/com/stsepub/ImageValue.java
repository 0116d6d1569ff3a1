// Stand-in for com.stsepub.ImageValue, the pictures on the last drawn page of the native EPUB engine (see EPUBNativeClass).
package com.stsepub;

import java.util.ArrayList;

public class ImageValue {
    public ArrayList<EpubImage> imglist = new ArrayList<>();

    public static class EpubImage {
        /** the picture's path in the book; handed back to EPUBNativeClass.renderEpubImage */
        public String imgkey;
        /** where the picture is drawn on the page */
        public float x0, y0, x1, y1;
        /** the picture's own size in pixels */
        public int width, height;
    }
}
