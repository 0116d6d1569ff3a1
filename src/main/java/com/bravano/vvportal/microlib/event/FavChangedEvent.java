package com.bravano.vvportal.microlib.event;

/**
 * Posted by FavoriteDao when a member adds (added true) or removes a library item from the favourites.
 */
public class FavChangedEvent {

    public int libraryId;
    public int itemId;
    public int memberId;
    public boolean added;

    public FavChangedEvent(int libraryId, int itemId, int memberId, boolean added) {
        this.libraryId = libraryId;
        this.itemId = itemId;
        this.memberId = memberId;
        this.added = added;
    }
}
