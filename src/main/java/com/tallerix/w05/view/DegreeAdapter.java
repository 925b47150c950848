package com.tallerix.w05.view;

import android.graphics.Point;

/**
 * Angle helper for the clock views (not an adapter).
 */
public class DegreeAdapter {

	/**
	 * Takes an offset from the dial centre with y pointing up and returns the clockwise angle
	 * from 12 o'clock in whole degrees, 0 to 359: up is 0, right 90, down 180, left 270. The
	 * centre itself gives 0.
	 */
	public static int getDegreeByPos(Point p) {
		if (p.x == 0 && p.y == 0) {
			return 0;
		}
		// Swapping the atan2 arguments measures from the y axis, clockwise. For example (1, 1)
		// gives 45, and (-1, 0) gives -90, which becomes 270.
		int degree = (int) Math.floor(Math.toDegrees(Math.atan2(p.x, p.y)));
		if (degree < 0) {
			degree += 360;
		}
		return degree % 360;
	}
}
