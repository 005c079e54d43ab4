/*
 * Feeds every touch to a GestureDetector whose fling callback sorts the gesture into a left or
 * right swipe. Subclasses override onSwipeLeft and onSwipeRight, which do nothing here.
 */
package com.taldatra.util;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports horizontal swipes on a view; it lets every touch through, so taps and long presses
 * still reach the view.
 */
public class SwipeTouchListener implements View.OnTouchListener {

	private static final int MIN_DISTANCE = 100;
	private static final int MIN_VELOCITY = 100;
	private final GestureDetector detector;

	public SwipeTouchListener(Context context) {
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
				float dx = end.getX() - start.getX();
				// A fling counts only when it is mostly horizontal and passes both thresholds. A
				// dx of -150 with dy 40 and horizontal speed 300 is a left swipe; a dx of 80 is
				// ignored however fast it is.
				if (Math.abs(dx) > Math.abs(end.getY() - start.getY()) && Math.abs(dx) > MIN_DISTANCE && Math.abs(velocityX) > MIN_VELOCITY) {
					if (dx < 0) {
						onSwipeLeft();
					} else {
						onSwipeRight();
					}
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		detector.onTouchEvent(event);
		// Returning false leaves the event unconsumed, so the view's own click and long-press
		// handling still runs.
		return false;
	}

	public void onSwipeLeft() {
	}

	public void onSwipeRight() {
	}
}
