package com.bravano.vvportal.viewer.questionbank.data.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The member's answer record of a question: whether it was checked and answered right.
 */
public class QuestionResult implements Serializable {
    public int questionId;
    public boolean checked;
    public boolean correct;
    public ArrayList<MemberAnswerItem> memberAnswers;

    public QuestionResult(int questionId, boolean checked, boolean correct, ArrayList<MemberAnswerItem> memberAnswers) {
        this.questionId = questionId;
        this.checked = checked;
        this.correct = correct;
        this.memberAnswers = memberAnswers;
    }
}
