/*
 * Classifies touch events through static state shared by all calls, so events must arrive in order
 * from a single source. Two pointers yield a scale or a pan; any other count yields TOUCH_PLAIN
 * and resets the pan and distance state. A scale step happens when the finger spacing changes by
 * more than 10 since the previous event, and the factor is clamped between 0.5 and 1. Otherwise
 * the movement of the first pointer updates the pan offsets.
 */
package com.talvatra.puzzle;

import android.view.MotionEvent;

/**
 * Class that tries to analyze the touch behaviour of a multitouch event
 */
public class MultiTouch {
	/**
	 * Scale direction values
	 */
	public static final int TOUCH_SCALE_DOWN = 0;
	public static final int TOUCH_SCALE_UP = 1;

	public static final int TOUCH_PAN = 2;
	public static final int TOUCH_PLAIN = 3;

	/**
	 * Thresholds and limits for scaling and panning
	 */
	public static final double MIN_DISTANCE_SCALE = 10;
	public static final double MIN_DISTANCE_PAN = 8;

	public static final double SCALE_FACTOR_MAX = 1;
	public static final double SCALE_FACTOR_MIN = 0.5;
	public static final double SCALE_FACTOR_STEP = 0.02;

	/**
	 * Internal values that goes into computing direction, scaling, panning...
	 */
	private static double currentDist;
	private static double lastDistance;
	private static double scaleFactor = 1;
	private static int oldPanX;
	private static int oldPanY;
	private static int panX;
	private static int panY;

	public static int getPointerCount(MotionEvent event) {
		return event.getPointerCount();
	}

	public static int getPointerAction(MotionEvent event) {
		int action;
		if (getPointerCount(event) == 2) {
			action = TOUCH_PAN;
			// Touch pointers
			float x1 = event.getX(0);
			float y1 = event.getY(0);
			float x2 = event.getX(1);
			float y2 = event.getY(1);
			float xLength = Math.abs(x2 - x1);
			float yLength = Math.abs(y2 - y1);

			xLength *= xLength;
			yLength *= yLength;
			// Euclidean distance between the two pointers.
			currentDist = Math.sqrt(xLength + yLength);

			// The first two-pointer event after a reset only records the distance, because
			// lastDistance is 0.
			if (lastDistance > 0) {
				// Example: last 100 and current 115 differ by 15, more than 10, so scale up; 1.0 +
				// 0.02 is clamped back to 1.
				if (Math.abs(lastDistance - currentDist) > MIN_DISTANCE_SCALE) {
					if (currentDist - lastDistance > 0) {
						action = TOUCH_SCALE_UP;
						scaleFactor += SCALE_FACTOR_STEP;
					} else {
						action = TOUCH_SCALE_DOWN;
						scaleFactor -= SCALE_FACTOR_STEP;
					}
					scaleFactor = Math.min(scaleFactor, SCALE_FACTOR_MAX);
					scaleFactor = Math.max(scaleFactor, SCALE_FACTOR_MIN);
					// A scale step clears the pan state, so the next pan starts fresh.
					panX = 0;
					panY = 0;
					oldPanX = 0;
					oldPanY = 0;

				} else {
					// Panning waits until a previous event has stored oldPan; because the test is
					// > 0, a first pointer at x or y 0 never pans.
					if (oldPanX > 0 && oldPanY > 0) {
						if (Math.abs(x1 - oldPanX) > MIN_DISTANCE_PAN || Math.abs(y1 - oldPanY) > MIN_DISTANCE_PAN) {
							// Example: panX 0, oldPanX 100, x1 112 gives 0 - 12 = -12, then halved
							// to -6.
							panX = (int) (panX - (x1 - oldPanX));
							panY = (int) (panY - (y1 - oldPanY));
							panX /= 2;
							panY /= 2;
						}
					}
					oldPanX = (int) x1;
					oldPanY = (int) y1;

				}
			}
			// Updated on every two-pointer event, so a slow pinch that changes less than 10 per
			// event never scales.
			lastDistance = currentDist;
		} else {
			// Reset scaling and pan factor
			panX = 0;
			panY = 0;
			oldPanX = 0;
			oldPanY = 0;
			lastDistance = 0;
			action = TOUCH_PLAIN;
		}
		return action;
	}

	public static double getScaleFactor() {
		return scaleFactor;
	}

	public static int getPanX() {
		return panX;
	}

	public static int getPanY() {
		return panY;
	}
}
