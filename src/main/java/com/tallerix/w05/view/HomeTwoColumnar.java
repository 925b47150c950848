/*
 * Draws a horizontally scrollable bar chart of step counts by day, week or month, with a date
 * label under each bar. The constructor takes a per-day array, where index 0 is today and higher
 * indices go back in time. For week and month it first folds that array into weekly or monthly
 * totals with Week() or Month(), then init creates the paints and sizes the view by bar count.
 * onDraw paints the label strip, the dates and the bars, plus a dashed target line in day mode.
 * drawRectf stores each bar's rectangle in mList, so onTouchEvent can map a tap to a bar index,
 * highlight it and report that bar's total and day count to the listener.
 */
package com.tallerix.w05.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tallerix.w05.utils.L;
import com.tallerix.zs.SportTwoActivity;
import com.prireto.p0063.R;
import com.prireto.w07.p0063.db.UserDefaults;
import com.umeng.socialize.utils.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HomeTwoColumnar extends View {
	private Paint tvPaint;
	private int width;
	private int height;
	/**
	 * Base unit read from R.dimen.historyscore_tb in init; bar widths, spacing and the week/month
	 * height scale are all multiples of it.
	 */
	private float tb;
	private float x, y;
	/**
	 * Horizontal distance between consecutive bars; init sets it for layout sizing and drawRectf
	 * resets it for each range before drawing.
	 */
	private float interval_left_right;
	private float interval_left_right_day, interval_left_right_week,
			interval_left_right_month;
	private Paint paint_date;
	private Paint paint_rectf_gray;
	private Paint paint_rectf_blue;
	private Paint paint_line;
	/**
	 * Per-day step counts; the constructor replaces this initial array with the caller's array.
	 */
	private int[] day = new int[1000];
	/**
	 * Weekly totals filled by Week(); slot 0 is the current (Monday-based) week.
	 */
	private int[] week = new int[104];
	/**
	 * Monthly totals filled by Month(); slot 0 is the current calendar month.
	 */
	private int[] month = new int[24];
	/**
	 * Number of daily entries summed into each month slot; reported to the listener together with
	 * the month total.
	 */
	private int[] monthDays = new int[24];
	/**
	 * Number of daily entries summed into each week slot; drawDate also uses it to pick the first
	 * weekday shown in a week label.
	 */
	private int[] daysOfWeek = new int[104];
	private static int days_sum = 0;
	private Paint paintText;
	private Calendar ca;
	private Paint pathPaint;

	// "day", "week" or "month"
	private String D_W_M_Y;
	private Context context;

	private SmartHomeTwoColumnarSelect smartHomeTwoColumnarSelect;

	/**
	 * Colour of unselected bars and of the target line; the selected bar is painted with
	 * R.color.white instead.
	 */
	private int blueLineColor = 0x40FDFDFD;

	/**
	 * Hit rectangles rebuilt on every draw in bar order, so list index i is also the data index i
	 * used by onTouchEvent.
	 */
	private List<RectF> mList = new ArrayList<RectF>();
	private int mCurrentDayPosition = -1;
	private int mCurrentWeekPosition = -1;
	private int mCurrentMonthPosition = -1;

	/**
	 * range must be "day", "week" or "month". Week() and Month() run before init because they
	 * update SportTwoActivity.iWeek and iMonth, which init uses for the bar count. Four spare
	 * slots are added for those two ranges.
	 */
	public HomeTwoColumnar(Context context, String range, int[] myDay) {

		super(context);
		day = myDay;
		this.context = context;
		ca = Calendar.getInstance();
		ca.setTime(new Date());

		Log.w("month", "run----------->HomeTwoColumnars" + SportTwoActivity.iDay);

		this.D_W_M_Y = range;
		if (range.equals("day")) {
			init(SportTwoActivity.iDay);
		} else if (range.equals("week")) {
			Week();
			init(SportTwoActivity.iWeek + 4);
		} else if (range.equals("month")) {
			Month();
			init(SportTwoActivity.iMonth + 4);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Width and height are cached here because onDraw and drawRectf lay out bars from these
		// fields rather than from getWidth()/getHeight() alone.
		width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

		setMeasuredDimension(width, height);

		L.e("-----------\u5bbd>" + width + "----------------\u9ad8>" + height);

	}

	@Override
	protected void onDraw(Canvas c) {

		Paint dayPaint = new Paint();
		dayPaint.setColor(Color.WHITE);
		// White strip 58 px tall along the bottom, behind the date labels; its right edge extends
		// 2000 px past the measured width.
		c.drawRect(0, height - 58, width + 2000, height, dayPaint);
		if (D_W_M_Y.equals("day")) {
			drawDate(c, "day");
			drawRectf(c, "day");
		} else if (D_W_M_Y.equals("week")) {
			drawDate(c, "week");
			drawRectf(c, "week");
		} else if (D_W_M_Y.equals("month")) {
			drawDate(c, "month");
			drawRectf(c, "month");
		}

		// The step target is read again on every draw, so a changed target shows up on the next
		// invalidate.
		int stepTarget = UserDefaults.getUserDefault().getStepTarget();

		// dashed target line for the day view
		if (D_W_M_Y.equals("day")) {

			paint_line.setStyle(Paint.Style.STROKE);
			paint_line.setColor(blueLineColor);
			paint_line.setTextSize(dp2px(8));

			Path path = new Path();

			// max is seeded from day[0] and then taken over the first iDay entries; drawRectf uses
			// the same max to scale day bars, so the line and the bars stay consistent.
			int max = 0;
			if (day.length != 0) {
				max = day[0];
			}

			for (int i = 0; i < SportTwoActivity.iDay; i++) {
				if (day[i] > max) {
					max = day[i];
				}
			}
			L.e("---------->" + max);
			float base;
			// When no day exceeds the target, drawRectf scales bars against the target, so the
			// target sits at the top of the bar area, y = 30.
			if (max <= stepTarget) {
				L.i("HomeTwoColumnar", "\u7ed8\u753b\u7ebf\u7684\u9ad8\u5ea6" + getHeight());
				path.moveTo(0, 30);
				path.lineTo(width, 30);

			} else {

				// Otherwise the line sits at target/max of the bar area height (height - 30 - 58),
				// measured up from the label strip. Example: target 8000, max 10000, height 400
				// gives 0.8 × 312 = 249.6, so the line is at y = 342 - 249.6 = 92.4.
				BigDecimal big = new BigDecimal((double)stepTarget / max)
						.setScale(5, BigDecimal.ROUND_HALF_UP).movePointRight(
								0);
				Double si = big.doubleValue();
				base = (float) (si.doubleValue() * (height-30 - 58));
				L.e("\u865a\u7ebf............................",
						"stepTarget--------->" + stepTarget + "max------->"
								+ max + "si--->" + si + "base------>"
								+ (float) (si.doubleValue() * height));
				
				L.i("HomeTwoColumnar", "\u7ed8\u753b\u7ebf\u7684\u9ad8\u5ea6" + getHeight());
				path.moveTo(0, (height - 58) - base);
				path.lineTo(width, (height - 58) - base);

			}

			// Dash pattern of 5 px on and 5 px off.
			PathEffect effects = new DashPathEffect(
					new float[] { 5, 5, 5, 5 }, 5);
			paint_line.setPathEffect(effects);
			c.drawPath(path, paint_line);

			tvPaint = new Paint();

			// The label is drawn at the same y as the line, starting at the horizontal centre,
			// using the line paint and its 8 dp text size.
			if (max <= stepTarget) {
				c.drawText(context.getString(R.string.target)
						+ String.valueOf(stepTarget)
						+ context.getString(R.string.step), width / 2, 30,
						paint_line);
			} else {

				BigDecimal big = new BigDecimal((float)stepTarget / max)
						.setScale(5, BigDecimal.ROUND_HALF_UP).movePointRight(
								0);
				Double si = big.doubleValue();
				base = (float) (si.doubleValue() * (height-30 - 58));

				c.drawText(context.getString(R.string.target)
						+ String.valueOf(stepTarget)
						+ context.getString(R.string.step), width / 2,
						(height - 58) - base, paint_line);

			}
		}

	}

	/**
	 * All three ranges read arrays derived from day, so an empty day array draws no bars and
	 * leaves mList unchanged.
	 */
	public void drawRectf(Canvas c, String range) {

        if (day.length!=0) {	
		if (range.equals("day")) {
			mList.clear();

			int baseheight = 0;

			interval_left_right = tb * 5;
			int max = day[0];
			for (int i = 0; i < SportTwoActivity.iDay; i++) {
				// Drawing the day range clears any week or month selection, so the getters for
				// those ranges fall back to slot 0.
				mCurrentMonthPosition = -1;
				mCurrentWeekPosition = -1;
				
				if (day[i] > max) {
					max = day[i];
				}
			}
			L.i("\u5929\u7684\u6700\u5927\u503c", max + "<-----------");
			int stepTarget = UserDefaults.getUserDefault().getStepTarget();
			for (int i = 0; i < SportTwoActivity.iDay; i++) {

				if (mCurrentDayPosition == i) {
					paint_rectf_blue.setColor(getResources().getColor(R.color.white));
				} else {
					paint_rectf_blue.setColor(blueLineColor);

				}

				float base;
				// Bar height is day[i]/target × (height - 30 - 58) when every day is within
				// target, otherwise day[i]/max × the same area. Example: target 10000, day 5000,
				// height 400 gives 0.5 × 312 = 156 px.
				if (max <= stepTarget) {
					BigDecimal big = new BigDecimal(day[i] / (float) stepTarget)
							.setScale(5, BigDecimal.ROUND_HALF_UP)
							.movePointRight(0);
					Double si = big.doubleValue();
					L.i(
							"p0000",
							"run---------------->si"
									+ (height * si.doubleValue()) + " or "
									+ stepTarget + "or" + day[i] + "or" + big);
					base = (float) (si.doubleValue() * (height-30 - baseheight - 58));
				} else {
					base = (float) (Double.valueOf(new BigDecimal(day[i] / (float) max )
							.setScale(5, BigDecimal.ROUND_HALF_UP)
							.movePointRight(0).doubleValue()) * (height-30 - 58));
				}

				// A zero day still adds a rectangle so that mList indexes stay aligned with day
				// indexes.
				if (day[i] == 0) {

					c.drawRect(50 + (tb + interval_left_right * i), height + 30, 74
							+ (tb * 3.2f + interval_left_right * i), getHeight()
							- 3.5f, paint_rectf_blue);
					
					RectF rectF = new RectF(50 + tb + interval_left_right * i,
							height + 30,
							74 + tb * 3.2f + interval_left_right * i,
							getHeight() - 3.5f);
					mList.add(rectF);
					
				} else {
					
		          L.i("p0000",
					 "run---------------->" + base+"si : ");
		          // The bar's bottom edge sits half a pixel above the 58 px label strip, and its
		          // top rises by base from there.
		          c.drawRect(50 + (tb + interval_left_right * i),
		                        height - base-baseheight - 58 - 0.5f, 74 + (tb*3.2f + interval_left_right * i),
		                        height - 58- 0.5f, paint_rectf_blue);
		          RectF rectF = new RectF(50 + tb + interval_left_right * i,
						 height - base-baseheight - 58 - 0.5f,
							74 + tb * 3.2f + interval_left_right * i,
							height - 58- 0.5f);
					mList.add(rectF);
					
				}

				paintText = new Paint();

				paintText.setColor(Color.WHITE);
				paintText.setTextSize(18);
				// Counts are printed just above the bar top, only for non-zero days.
				if (day[i] != 0) {
				c.drawText(day[i] + "", 50 + tb + interval_left_right * i + 15,
						height - 58.5f - base - baseheight, paintText);
				}
			}
		} else if (range.equals("week")) {
			mCurrentMonthPosition = -1;
			mCurrentDayPosition = -1;
			mList.clear();
			interval_left_right = tb * 6.6f;
			int max = week[0];
			for (int i = 0; i < SportTwoActivity.iWeek; i++) {
				if (week[i] > max) {
					max = week[i];
				}
			}
			for (int i = 0; i < SportTwoActivity.iWeek; i++) {

				if (mCurrentWeekPosition == i) {
					paint_rectf_blue.setColor(getResources().getColor(R.color.white));
				} else {
					paint_rectf_blue.setColor(blueLineColor);
				}
				// bar height scale depends on the range of the largest value
				float base;
				// Week bars use a stepped scale: base = value × tb / divisor, with the divisor
				// chosen by the largest week. Example: max 15000 gives divisor 800, so an
				// 8000-step week is 10 tb tall, plus the fixed 1.5 tb added below.
				if (max <= 2000) {
					base = week[i] * (tb / 100.0f);
				} else if (max > 2000 && max < 10000) {
					base = week[i] * (tb / 400.0f);
				} else if (max >= 10000 && max < 20000) {
					base = week[i] * (tb / 800.0f);
				} else if (max >= 20000 && max < 70000) {
					base = week[i] * (tb / 3200.0f);
				} else if (max >= 70000 && max < 200000) {
					base = week[i] * (tb / 8400.0f);
				} else {
					base = week[i] * (tb / 10400.0f);
				}
				// Zero weeks still get a rectangle, which keeps mList indexes aligned with week
				// slots.
				if (week[i]==0) {
						
					c.drawRect(50 + (tb + interval_left_right * i), getHeight(), 83
							+ (tb * 3.2f + interval_left_right * i), getHeight()
							- 3.5f-56, paint_rectf_blue);
					
					RectF rectF = new RectF(50 + tb + interval_left_right * i,
							getHeight(),
							83 + tb * 3.2f + interval_left_right * i,
							getHeight() - 3.5f-56);
					mList.add(rectF);
				} else {

					c.drawRect(50 + (tb + interval_left_right * i),
							getHeight() - (tb * 1.5f+base) - 56, 83
									+ (tb*3.2f + interval_left_right * i),
							getHeight() - 58 - 0.5f, paint_rectf_blue);

					// These edges only feed the log line; the hit rectangle below repeats the
					// drawn bar's edges.
					float left = tb + interval_left_right * i;
					float top = getHeight() - (tb * 1.5f + base);
					float right = tb * 3.2f + interval_left_right * i + 50;
					float bottom = getHeight() - 3.5f;
					L.i("\u6d4b\u8bd5\u5750\u6807", "left" + left + "top" + top + "right" + right + "buttom" + bottom);

					RectF rectF = new RectF(50 + tb + interval_left_right * i, getHeight()
							- base - tb * 1.5f - 56 , 83 + tb * 3.2f
							+ interval_left_right * i, getHeight() - 58 - 0.5f);
					mList.add(rectF);
					
				}
				paintText = new Paint();
				paintText.setColor(Color.WHITE);
				paintText.setTextSize(18);
				if (week[i]==0) {
					c.drawText("", 50 + tb + interval_left_right * i,
							getHeight() - base - tb * 1.5f - 10 - 56, paintText);
				}else {
				c.drawText(week[i] + "", 50 + tb + interval_left_right * i + 18,
						getHeight() - base - tb * 1.5f - 10 - 56, paintText);
				}
			}
		} else if (range.equals("month")) {
			mCurrentDayPosition = -1;
			mCurrentWeekPosition = -1;
			mList.clear();
			interval_left_right = tb * 5.5f;
			int max = month[0];

			for (int i = 0; i < SportTwoActivity.iMonth; i++) {
				if (month[i] > max) {
					max = month[i];
				}
			}
			for (int i = 0; i < SportTwoActivity.iMonth; i++) {
				if (mCurrentMonthPosition == i) {
					paint_rectf_blue.setColor(getResources().getColor(R.color.white));
				} else {
					paint_rectf_blue.setColor(blueLineColor);
				}
				float base;
				// Same stepped scale as weeks, but with higher breakpoints and divisors sized for
				// monthly totals.
				if (max <= 2000) {
					base = month[i] * (tb / 100.0f);
				} else if (max > 2000 && max < 10000) {
					base = month[i] * (tb / 400.0f);
				} else if (max >= 10000 && max < 20000) {
					base = month[i] * (tb / 800.0f);
				} else if (max >= 20000 && max < 100000) {
					base = month[i] * (tb / 4400.0f);
				} else if (max >= 100000 && max < 500000) {
					base = month[i] * (tb / 20400.0f);
				} else {
					base = month[i] * (tb / 40400.0f);
				}

				// Zero months still get a rectangle, which keeps mList indexes aligned with month
				// slots.
				if (month[i] == 0) {
					c.drawRect(50 + (tb + interval_left_right * i), getHeight()-56,
							90 + (tb * 3.2f + interval_left_right * i),
							getHeight() - 3.5f, paint_rectf_blue);
					RectF rectF = new RectF(50 + tb + interval_left_right * i,
							getHeight()-56,
							90 + tb * 3.2f + interval_left_right * i,
							getHeight() - 3.5f);
					mList.add(rectF);
				} else {
	                  
						c.drawRect(50 + tb + interval_left_right * i,					
								getHeight() - (tb * 1.5f+base) - 56, 80 + 
								(tb * 3.2f + interval_left_right * i),
								getHeight() - 3.5f- 55, paint_rectf_blue);
						
						L.i("...................................",month.length+"");
						RectF rectF = new RectF(50 + tb + interval_left_right * i, getHeight()
								- base - tb * 1.5f - 56 , 80 + tb * 3.2f
								+ interval_left_right * i, getHeight() - 58 - 0.5f);
						mList.add(rectF);

				}

				paintText = new Paint();

				paintText.setColor(Color.WHITE);
				paintText.setTextSize(18);
				if (month[i]==0) {
					c.drawText("", 50 + tb + interval_left_right * i,
							getHeight() - base - tb * 1.5f - 10 - 56, paintText);
				}else {
					
				c.drawText(month[i] + "", 50 + tb + interval_left_right * i + 20,
						getHeight() - base - tb * 1.5f - 10 - 56, paintText);
				}
			}
		}
        }    		

	}

	public int monthStep() {
		// Step total of the selected month, or of the current month when nothing is selected.
		return -1 == mCurrentMonthPosition ? month[0] : month[mCurrentMonthPosition];
	}

	public int monthDay() {
		// Days counted in the selected month, or today's day of month when nothing is selected.
		return -1 == mCurrentMonthPosition ? monthDays[0] : monthDays[mCurrentMonthPosition];
	}

	public int weekStep() {
		return -1 == mCurrentWeekPosition ? week[0] : week[mCurrentWeekPosition];
	}
	
	public int weekDay() {
		return -1 == mCurrentWeekPosition ? daysOfWeek[0] : daysOfWeek[mCurrentWeekPosition];
	}

	@SuppressLint("ResourceAsColor")
	public void init(int barCount) {
		

		if (barCount < 8) {
			barCount = 8;
		}
		tb = this.getResources().getDimension(R.dimen.historyscore_tb);
		
		interval_left_right = tb * ("week".equals(D_W_M_Y) ? 6.6f : 5.5f);
		paint_date = new Paint();
		paint_date.setStrokeWidth(tb * 0.1f);

		paint_rectf_gray = new Paint();
		paint_rectf_gray.setStrokeWidth(tb * 0.1f);
		paint_rectf_gray.setColor(android.R.color.transparent);
		paint_rectf_gray.setAntiAlias(true);

		paint_rectf_blue = new Paint();
		paint_rectf_blue.setStrokeWidth(tb * 0.1f);
		paint_rectf_blue.setColor(blueLineColor);
		paint_rectf_blue.setAntiAlias(true);

		// Width is one bar spacing per slot (week bars are spaced wider than day and month bars).
		// The view is meant to scroll horizontally rather than squeeze the bars together.
		setLayoutParams(new ViewGroup.LayoutParams((int) (barCount
				* interval_left_right), ViewGroup.LayoutParams.FILL_PARENT));

		paint_line = new Paint();

	}

	/**
	 * Splits day into Monday-based weeks: slot 0 holds the days elapsed in this week, and each
	 * later slot takes up to 7 of the following days.
	 */
	private void Week() {
		if (day.length!=0) {
			
		
		// Indexed by DAY_OF_WEEK - 1 (0 = Sunday); gives how many days of the current Monday-start
		// week have passed, so Sunday maps to 7 and Monday to 1.
		int[] nowCalendar = { 7, 1, 2, 3, 4, 5, 6 };
		Date dt = new Date();
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		int week_day = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (week_day <= 0) {
			week_day = 0;
		}
		for (int i = 0; i < week.length; i++) {
			if (i == 0) {
				daysOfWeek[i] = nowCalendar[week_day];

				// Example: on a Wednesday, week_day is 3 and nowCalendar[3] is 3, so slot 0 sums
				// day[0..2].
				for (int j = 0; j < nowCalendar[week_day]; j++) {
					if (day.length > j) {
						week[i] += day[j];
					}
					if (week[i] > 0) {
						SportTwoActivity.iWeek = 1;
					}
				}
			} else {
				int n = 0;
				int week_sum=0;
				 // Later slots are still zero here, so this sum is exactly the number of days
				 // already consumed by earlier weeks.
				 for (int j = 0; j < daysOfWeek.length; j++) {
					 week_sum += daysOfWeek[j];
				}
				 
				 // Takes at most 7 more days and stops at the end of day. Because each non-zero
				 // week overwrites iWeek, it ends as the index + 1 of the oldest week that has
				 // steps.
				 for (int j = 0; j < day.length-week_sum; j++) {
					n++;
					week[i] += day[week_sum+j];
					
					if (week[i]>0) {
						SportTwoActivity.iWeek =i+1;
					}
					if (n==7) {
						break;
					}
				}
				 
				 // Slots past the end of day record 0 days.
				 daysOfWeek[i] = n;

			}
		}
          }
	}

	private void Month() {
		if (day.length!=0) {
			
		
		 Calendar cal = Calendar.getInstance();
		 // This local day holds the day of the month and shadows the field, so the daily array is
		 // reached through this.day below.
		 int day = cal.get(Calendar.DAY_OF_MONTH);
		 int m = cal.get(Calendar.MONTH);
		 int y = cal.get(Calendar.YEAR);
		 m=m+1;
		 days_sum = 0;

		for (int i = 0; i < month.length; i++) {
			if (i == 0) {
				// The current month covers today's day of month. Example: on the 15th, slot 0 sums
				// day[0..14].
				monthDays[i] = day;
				for (int j = 0; j < day; j++) {
					if (this.day.length > j) {
						month[i] += this.day[j];
					}
					L.i("month[i]", month[i] + "");
				}
			} else {
				int dayI=0;
				for (int j = 0; j < monthDays.length; j++) {
					dayI +=monthDays[j];
				}
				
				// Steps back one calendar month, wrapping January to December of the previous
				// year.
				if (--m==0) {
					m=12;
					y-=1;
				}
				// The length of that month caps the slot. Example: on 15 March of a non-leap year,
				// slot 1 is February and sums day[15..42].
				int num = getDaysByYearMonth(y, m);
				int n =0;
				for (int j = 0; j < this.day.length-dayI; j++) {
					n++;
                   month[i] += this.day[dayI+j];
                   if (n==num) {
					break;
				}
				}
				monthDays[i] = n;
			}
			// iMonth ends as the index + 1 of the oldest month with steps, because each later
			// non-zero month overwrites it.
			if (month[i]>0) {
				SportTwoActivity.iMonth =i + 1;
			}
		}
		}
	}

	/**
	 * Sets the first day of the month, then rolls DATE back by one; roll wraps within the same
	 * month to its last day. Example: (2024, 2) returns 29.
	 */
	public static int getDaysByYearMonth(int year, int month) {

		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month - 1);
		calendar.set(Calendar.DATE, 1);
		calendar.roll(Calendar.DATE, -1);
		return calendar.get(Calendar.DATE);
	}

	public void drawDate(Canvas c, String range) {

		paint_date.setTextSize(21);
		Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
		paint_date.setTypeface(font);
		paint_date.setColor(Color.BLACK);
		paint_date.setAntiAlias(true);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// Monday as the first day makes set(DAY_OF_WEEK, ...) below move within a Monday-to-Sunday
		// week.
		cal.setFirstDayOfWeek(Calendar.MONDAY);

		SimpleDateFormat selectDate = new SimpleDateFormat("MM/dd");

		// Day labels read "today", "yesterday", then MM/dd, with ca stepped back one day for each
		// slot after the first.
		if (range.equals("day")) {
			interval_left_right_day = tb * 5;

			ca = Calendar.getInstance();
			ca.setTime(new Date());

			Date firstDate = null;

			for (int i = 0; i < SportTwoActivity.iDay; i++) {
				if (i == 0) {

					ca.add(Calendar.DAY_OF_YEAR, 0);
					firstDate = ca.getTime();
					selectDate.format(firstDate);
					c.drawText(context.getString(R.string.today), tb * 1.7f
							+ interval_left_right_day * i - 6 + 50, getHeight() - 18,
							paint_date);

				} else if (i == 1) {
					ca.add(Calendar.DAY_OF_YEAR, -1);
					firstDate = ca.getTime();
					selectDate.format(firstDate);

					c.drawText(context.getString(R.string.yesterday), tb * 1.7f
							+ interval_left_right_day * i - 6 + 50, getHeight() - 18,
							paint_date);

				} else {
					ca.add(Calendar.DAY_OF_YEAR, -1);
					firstDate = ca.getTime();

					String time = selectDate.format(firstDate);
					c.drawText(time, tb * 1.7f + interval_left_right_day * i
							- 6 + 50, getHeight() - 18, paint_date);

				}

			}
		} else if (range.equals("week")) {
			interval_left_right_week = tb * 6.6f;
			
			// Indexed by days in slot - 1; gives the first weekday of a slot that ends on Sunday,
			// so 7 days map to Monday (2) and 1 day maps to Sunday (1).
			int[] dataSelect = { 1, 7, 6, 5, 4, 3, 2};

			for (int i = 0; i < SportTwoActivity.iWeek; i++) {
				if (i == 0) {
					c.drawText(context.getString(R.string.this_week), tb
							* 1.7f + interval_left_right_week * i + 10 + 40, getHeight() - 18,
							paint_date);
				} else if (i == 1) {
					// Moves back a week and takes its Monday (TUESDAY - 1) and Sunday (MONDAY - 1)
					// for the log only; the drawn label is the "last week" string.
					cal.add(Calendar.DATE, -7);
					cal.set(Calendar.DAY_OF_WEEK, Calendar.TUESDAY - 1);

					Date sTime = cal.getTime();
					cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY - 1);
					Date eTime = cal.getTime();

					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");

					String s = sdf.format(sTime);
					String e = sdf.format(eTime);
					L.i("\u672c\u5468", s + "-" + e);
					
					c.drawText(context.getString(R.string.last_week), tb * 1.7f
							+ interval_left_right_week * i + 40, getHeight() - 18,
							paint_date);
				} else {
					
					// Each older slot moves back another 7 days. daysOfWeek[i] is at least 1 here,
					// since the loop stops at iWeek, the oldest non-zero week.
					cal.add(Calendar.DATE, -1 * 7);
					
					cal.set(Calendar.DAY_OF_WEEK,dataSelect[daysOfWeek[i]-1]);
					

					Date sTime = cal.getTime();
					cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
					Date eTime = cal.getTime();

					SimpleDateFormat sdf = new SimpleDateFormat("MM/dd");

					String s = sdf.format(sTime);
					String e = sdf.format(eTime);

					c.drawText(s + "-" + e, tb * 1.7f + interval_left_right_week
							* i - 30 + 50, getHeight() - 18, paint_date);
					L.i("\u5468\u671f\u6d4b\u8bd5", s + "-" + e);
				}

			}
		} else if (range.equals("month")) {
			// Month labels read "this month", "last month", then year/month, with cal stepped back
			// one month for each slot after the first.
			interval_left_right_month = tb * 5.5f;

			for (int i = 0; i < SportTwoActivity.iMonth; i++) {
				if (i == 0) {
					cal.add(Calendar.MONTH, 0);
					c.drawText(context.getString(R.string.this_month), tb
							* 1.7f + interval_left_right_month * i + 10 + 40, getHeight() - 18,
							paint_date);

				} else if (i == 1) {
					cal.add(Calendar.MONTH, -1);

					c.drawText(context.getString(R.string.last_month), tb * 1.7f
							+ interval_left_right_month * i + 40, getHeight() - 18,
							paint_date);
				} else {
					cal.add(Calendar.MONTH, -1);

					c.drawText(cal.get(Calendar.YEAR) + "/"
							+ (cal.get(Calendar.MONTH) + 1)
							+ context.getString(R.string.month),
							tb * 1.7f + interval_left_right_month * i - 13 + 50,
							getHeight() - 18, paint_date);
				}

			}
		}

	}

	/**
	 * Fills a white triangle 60 px wide whose apex is 60 px above its base, centred horizontally
	 * near the bottom.
	 */
	public void drawPath(Canvas c) {

		Path path = new Path();
		path.moveTo(getWidth() / 2 - 30, height - 30);
		path.lineTo(getWidth() / 2 + 30, height - 30);
		path.lineTo(getWidth() / 2, height - 90);
		path.close();
		pathPaint = new Paint();
		pathPaint.setColor(Color.WHITE);
		c.drawPath(path, pathPaint);

	}

	/**
	 * Converts dp to pixels with the display density; used for the 8 dp target label text.
	 */
	public float dp2px(float dpValue) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
				getResources().getDisplayMetrics());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// Only ACTION_DOWN is handled: the first rectangle in mList that contains the touch point
		// decides the selection.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			
			int sum=0;
			float x = event.getX();
			float y = event.getY();

			for (int i = 0; i < mList.size(); i++) {
				if (mList.get(i).contains(x, y)) {
					if (!TextUtils.isEmpty(D_W_M_Y) && D_W_M_Y.equals("day")) {
						// The selection only changes when a listener is set. Day bars report the
						// day count as 1, while weeks and months report the number of days summed.
						if (smartHomeTwoColumnarSelect != null) {
							mCurrentDayPosition = i;
							smartHomeTwoColumnarSelect.onSmartSelect(this,day[i], 1);
						}

					} else if (!TextUtils.isEmpty(D_W_M_Y)
							&& D_W_M_Y.equals("week")) {
						
						if (smartHomeTwoColumnarSelect != null) {
							mCurrentWeekPosition = i;
							smartHomeTwoColumnarSelect.onSmartSelect(this,week[i], daysOfWeek[i]);
						}
					} else if (!TextUtils.isEmpty(D_W_M_Y)
							&& D_W_M_Y.equals("month")) {
						if (smartHomeTwoColumnarSelect != null) {
							mCurrentMonthPosition = i;	
							smartHomeTwoColumnarSelect.onSmartSelect(this,month[i], monthDays[i]);
						}
					}
					break;
				}else {
				sum++;
				}
			}

			// touch outside every bar: clear the selection
			if (sum==mList.size()) {
				mCurrentDayPosition = mCurrentWeekPosition = mCurrentMonthPosition = -1;
				
				if (!TextUtils.isEmpty(D_W_M_Y) && D_W_M_Y.equals("day")
						&&  day.length>0) {
					if (smartHomeTwoColumnarSelect != null) {
						smartHomeTwoColumnarSelect.onSmartSelect(this,
								day[0], 1);
					}
				} else if (!TextUtils.isEmpty(D_W_M_Y)
						&& D_W_M_Y.equals("week") && day.length > 0) {
					if (smartHomeTwoColumnarSelect != null) {
						smartHomeTwoColumnarSelect.onSmartSelect(this,
								week[0], daysOfWeek[0]);
					}
				} else if (!TextUtils.isEmpty(D_W_M_Y)
						&& D_W_M_Y.equals("month") && day.length > 0) {
					if (smartHomeTwoColumnarSelect != null) {
						smartHomeTwoColumnarSelect.onSmartSelect(this,
								month[0], monthDays[0]);
					}
				}
			}
			// Redraws so the newly selected bar switches to the highlight colour.
			invalidate();
			break;
		}

		default:
			break;
		}

		return super.onTouchEvent(event);
	}

	public void setSelectListener(
			SmartHomeTwoColumnarSelect smartHomeTwoColumnarSelect) {
		this.smartHomeTwoColumnarSelect = smartHomeTwoColumnarSelect;
	}

	/**
	 * Receives the chart view, the selected bar's step total and the number of days that total
	 * covers.
	 */
	public interface SmartHomeTwoColumnarSelect {
		void onSmartSelect(View view, int step, int day);
	};
}
