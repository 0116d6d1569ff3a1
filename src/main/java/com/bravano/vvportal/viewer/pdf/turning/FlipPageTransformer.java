package com.bravano.vvportal.viewer.pdf.turning;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Turns pages like a book: the page underneath stays in place while the turning page slides over it, and the
 * listener gets the turning edge's offset (for the page shadow) or a reset once the turn is over.
 */
public class FlipPageTransformer implements ViewPager.PageTransformer {

    public interface FlipListener {
        void onTurnReset();

        void transformPage(View page, float position);
    }

    private FlipListener flipListener;

    public void setFlipListener(FlipListener flipListener) {
        this.flipListener = flipListener;
    }

    @Override
    public void transformPage(View page, float position) {
        int width = page.getWidth();
        if (position <= -1f || position >= 1f) {
            page.setTranslationX(0f);
        } else if (position <= 0f) {
            // the page being left keeps its place under the turning page
            page.setTranslationX(-position * width);
            if (position == 0f && flipListener != null) {
                flipListener.onTurnReset();
            }
        } else {
            // the turning page slides in over it
            page.setTranslationX(0f);
            if (flipListener != null) {
                flipListener.transformPage(page, position * width);
            }
        }
    }
}
