/*
 * Draws a battery-style dial: fixed labels 0, 25%, 50% and 75% at top, right, bottom and left, a
 * caption string, the large rounded percentage of progress, a grey circle with a blue arc whose
 * sweep follows progress, and a ring of 60 tick marks shading from green to red. All geometry is
 * derived from the view width and height on each onDraw. setProgress caps the value at 1.0 and
 * calls invalidate, which triggers the redraw.
 */
package com.tallerix.w05.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.prireto.p0063.R;

import java.math.BigDecimal;

/**
 *<p>
 *Title:PowerView
 *</p>
 *<p>
 *Description:电量表盘
 *</p>
 */

public class PowerView extends View {
	/**
	 * Fraction of a full dial; setProgress caps it at 1.0 but sets no lower bound.
	 */
	private float progress = 0.0f;
	private String powerString = null;
	private Context selfContext = null;

	public PowerView(Context context) {
		super(context);
		selfContext = context;
		powerString = selfContext.getString(R.string.main_power);
	}

	public PowerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		selfContext = context;
		powerString = selfContext.getString(R.string.main_power);
	}

	public PowerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		selfContext = context;
		powerString = selfContext.getString(R.string.main_power);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 获取宽度

		int radius = (this.getWidth()) / 2;

		Paint p = new Paint();

		p.setAntiAlias(true);

		p.setStyle(Paint.Style.STROKE);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(25);

		int scale_padding_left = getWidth() / 2;
		p.setColor(Color.WHITE);
		canvas.drawText("0", scale_padding_left, radius * 0.10f, p);
		canvas.drawText("25%", (float) getWidth() - radius * 0.10f, getHeight()
				/ 2 + 10, p);
		canvas.drawText("50%", scale_padding_left, getHeight(), p);
		canvas.drawText("75%", (float) radius * 0.10f, getHeight() / 2 + 10, p);

		p.setTextSize(30);
		canvas.drawText("%", getWidth() / 2 + 45, getHeight() / 2 - 55, p);
		p.setTextSize(25);

		canvas.drawText(powerString, getWidth() / 2, getHeight() / 2 + 90, p);

		p.setTextSize(120);
		// Rounds half up to a whole percent, e.g. progress 0.456 gives 45.6 and then 46.
		BigDecimal percent = new BigDecimal(progress * 100).setScale(0, BigDecimal.ROUND_HALF_UP)
				.movePointRight(0);
		p.setColor(Color.rgb(3, 169, 245));
		canvas.drawText(String.valueOf(percent), getWidth() / 2, getHeight() / 2 + 40, p);

		// From here, coordinates are relative to the view centre.
		canvas.translate(getWidth() / 2, getHeight() / 2);
		p.setColor(Color.rgb(83, 88, 92));
		float mRadius = radius * 0.5f;
		canvas.drawCircle(0, 0, mRadius, p);

		p.setStrokeWidth(2);

		Paint circlePaint = new Paint();

		RectF r = new RectF(-mRadius, -mRadius, mRadius, mRadius);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(Color.rgb(3, 169, 245));
		circlePaint.setStrokeWidth(3);

		// Sweep starts at 12 o'clock (-90 degrees) and runs clockwise; progress 0.5 covers 180
		// degrees.
		canvas.drawArc(r, -90, progress * 360, false, circlePaint);

		canvas.save();
		canvas.translate(-75, -75);
		Path path = new Path();
		path.addArc(new RectF(0, 0, 150, 150), -90, 270);

		Paint citePaint = new Paint(p);
		citePaint.setTextSize(34);
		citePaint.setStrokeWidth(2);

		canvas.restore();

		Paint tickPaint = new Paint(p);
		tickPaint.setStrokeWidth(2);
		tickPaint.setTextSize(24);
		tickPaint.setTextAlign(Paint.Align.CENTER);
		// 画刻度
		float startLine = radius * 0.55f;

		// Each of the 60 ticks shifts red +3, green -3, blue -1, ending at rgb(188, 29, 37), so
		// the channels stay within 0..255.
		int red = 8;
		int green = 209;
		int blue = 97;

		int number = 60;
		for (int i = 0; i < number; i++) {
			red += 3;
			green -= 3;
			--blue;
			int c = Color.rgb(red, green, blue);
			p.setColor(c);
			// Ticks 0, 15, 30 and 45 are drawn 40 px long at quarter turns; the rest are 30 px.
			if (i % 15 == 0) {

				canvas.drawLine(0, startLine, 0, startLine + 40, p);
			} else {
				tickPaint.setColor(c);
				canvas.drawLine(0, startLine, 0, startLine + 30, tickPaint);
			}
			// 60 steps of 6 degrees make exactly one full turn.
			canvas.rotate(6, 0, 0);
		}

		canvas.rotate(90f, 0, 0);

	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress > 1.0f ? 1.0f : progress;
		invalidate();
	}

}
