package com.tallerix.w05.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its picture cropped to the largest centred circle; any way of setting
 * the picture works, since the crop is done when drawing.
 */
public class RoundImageView extends ImageView {
	private final Path clipPath = new Path();

	public RoundImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		clipPath.reset();
		clipPath.addCircle(getWidth() / 2.0f, getHeight() / 2.0f,
				Math.min(getWidth(), getHeight()) / 2.0f, Path.Direction.CW);
		// The clip holds only between save and restore. A radius of half the shorter side touches
		// the two nearer edges.
		canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
