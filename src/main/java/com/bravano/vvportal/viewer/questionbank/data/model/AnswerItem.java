package com.bravano.vvportal.viewer.questionbank.data.model;

import java.io.Serializable;

/**
 * One standard answer (or choice) of a question.
 */
public class AnswerItem implements Serializable {
    public int questionId;
    public int bookId;
    public String content;
    public boolean correct;
    public int order;

    public AnswerItem(int questionId, int bookId, String content, boolean correct, int order) {
        this.questionId = questionId;
        this.bookId = bookId;
        this.content = content;
        this.correct = correct;
        this.order = order;
    }
}
