/*
 * Draws a ring gauge: three centred text lines, a grey circle, a coloured arc whose sweep follows
 * progress, and 60 grey tick marks around the outside. toDraw sets the texts, progress and arc
 * colour together and requests a redraw; setProgress changes only the arc.
 */
package com.tallerix.w05.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressView extends View {
	/**
	 * Defaults to half a ring, which shows until toDraw or setProgress is called.
	 */
	private float progress = 0.5f;
	private String topText = "";
	private String centerText = "";
	private String bottomText = "";
	private int progressColor = Color.rgb(240, 89, 34);

	public ProgressView(Context context) {
		super(context);
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Paint p = new Paint();

		p.setAntiAlias(true);

		p.setStyle(Paint.Style.STROKE);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextSize(25);

		// Half the width, used both as the text x position and as the base for the ring and tick
		// radii.
		float baseLine = getWidth() / 2.0f;
		// Text baselines sit at 3/10, 5/10 and 7/10 of the height.
		float oneHeight = getHeight() / 10.0f;

		p.setColor(Color.BLACK);
		canvas.drawText(getNoNull(topText), baseLine, 3.0f * oneHeight, p);

		canvas.drawText(getNoNull(bottomText), baseLine, 7.0f * oneHeight, p);
		p.setTextSize(65);
		p.setColor(Color.rgb(241, 90, 37));
		canvas.drawText(getNoNull(centerText), baseLine, 5.0f * oneHeight, p);

		canvas.translate(getWidth() / 2, getHeight() / 2);
		p.setColor(Color.rgb(80, 88, 91));
		p.setStrokeWidth(3);
		// Ring radius is 0.6 of half the width, so height does not affect it.
		canvas.drawCircle(0, 0, baseLine * 0.6f, p);

		Paint circlePaint = new Paint();
		RectF r = new RectF(-baseLine * 0.6f, -baseLine * 0.6f,
				baseLine * 0.6f, baseLine * 0.6f);
		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setAntiAlias(true);
		circlePaint.setColor(progressColor);
		circlePaint.setStrokeWidth(5);
		canvas.drawArc(r, -90, progress * 360, false, circlePaint);

		// 60 ticks of 25 px, starting at 0.7 of half the width, stepped 6 degrees to make one full
		// turn.
		float startLine = baseLine * 0.7f;


		int number = 60;

		Paint tickPaint = new Paint(p);
		tickPaint.setStrokeWidth(2);
		tickPaint.setTextSize(24);
		tickPaint.setTextAlign(Paint.Align.CENTER);
		tickPaint.setColor(Color.rgb(201, 201, 201));
		for (int i = 0; i < number; i++) {

			canvas.drawLine(0, startLine, 0, startLine + 25, tickPaint);

			canvas.rotate(6, 0, 0);
		}

		canvas.rotate(90f, 0, 0);
	}

	public void toDraw(String topText,String centerText,String bottomText,float progress,int progressColor){
		this.topText=topText;
		this.centerText=centerText;
		this.bottomText=bottomText;
		this.progress = progress;
		this.progressColor = progressColor;
		invalidate();
        
	}
	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		// No range check here; a progress of 1 or more makes the arc sweep the whole circle.
		this.progress = progress;
		invalidate();
	}
	/**
	 * Null texts from toDraw become empty strings so drawText gets a value.
	 */
	public String getNoNull(String str){
		return str == null ? "" : str;
	}
}
