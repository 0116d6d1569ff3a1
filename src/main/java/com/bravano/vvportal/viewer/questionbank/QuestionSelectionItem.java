package com.bravano.vvportal.viewer.questionbank;

import com.bravano.vvportal.viewer.questionbank.data.model.AnswerItem;

/**
 * One choice of a multiple-choice question as shown to the member, and whether it is selected.
 */
public class QuestionSelectionItem {
    public AnswerItem answer;
    public boolean selected;

    public QuestionSelectionItem(AnswerItem answer, boolean selected) {
        this.answer = answer;
        this.selected = selected;
    }
}
