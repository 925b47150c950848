/*
 * Draws a 24-hour sleep chart: a colour legend on the left, hour marks along the bottom, and one
 * 5-minute bar per sleep sample, coloured by its value. onDraw runs the three passes in order on
 * one shared Paint, so the alignment and colour set by one pass carry into the next. toChangeList
 * swaps in new data and schedules a redraw.
 */
package com.tallerix.w05.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.tallerix.w05.bean.WatchBean;
import com.prireto.p0063.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SleepView extends View {

	/**
	 * Replaced as a whole by toChangeList; toDrawByList reads it in list order, which matters
	 * because the colour of each bar depends on the samples before it.
	 */
	private List<WatchBean> watchList = new ArrayList<>();
	private Context selfContext;
	private Paint paint;
	private Calendar calendar;

	private int defaultColor;
	private int badColor;
	private int niceColor;

	// 左边宽度
	private final int leftWidth = 80;

	// 底部高度
	private final int bottomHeight = 60;

	public SleepView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public SleepView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SleepView(Context context) {
		super(context);
		init(context);
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	private void init(Context context) {
		selfContext = context;
		calendar = Calendar.getInstance();
		// The same three colours are used for both the legend swatches and the bars.
		defaultColor = context.getResources().getColor(R.color.sport_sleep_default);
		badColor = context.getResources().getColor(R.color.sport_sleep_bad);
		niceColor = context.getResources().getColor(R.color.sport_sleep_nice);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		toDrawLeft(canvas);
		toDrawBottom(canvas);
		toDrawByList(canvas);
	}

	/**
	 * 绘制左边
	 * 
	 * @param canvas
	 */
	private void toDrawLeft(Canvas canvas) {
		// The chart height above the bottom band is split into quarters, and the legend swatches
		// start at the first three quarter lines; a 460 px canvas gives 100, 200 and 300. The
		// expression (int) oneHeight * 2 truncates before it multiplies.
		float oneHeight = (canvas.getHeight() - bottomHeight) / 4.0f;
		int startHeight = (int) oneHeight;
		int endHeight = startHeight + 20;
		paint.setTextSize(20);
		paint.setColor(defaultColor);
		canvas.drawRect(new Rect(10, startHeight, leftWidth - 20, endHeight), paint);
		paint.setTextAlign(Align.CENTER);
		// Labels are centred at x 40 under each swatch; the centre alignment set here stays on the
		// shared Paint for toDrawBottom.
		canvas.drawText(selfContext.getString(R.string.sport_no_sleep), 40, endHeight + 20, paint);

		startHeight = (int) oneHeight * 2;
		endHeight = startHeight + 20;
		paint.setColor(badColor);
		canvas.drawRect(new Rect(10, startHeight, leftWidth - 20, endHeight), paint);
		// Only the first space-separated word of the label is drawn.
		canvas.drawText(selfContext.getString(R.string.sport_bad_sleep).split(" ")[0], 40, endHeight + 20, paint);

		startHeight = (int) oneHeight * 3;
		endHeight = startHeight + 20;
		paint.setColor(niceColor);
		canvas.drawRect(new Rect(10, startHeight, leftWidth - 20, endHeight), paint);
		canvas.drawText(selfContext.getString(R.string.sport_nice_sleep).split(" ")[0], 40, endHeight + 20, paint);
	}

	/**
	 * 绘制底部的时间
	 * 
	 * @param canvas
	 */
	private void toDrawBottom(Canvas canvas) {
		final float top = canvas.getHeight() - 30;
		final float left = 40;
		// The width right of the legend is split into 12 two-hour steps, labelled 0 to 24 at 13
		// positions.
		float oneWidth = (canvas.getWidth() - leftWidth) / (float) 12;
		String strText;
		paint.setColor(Color.WHITE);
		canvas.drawText(selfContext.getString(R.string.sport_sleep_time), left, top, paint);
		for (int i = 0; i <= 12; i++) {
			if (i == 12) {
				// The last label, 24, is right-aligned so it ends at the right edge instead of
				// being cut off.
				paint.setTextAlign(Align.RIGHT);
			}
			strText = String.valueOf(i * 2);
			canvas.drawText(strText, leftWidth + i * oneWidth, top, paint);
		}
	}

	/**
	 * 绘制中间的图形
	 * 
	 * @param canvas
	 */
	private void toDrawByList(Canvas canvas) {
		// Pixels per minute of the day; an 800 px wide canvas gives 720/1440 = 0.5, so a sample at
		// 13:30 (minute 810) covers x 485 to 487.
		float oneWidth = (canvas.getWidth() - leftWidth) / (float) (24 * 60);

		final int bottom = canvas.getHeight() - bottomHeight;
		// spitDelay counts down once per sample below noSleep and stops at -1, so the first 13
		// such samples can never be drawn in the good colour.
		int spitDelay = 12;
		int spitCount = 0;
		int spitValue = 800;
		// Values at or above noSleep are drawn as no sleep and reset the run count; values at or
		// below spitValue are calm, and anything between is drawn as poor.
		int noSleep = 3500;
		int dateTime;
		for (WatchBean bean : watchList) {
			if (bean.getDataType() != 1) {
				continue;
			}
			calendar.setTime(bean.getDateTime());
			// Minute of the day, 0 to 1439; the date part is ignored, so samples from different
			// days land on the same positions.
			dateTime = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
			if (bean.getDataType() == 1) {
				if (bean.getSleepData() >= noSleep) {
					spitCount = 0;
					paint.setColor(defaultColor);
					canvas.drawRect(
							new Rect((int) (dateTime * oneWidth) + leftWidth, 0,
									(int) ((dateTime + 5) * oneWidth) + leftWidth, bottom),
							paint);
					// 无效睡眠
				} else {
					if (bean.getSleepData() <= spitValue) {
						// spitCount never goes below zero, so whether a calm sample is drawn good
						// depends only on whether spitDelay has run out.
						if (spitCount >= -1 && spitDelay < 0) {
							paint.setColor(niceColor);
						} else {
							paint.setColor(badColor);
						}
						++spitCount;
					} else {
						spitCount = 0;
						paint.setColor(badColor);
					}
					canvas.drawRect(
							new Rect((int) (dateTime * oneWidth) + leftWidth, 0,
									(int) ((dateTime + 5) * oneWidth) + leftWidth, bottom),
							paint);
					if (spitDelay > -1) {
						--spitDelay;
					}
				}
			}
		}
	}

	/**
	 * 更改数据源
	 * 
	 * @param list
	 */
	public void toChangeList(List<WatchBean> list) {
		// The list is kept by reference, not copied; postInvalidate lets this be called from any
		// thread.
		watchList = list;
		this.postInvalidate();
	}
}
