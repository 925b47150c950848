package com.tallerix.w05.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.prireto.w07.p0063.db.UserDefaults;

/**
 * Ring showing today's steps against the step target: a grey circle and, from 12 o'clock, an
 * arc for the part of the target reached, which grows from empty on startAnim.
 */
public class RingView extends View {
	private static final long ANIM_DURATION = 1000;

	private final Paint paint = new Paint();
	private final RectF oval = new RectF();
	/**
	 * This is the raw step count, not a share; the share is taken against the target when the
	 * animation starts.
	 */
	private int progress;
	/** The part of the circle drawn now, 0 to 1. */
	private float sweep;
	private ValueAnimator animator;

	public RingView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Takes the step count; it is drawn on the next startAnim.
	 */
	public void setProgress(int steps) {
		progress = steps;
	}

	/**
	 * Grows the arc from empty to the steps' share of the target (full at or past the target).
	 * A call while it is still running starts it again.
	 */
	public void startAnim() {
		// Cancelling the old animator stops its updates, which would otherwise keep writing sweep
		// alongside the new one.
		if (animator != null) {
			animator.cancel();
		}
		// The target is read at each start, so a changed target shows on the next startAnim.
		int target = UserDefaults.getUserDefault().getStepTarget();
		// A target of 0 or less leaves the arc empty. For example 4500 of 6000 steps gives 0.75,
		// which is 270 degrees; 9000 of 6000 gives 1.
		float end = target > 0 ? Math.min(1.0f, progress / (float) target) : 0.0f;
		animator = ValueAnimator.ofFloat(0.0f, end);
		animator.setDuration(ANIM_DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				sweep = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops the animator so it no longer invalidates a view that is off screen.
		if (animator != null) {
			animator.cancel();
		}
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The stroke is a 15th of the shorter side, and the radius is pulled in by half of it so
		// the line stays inside. For example 300 px gives a stroke of 20 and a radius of 140.
		float stroke = Math.min(getWidth(), getHeight()) / 15.0f;
		float radius = Math.min(getWidth(), getHeight()) / 2.0f - stroke / 2;
		oval.set(getWidth() / 2.0f - radius, getHeight() / 2.0f - radius,
				getWidth() / 2.0f + radius, getHeight() / 2.0f + radius);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.rgb(220, 220, 220));
		canvas.drawArc(oval, 0, 360, false, paint);
		if (sweep > 0) {
			paint.setColor(Color.rgb(194, 39, 45));
			// -90 is 12 o'clock, since Canvas angles start at 3 o'clock and run clockwise.
			canvas.drawArc(oval, -90, sweep * 360, false, paint);
		}
	}
}
