package com.bravano.vvportal.viewer.questionbank.event;

/** EventBus: the member typed an answer to a fill-in question; the question's link view shows it. */
public class QuestionAnswerEvent {
    public int questionId;
    public String answer;

    public QuestionAnswerEvent(int questionId, String answer) {
        this.questionId = questionId;
        this.answer = answer;
    }
}
