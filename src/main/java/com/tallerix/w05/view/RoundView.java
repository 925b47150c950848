/*
 * Draws a filled circle sized to the smaller side of the view, with three centred white labels: a
 * large bold one in the middle and smaller ones above and below. toDraw sets the texts and the
 * circle colour, then requests a redraw.
 */
package com.tallerix.w05.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.view.View;

public class RoundView extends View {
	private int bgColor = Color.RED;
	private String topText = "";
	private String bottomText = "";
	private String centerText = "";

	public RoundView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public RoundView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundView(Context context) {
		super(context);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		paint.setAntiAlias(true);// 去锯齿
		paint.setStyle(Paint.Style.FILL); // 设置为实心
		paint.setTextAlign(Align.CENTER);
		paint.setTextSize(65); // 65px

		paint.setColor(bgColor);
		// The radius is 45% of the shorter side, so a 200 by 300 view gets a 90 px circle centred
		// at (100, 150).
		float radius = (getHeight() > getWidth() ? getWidth() : getHeight()) * 0.45f;
		canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);

		paint.setColor(Color.WHITE);
		paint.setFakeBoldText(true);
		// The baseline is pushed 20 px below the centre so the 65 px text sits roughly centred
		// vertically.
		canvas.drawText(centerText, getWidth() / 2, getHeight() / 2 + 20, paint);

		paint.setTextSize(35); // 35px
		paint.setFakeBoldText(false);
		// The small labels sit at a quarter and at three quarters of the height.
		canvas.drawText(topText, getWidth() / 2, getHeight() / 2 * 0.5f, paint);
		canvas.drawText(bottomText, getWidth() / 2, getHeight() / 2 * 1.5f, paint);
	}

	/**
	 * The arguments are in the order top, bottom, centre, then colour; invalidate must run on the
	 * UI thread.
	 */
	public void toDraw(String tx, String bx, String cx, int color) {
		topText = tx;
		centerText = cx;
		bottomText = bx;
		bgColor = color;
		invalidate();
	}
}
