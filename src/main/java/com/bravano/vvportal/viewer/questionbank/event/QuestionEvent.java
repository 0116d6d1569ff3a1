package com.bravano.vvportal.viewer.questionbank.event;

import com.bravano.vvportal.viewer.pdf.mediacontroll.widget.LinkViewBase;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;

/** EventBus: the member tapped a question blank on a page; the reader opens the question. */
public class QuestionEvent {
    public Question question;
    public LinkViewBase linkView;

    public QuestionEvent(Question question, LinkViewBase linkView) {
        this.question = question;
        this.linkView = linkView;
    }
}
