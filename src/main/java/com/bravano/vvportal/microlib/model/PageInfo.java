/*
 * Plain holder for one searched word with its search count, update time and hot index and the ids
 * of its library, company and member; unlike the channel models it is not Serializable.
 */
package com.bravano.vvportal.microlib.model;

public class PageInfo {

    public int id;
    public String word;
    public int searchCount;
    public long updTime;
    public int libraryId;
    public int companyId;
    public int memberId;
    public int hotIndex;

    public PageInfo(int id, String word, int searchCount, long updTime, int libraryId, int companyId, int memberId,
                    int hotIndex) {
        this.hotIndex = hotIndex;
        this.memberId = memberId;
        this.id = id;
        this.word = word;
        this.searchCount = searchCount;
        this.updTime = updTime;
        this.libraryId = libraryId;
        this.companyId = companyId;
    }
}
