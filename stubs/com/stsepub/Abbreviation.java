// Stand-in for com.stsepub.Abbreviation, the start of a page's text from the native EPUB engine (see EPUBNativeClass).
package com.stsepub;

import java.util.ArrayList;

public class Abbreviation {
    /** the characters as code points */
    public ArrayList<Integer> wordlist = new ArrayList<>();
}
