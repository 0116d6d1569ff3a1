/*
 * Keeps one list scroll position across recreation of the fragment. setScrollPosition drops
 * negative values. takeScrollPosition returns the stored value and clears resetScrollPosition.
 * Saving always writes the reset flag as true, so a restored instance reapplies the position
 * exactly once.
 */
package com.bravano.vvportal.fragment.pagelist;

import android.os.Bundle;

import com.bravano.vvportal.BaseFragment;

public abstract class ScrollPositionFragment extends BaseFragment {
    protected boolean resetScrollPosition;
    private int scrollPosition;

    protected void setScrollPosition(int rvScrollPosition) {
        // Negative positions are dropped so the last valid one stays stored.
        if (rvScrollPosition >= 0) {
            this.scrollPosition = rvScrollPosition;
        }
    }

    protected int takeScrollPosition() {
        resetScrollPosition = false;
        return scrollPosition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            scrollPosition = savedInstanceState.getInt("RV_POSITION", 0);
            resetScrollPosition = savedInstanceState.getBoolean("RESET_RV_POSITION", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("RV_POSITION", scrollPosition);
        // Always true, so the position is reapplied after every recreation until the first take.
        outState.putBoolean("RESET_RV_POSITION", true);
    }

}
