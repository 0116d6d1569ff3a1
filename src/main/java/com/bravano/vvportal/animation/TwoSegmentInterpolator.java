/*
 * Piecewise-linear easing: output climbs steeply to about 0.9 by input 0.17, then rises slowly to
 * exactly 1.0 at input 1.
 */
package com.bravano.vvportal.animation;

import android.view.animation.Interpolator;

public class TwoSegmentInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
        if (input <= 0.17) {
            return input * 5.2941175f;
        } else {
            return 0.88f + input * 0.12f;
        }
    }
}
