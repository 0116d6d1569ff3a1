// Stand-in for com.stsepub.LinkValue, a link area on the last drawn page of the native EPUB engine (see EPUBNativeClass).
package com.stsepub;

public class LinkValue {
    public float m_fLeft;
    public float m_fTop;
    public float m_fWidth;
    public float m_fHeight;
    /** true for an outside address (src), false for a link into the book (m_nChapterNum) */
    public boolean m_bIsUrl;
    public String src;
    /** section (from 1) a link into the book points at; 0 when it points outside the spine */
    public int m_nChapterNum;
}
