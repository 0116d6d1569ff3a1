package com.bravano.vvportal.viewer.pdf.mediacontroll.widget;

import android.content.Context;
import android.widget.RelativeLayout;

import com.bravano.vvportal.pdf.BookActivity;
import com.bravano.vvportal.viewer.pdf.PdfQuestionHelper;
import com.bravano.vvportal.viewer.pdf.mediacontroll.entity.MediaItem;
import com.bravano.vvportal.viewer.pdf.state2.PdfViewState;

/**
 * A link laid over a PDF page (mask, inline video, image, text or question blank), placed by the page view.
 */
public abstract class LinkViewBase extends RelativeLayout implements OnViewClickListener {

    public MediaItem mediaItem;

    public LinkViewBase(Context context) {
        super(context);
    }

    public abstract void init(MediaItem mediaItem, BookActivity activity, PdfViewState config, boolean right);

    public abstract void updateLayout();

    public abstract boolean containsPoint(float x, float y);

    public abstract void onVideoStart();

    public abstract void onVideoStop();

    public abstract void onVideoResume();

    public abstract void onVideoPause();

    public abstract void onResume();

    public abstract void onPause();

    public abstract void onHide();

    public abstract void refreshQuestionState();

    public abstract void onPageEvent(int pageIndex, int reason);

    public abstract void onPageShown();

    public abstract void onSeek(int seek, int avLength, boolean rate);

    public abstract void onSelectStatusChanged(boolean select);

    public abstract void setDraggingStatus(boolean dragging);

    /** Shows the question's answer record again after it was checked or changed. */
    public void refresh() {
        refreshQuestionState();
    }

    /** The member typed {@code answer} for this link's fill-in question. */
    public void updateAnswer(String answer) {
        if (mediaItem != null && mediaItem.questionData != null && answer != null) {
            PdfQuestionHelper.addUserAnswer(mediaItem.questionData, answer);
        }
        refreshQuestionState();
    }
}
