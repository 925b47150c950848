/*
 * Places its visible children evenly spaced on a circle centred in the layout. The first one
 * starts at 12 o'clock and the rest follow clockwise. The radius is half the layout width minus
 * half the first child's height, so children stay inside the bounds horizontally. GONE children
 * are skipped and leave no gap.
 */
package com.tallerix.w05.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.tallerix.w05.utils.L;

public class RingLayout extends FrameLayout {

	/**
	 * Centre and radius from the latest layout pass, read by locateChildView.
	 */
	protected float mCenterX;
	protected float mCenterY;
	protected float mRadius;

	public RingLayout(Context context) {
		super(context);
	}

	public RingLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public RingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {

		// Positions are recomputed on every layout pass, so added, shown or hidden children are
		// placed again even when the bounds stay the same. With no children there is nothing to
		// place.
		if (getChildCount() > 0) {
			View v0 = getChildAt(0);

			// Half the first child's height, rounded up; a 41 px child gives 21.
			int h = (v0.getMeasuredHeight() + 1) / 2;

			mCenterX = (right - left) / 2.0f;
			mCenterY = (bottom - top) / 2.0f;
			// Width only: a 400 px wide layout with h = 21 gets radius 200 - 21 = 179.
			mRadius = (right - left) / 2.0f - h;

			L.v("RingLayout", String.format("(%d %d %d %d),(%f,%f,%f)", left,
					top, right, bottom, mCenterX, mCenterY, mRadius));

			int count = getChildCount();

			int num = 0;
			for (int i = 0; i < count; i++) {
				View view = getChildAt(i);
				if (view.getVisibility() != View.GONE) {
					num += 1;
				}
			}

			if (num <= 0) {
				return;
			}

			// Equal share of a full turn per visible child, e.g. 4 children are π/2 apart.
			float angleStep = (float) (Math.PI * 2 / num);

			int relNum = 0;

			for (int i = 0; i < count; i++) {
				View view = getChildAt(i);
				if (view.getVisibility() == View.GONE) {
					continue;
				}

				// relNum counts only visible children, so angles stay evenly spaced.
				locateChildView(view, angleStep * relNum);

				relNum += 1;
			}
		}
	}

	private void locateChildView(View v, float radian) {

		// Angle 0 gives dx = 0 and dy = radius, which puts the child straight above the centre;
		// positive angles move clockwise on screen.
		float dx = (float) Math.sin(radian) * mRadius;
		float dy = (float) Math.cos(radian) * mRadius;

		// Integer halves drop a pixel for odd sizes, so laid-out bounds can be one pixel smaller
		// than measured.
		int halfLocWidth = v.getMeasuredWidth() / 2;
		int halfLocHeight = v.getMeasuredHeight() / 2;

		int centerX = Math.round(mCenterX + dx);
		int centerY = Math.round(mCenterY - dy);

		int l = centerX - halfLocWidth;
		int t = centerY - halfLocHeight;
		int r = centerX + halfLocWidth;
		int b = centerY + halfLocHeight;

		v.layout(l, t, r, b);
	}
}
