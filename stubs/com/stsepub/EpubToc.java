// Stand-in for com.stsepub.EpubToc, one contents entry handed out by the native EPUB engine (see EPUBNativeClass).
package com.stsepub;

public class EpubToc {
    /** entry title */
    public String m_szText;
    /** play order from the book's contents (1, 2, ...) */
    public int m_nPlayOrder;
    /** section (spine item, from 1) the entry points at */
    public int m_nChapter;
    /** fragment id inside the section ("" when none) */
    public String m_szAnchor;
    /** nesting depth, 0 for top-level entries */
    public int m_nLevel;
}
