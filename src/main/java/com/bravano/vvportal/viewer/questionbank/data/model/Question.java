package com.bravano.vvportal.viewer.questionbank.data.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A question of a book's question bank with its standard answers and the member's answer record.
 */
public class Question implements Serializable {
    public int questionId;
    public int bookId;
    public int questionType;
    public ArrayList<AnswerItem> answers;
    public QuestionResult result;

    public Question(int questionId, int bookId, int questionType, ArrayList<AnswerItem> answers, QuestionResult result) {
        this.questionId = questionId;
        this.bookId = bookId;
        this.questionType = questionType;
        this.answers = answers;
        this.result = result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Question)) return false;
        Question q = (Question) o;
        return questionId == q.questionId && bookId == q.bookId;
    }

    @Override
    public int hashCode() {
        return 31 * questionId + bookId;
    }
}
