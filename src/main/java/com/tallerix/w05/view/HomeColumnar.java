/*
 * Loads one day's step records for the current date and the device id from UserDefaults, sums
 * their steps into 144 ten-minute slots, and draws one bar per slot. The constructor fills the
 * timeSport array and then calls init, which sets up the paints and a layout width sized to that
 * array. onDraw hands off to drawRectf, which reads the same array, picks a height scale from the
 * largest slot and draws each bar with its step count above it. firstSportSlot keeps the slot of
 * the first record that has steps, for callers of getFirstSportSlot.
 */
package com.tallerix.w05.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;

import com.tallerix.w05.bean.WatchBean;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.DBUtils;
import com.prireto.w07.p0063.db.UserDefaults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeColumnar extends View {
	private List<WatchBean> dataList = new ArrayList<WatchBean>();
	private List<Integer> sportList = new ArrayList<Integer>();
	private List<Integer> timeList = new ArrayList<Integer>();
	/**
	 * One entry per ten minutes of the day (24 * 60 / 10 = 144), indexed by minute-of-day / 10.
	 */
	private int[] timeSport = new int[144];
	/**
	 * Horizontal distance between the left edges of neighbouring bars, set in init to twice
	 * barUnit.
	 */
	private float interval_left_right;

	private int width, height;
	private int sportnumber;
	private Paint paint_date;
	private Paint paint_line;
	private Paint tvPaint;

	private RectF rectF;
	private Paint paint_rectf_gray;
	private Paint paintText;// 字体画笔
	private float barUnit;// 柱状图初始长度

	private Paint paint_rectf_blue;
	private int blueLineColor = 0x40FDFDFD;

	private final int TRUE = 1;
	/**
	 * 有运动的
	 */
	private List<Integer> sportSlots = new ArrayList<Integer>();
	private Date selectDate = new Date();
	private DBUtils dbUtils;
	private WatchBean bean;
	/**
	 * 开始运动的时间
	 */
	private int firstSportSlot;// 第一次运动时间

	public HomeColumnar(Context context) {
		super(context);
		dbUtils = new DBUtils(getContext());
		dataList = dbUtils.sportsDBUtils.queryOneDay(selectDate, UserDefaults
				.getUserDefault().getBeforeDeviceUUID());
		for (int i = 0; i < dataList.size(); i++) {
			bean = dataList.get(i);
			sportList.add(bean.getStep());// 运动数据
			int hours = bean.getDateTime().getHours();// 运动时间
			int mins = bean.getDateTime().getMinutes();
			// Example: a record at 13:45 gives 13 * 60 + 45 = 825 minutes, and 825 / 10 = slot 82.
			int c = hours * 60 + mins;
			c/=10;// 每10分钟一段
			// Several records in the same ten-minute window add up in one slot.
			timeSport[c] += sportList.get(i);
			if (sportList.get(i) != 0) {
				sportSlots.add(c);
				// Reassigned on each nonzero record but always reads element 0, so it keeps the
				// earliest one added.
				firstSportSlot = sportSlots.get(0);
			}
		}
		init(timeSport);
	}

	/**
	 * @return the firstSportSlot
	 */
	public int getFirstSportSlot() {
		return firstSportSlot;
	}

	@SuppressLint("ResourceAsColor")
	public void init(int[] slotSteps) {
		barUnit = getResources().getDimension(R.dimen.historyscore_tb_day); // 柱的间隔
		interval_left_right = barUnit * 2; // 初始间隔，柱与柱之间
		paint_date = new Paint();// 时间值（运动值）画笔
		paint_date.setStrokeWidth(barUnit * 0.1f);
		paint_rectf_gray = new Paint();// 背景
		paint_rectf_gray.setStrokeWidth(barUnit * 0.1f);
		paint_rectf_gray.setColor(android.R.color.transparent);
		paint_rectf_gray.setAntiAlias(true);
		paint_rectf_blue = new Paint();
		paint_rectf_blue.setStrokeWidth(barUnit * 0.1f);
		paint_rectf_blue.setColor(blueLineColor);
		paint_rectf_blue.setAntiAlias(true);

		// Width is slots times spacing; with barUnit 10 px that is 144 * 20 = 2880 px, so the view
		// is wider than most screens.
		this.setLayoutParams(new ViewGroup.LayoutParams(
				(int) (slotSteps.length * interval_left_right),
				ViewGroup.LayoutParams.MATCH_PARENT));
		paint_line = new Paint();

	}

	/**
	 * @see android.view.View#measure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		height = getDefaultSize(getSuggestedMinimumHeight(),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawRectf(canvas);
	}

	public void drawRectf(Canvas canvas) {
		// If every slot is 0, max stays 0 and the first scale branch is used.
		int max = timeSport[0];
		for (int i = 0; i < timeSport.length; i++) {
			if (timeSport[i] > max) {
				max = timeSport[i];
			}
		}
		// 根据最大值计算初始高度
		for (int i = 0; i < timeSport.length; i++) {
			float stepHeight = 0;
			// Fewer steps per barUnit for larger maxima keeps tall days on screen; e.g. max 5000
			// uses barUnit / 250, so a 2500-step slot with barUnit 10 px is 100 px tall.
			if (max <= 2000) {
				stepHeight = timeSport[i] * (barUnit / 100);
			} else if (max > 2000 && max <= 6000) {
				stepHeight = timeSport[i] * (barUnit / 250);
			} else if (max > 6000 && max <= 10000) {
				stepHeight = timeSport[i] * (barUnit / 400);
			} else {
				stepHeight = timeSport[i] * (barUnit / 600);
			}
			// 画柱条
			if (timeSport[i] == 0) {
				canvas.drawRect(barUnit + interval_left_right * i, getHeight(),
						barUnit * 3.2f + interval_left_right * i - 30,
						getHeight() - 3.5f, paint_rectf_blue);// 画柱条
			} else {
				rectF = new RectF();
				// Bar top adds a fixed base of 1.5 * barUnit to the scaled height, so any nonzero
				// slot rises above the empty-slot strip; its width is 2.2 * barUnit - 15 px.
				rectF.set(barUnit + interval_left_right * i, getHeight()
						- (barUnit * 1.5f + stepHeight), barUnit * 3.2f
						+ interval_left_right * i - 15, getHeight());
				canvas.drawRect(rectF, paint_rectf_blue);
			}
			paintText = new Paint();
			paintText.setColor(Color.WHITE);
			paintText.setTextSize(16.0f);
			
			// The label sits 10 px above the bar top; empty slots draw an empty string there.
			if (timeSport[i] == 0) {
				canvas.drawText("", barUnit + interval_left_right * i, getHeight()
						- (barUnit * 1.5f + stepHeight) - 10, paintText);// 画运动值
			}else{
				canvas.drawText(timeSport[i]+"", barUnit + interval_left_right * i, getHeight()
						- (barUnit * 1.5f + stepHeight) - 10, paintText);// 画运动值	
			}
		}
	}

}
