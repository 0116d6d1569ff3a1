package com.bravano.vvportal.viewer.questionbank;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.viewer.questionbank.data.model.MemberAnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.model.Question;

/**
 * The hotspot of a question on a PDF page: it shows the member's answer (fill-in questions) or the chosen
 * options, marked right or wrong once the page has been checked.
 */
public class QuestionBlank extends RelativeLayout {

    private static final int COLOR_RIGHT = Color.rgb(0x2e, 0x7d, 0x32);
    private static final int COLOR_WRONG = Color.rgb(0xc6, 0x28, 0x28);
    private static final int COLOR_OPEN = Color.argb(0x40, 0x19, 0x76, 0xd2);

    private TextView answerText;
    private Question question;

    public QuestionBlank(Context context) {
        super(context);
    }

    public QuestionBlank(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(int textSize, int width, int height, float top, float left, Question question) {
        this.question = question;
        answerText = new TextView(getContext());
        answerText.setGravity(Gravity.CENTER_VERTICAL);
        answerText.setSingleLine(true);
        if (textSize > 0) answerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        addView(answerText, new LayoutParams(width, height));
        setBackgroundColor(COLOR_OPEN);
    }

    public void updatePosition(float left, float top, float width, int pageWidth, int pageHeight) {
        if (answerText == null) return;
        LayoutParams lp = (LayoutParams) answerText.getLayoutParams();
        lp.width = (int) width;
        answerText.setLayoutParams(lp);
    }

    /** {@code checked}: the page's check state (null: not checked yet). */
    public void updateStatus(Boolean checked, Question question) {
        this.question = question;
        if (answerText == null || question == null) return;
        StringBuilder sb = new StringBuilder();
        if (question.result != null && question.result.memberAnswers != null) {
            for (MemberAnswerItem item : question.result.memberAnswers) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(item.content);
            }
        }
        answerText.setText(sb);
        boolean shown = checked != null && checked && question.result != null && question.result.checked;
        if (shown) {
            answerText.setTextColor(question.result.correct ? COLOR_RIGHT : COLOR_WRONG);
            setBackgroundColor(Color.TRANSPARENT);
        } else {
            answerText.setTextColor(Color.BLACK);
            setBackgroundColor(COLOR_OPEN);
        }
    }

    public void setSelectStatus(boolean select) {
        setSelected(select);
        if (answerText != null) answerText.setSelected(select);
    }
}
