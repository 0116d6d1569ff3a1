/*
 * Holds one BookData in a public, reassignable field set by the constructor.
 */
package com.bravano.vvportal.transfer;

import com.bravano.vvportal.model.BookData;

public class BookHolder {
    public BookData book;
    public BookHolder(BookData book){
        this.book=book;
    }
}
