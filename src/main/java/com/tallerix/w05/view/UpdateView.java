/*
 * Draws a circular progress dial: a drawable resource stretched over the whole view, then a black
 * ring, then a translucent grey pie over the part not yet done. Callers pass a fraction to
 * toUpdate, which clamps it, stores it in updateStep and asks for a redraw; onDraw paints the
 * background first and the dial over it.
 */
package com.tallerix.w05.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.prireto.p0063.R;

public class UpdateView extends View {
	private Bitmap bgBitmap;
	/**
	 * Progress fraction kept in [0, 1] by toUpdate; it starts at 0, so the grey pie at first
	 * covers the full circle.
	 */
	private float updateStep;

	public UpdateView(Context context) {
		super(context);
		initView(context);
	}

	public UpdateView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public UpdateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}


	private void initView(Context context) {
		bgBitmap = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.ota_update_update);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawBg(canvas);
		drawStep(canvas);
	}

	private void drawBg(Canvas canvas) {
		canvas.drawBitmap(bgBitmap,
				new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight()),
				new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
	}

	private void drawStep(Canvas canvas) {
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setStrokeWidth(10);
		p.setColor(Color.BLACK);
		p.setStyle(Style.STROKE);
		canvas.drawCircle(canvas.getWidth() / 2.0f, canvas.getHeight() / 2.0f,
				canvas.getHeight() / 2.0f - 5, p);

		p.setStyle(Style.FILL);
		p.setColor(Color.argb(0x7e, 0x33, 0x33, 0x33));
		final RectF oval = new RectF(0.0f, -0.0f, canvas.getWidth(),
				canvas.getHeight());
		// The arc starts at 12 o'clock (-90 degrees) and sweeps counterclockwise by the fraction
		// still remaining; at step 0.25 the sweep is -270, which leaves one quarter clear.
		canvas.drawArc(oval, -90, (1 - updateStep) * -360, true, p);
	}

	public void toUpdate(float step) {
		if (step < 0.0f) {
			step = 0.0f;
		} else if (step > 1.0f) {
			step = 1.0f;
		}
		this.updateStep = step;
		postInvalidate();
	}
}
