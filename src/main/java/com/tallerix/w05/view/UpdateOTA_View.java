package com.tallerix.w05.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Round OTA progress bar: the UpdateView ring, with the percentage written in the middle.
 */
public class UpdateOTA_View extends UpdateView {
	private final Paint textPaint = new Paint();
	private int progress;

	public UpdateOTA_View(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.BLACK);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Takes the percentage done, 0 to 100. It may be called from any thread.
	 */
	public synchronized void setProgress(int progress) {
		// Values out of range are clamped, so 130 shows 100% and -5 shows 0%. toUpdate gets the
		// share, 0 to 1.
		this.progress = Math.max(0, Math.min(100, progress));
		toUpdate(this.progress / 100.0f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The text is a fifth of the shorter side and is set at each draw, so it follows size
		// changes.
		textPaint.setTextSize(Math.min(getWidth(), getHeight()) / 5.0f);
		// The baseline is moved down by half the text height so the text is centred.
		float y = getHeight() / 2.0f - (textPaint.descent() + textPaint.ascent()) / 2.0f;
		canvas.drawText(progress + "%", getWidth() / 2.0f, y, textPaint);
	}
}
