// Stand-in for com.stsepub.Book of the native EPUB engine: the open book's section files (see EPUBNativeClass).
package com.stsepub;

import java.util.ArrayList;

public class Book {
    /** paths in the book of the spine's files, in reading order */
    public ArrayList<String> getSectionPaths() {
        return EPUBNativeClass.getSectionPaths();
    }
}
