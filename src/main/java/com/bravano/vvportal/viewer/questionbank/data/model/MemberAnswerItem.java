package com.bravano.vvportal.viewer.questionbank.data.model;

/**
 * An answer the member gave to a question; {@code check} tells whether it has been checked.
 */
public class MemberAnswerItem extends AnswerItem {
    public int memberId;
    public boolean check;

    public MemberAnswerItem(int questionId, int bookId, String content, boolean correct, int order, int memberId, boolean check) {
        super(questionId, bookId, content, correct, order);
        this.memberId = memberId;
        this.check = check;
    }
}
