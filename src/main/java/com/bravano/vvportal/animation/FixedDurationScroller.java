/*
 * A Scroller whose startScroll, in both overloads, runs for scrollDuration milliseconds whatever
 * duration is passed in; every other override only delegates to Scroller unchanged.
 */
package com.bravano.vvportal.animation;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * 修正滚动速度：startScroll 始终使用固定时长
 */
public class FixedDurationScroller extends Scroller {
    /**
     * Public and read at each startScroll call, so changing it affects only scrolls started
     * afterwards, not one already running; default 400 ms.
     */
    public int scrollDuration = 400;
    
	public FixedDurationScroller(Context context) {
		super(context);
	}

	public FixedDurationScroller(Context context, Interpolator interpolator) {
		super(context, interpolator);
    }
	
	@Override
	public void abortAnimation() {
		super.abortAnimation();
	}

	@Override
	public boolean computeScrollOffset() {
		return super.computeScrollOffset();
	}

	@Override
	public void extendDuration(int extendDuration) {
		super.extendDuration(extendDuration);
	}

	@Override
	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY, int maxY) {
		super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
	}

	@Override
	public float getCurrVelocity() {
		return super.getCurrVelocity();
	}

	@Override
	public void setFinalX(int newX) {
		super.setFinalX(newX);
	}

	@Override
	public void setFinalY(int newY) {
		super.setFinalY(newY);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		// Without this override the four-argument form would use Scroller's built-in default
		// length, so both overloads now share scrollDuration.
		super.startScroll(startX, startY, dx, dy, scrollDuration);
	}

	// 忽略传入的时长，使用固定时长
	@Override
	public void startScroll(int startX, int startY, int dx, int dy,
			int duration) {
		super.startScroll(startX, startY, dx, dy, scrollDuration);
	}

	@Override
	public int timePassed() {
		return super.timePassed();
    }
}
