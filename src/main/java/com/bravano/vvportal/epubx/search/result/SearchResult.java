/*
 * Holds one search hit: a chapter index, a title, a page tag that yields the page number, and the
 * text snippet. Results compare by chapter and, within one chapter, by page, so a list of them
 * sorts into reading order. A second constructor builds the entry shown when a query finds
 * nothing.
 */
package com.bravano.vvportal.epubx.search.result;

import com.bravano.vvportal.epubx.util.PageBuilder;

import java.io.Serializable;

public class SearchResult implements Serializable, Comparable {

    private int chapterIndex;
    private String title;
    private String pageTag;
    private SearchText text;
    private int pageNumber;

    /**
     * The tag needs an integer after its first five characters, or substring or parseInt throws.
     * For example, a tag with 12 after its first five characters gives page 12.
     */
    public SearchResult(int chapterIndex, String title, String pageTag, SearchText text) {
        this.chapterIndex = chapterIndex;
        this.title = title;
        this.pageTag = pageTag;
        this.text = text;
        // 页码位于页面标记的前5个字符之后
        pageNumber=Integer.parseInt(this.pageTag.substring(5));
    }
    /**
     * The no-hit entry has chapter 0, an empty tag, page 0 and no title. Its text is the not-found
     * message, passed with the query to PageBuilder.highlightKeyword.
     */
    public SearchResult(String queryText){
        this.chapterIndex=0;
        this.pageTag="";
        this.text= PageBuilder.highlightKeyword(queryText,"很抱歉没有找到\""+queryText+"\"相关的内容");
    }

    /**
     * 比较当前阅读的搜索结果与另一结果的位置
     * @param searchResult 搜索结果
     * @return 位置差值，相同返回0，靠前为负数，靠后为正数
     */
    public int comparePosition(SearchResult searchResult){
        int former;
        int latter;
        // For example, chapter 3 page 5 against chapter 3 page 9 gives -4, while chapter 4 against
        // chapter 2 gives 2 whatever the pages.
        if(this.chapterIndex==searchResult.chapterIndex){
            former=this.pageNumber;
            latter=searchResult.pageNumber;
        }else{
            former=this.chapterIndex;
            latter=searchResult.chapterIndex;
        }
        return former-latter;
    }

    public String getPageTag() {
        return pageTag;
    }

    public int getChapterIndex() {
        return chapterIndex;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int compareTo(Object o) {
        // Any object that is not a SearchResult throws ClassCastException.
        return comparePosition((SearchResult)o);
    }
    public SearchText getText() {
        return text;
    }
}
