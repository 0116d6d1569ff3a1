package com.bravano.vvportal.viewer.questionbank.event;

import com.bravano.vvportal.viewer.questionbank.data.model.Question;

/** EventBus: a question's answer record changed; its link views refresh. */
public class QuestionUpdateEvent {
    public Question question;

    public QuestionUpdateEvent(Question question) {
        this.question = question;
    }
}
