package com.bravano.vvportal.epubx.util;

// width and height of a file of the book (a fixed-layout page or an image), from the book's config
public class FileDimension {
    public int width;
    public int height;

    public FileDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
