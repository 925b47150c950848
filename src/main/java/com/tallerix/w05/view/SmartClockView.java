/*
 * Shows an analogue clock built from bitmaps stretched over the view, each hand rotated about the
 * centre by an angle held in MyTime. After toChangeTimeSetType turns on setting mode, each touch
 * is turned into an angle for the chosen hand. That angle is converted back into hour, minute and
 * second and reported through TimeSetViewCallBack; the arrow keys step the minute hand.
 * onSizeChanged, initTimeSet and setBgBitmapResId may each call initTime, which is the only place
 * that creates mCurTime and sets bInitComplete.
 */
package com.tallerix.w05.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.prireto.p0063.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Clock face drawn from bitmaps whose hands can be dragged to set a time. Nothing is drawn until
 * the view has a size and both a date and a background resource are set, in any order.
 */
@SuppressLint("ClickableViewAccessibility")
public class SmartClockView extends View implements View.OnTouchListener {
	private Date mDate;
	/**
	 * With THREE the second hand is loaded and drawn; TWO shows only the hour and minute hands.
	 */
	private CLOCK mClock = CLOCK.THREE;
	private boolean bInitComplete = false;
	/**
	 * Selects which hand a touch moves; NONE and NULL move none.
	 */
	private TimeSetType timeSetType = TimeSetType.NONE;
	private TimeSetViewCallBack clockViewCallBack;
	/**
	 * Drives the sweep animation through doActionHandler; the touch handlers cancel it.
	 */
	private Timer mTimer = new Timer();
	private int mBgResid = 0, mHourResid = 0, mMinResid = 0, mSecondResid = 0;
	/**
	 * Null until initTime runs; drawing reads it only after bInitComplete is set.
	 */
	public MyTime mCurTime;
	private Bitmap bgBitmap;
	private Bitmap hourBitmap;
	private Bitmap minBitmap;
	private Bitmap secBitmap;
	// 时间设置中
	private boolean isSetting = false;
	/**
	 * Set by setProgress, and set to 1 on each touch.
	 */
	private int progress;

	public enum CLOCK {
		TWO, THREE
	}

	/**
	 * Keeps a time together with the matching hand angles, in degrees clockwise from twelve: 6 per
	 * second or minute and 30 per hour.
	 */
	public class MyTime {
		public int timeHour = 0;
		public int timeMinute = 0;
		public int timeSec = 0;
		/**
		 * Passed through unchanged to the callback.
		 */
		public int timep = 2;
		private Calendar mCalendar;
		private int hourDegree = 0;
		private int minuteDegree = 0;
		private int secDegree = 0;
		/**
		 * The angle at the last conversion, compared against secDegree by deasil.
		 */
		private int mPreDegree = 0;

		public void initBySystem(Date date) {
			mCalendar = Calendar.getInstance();
			mCalendar.setTime(date);
			// Calendar.HOUR gives 0 to 11, so the twelve-hour dial needs no further mapping.
			timeHour = mCalendar.get(Calendar.HOUR);
			timeMinute = mCalendar.get(Calendar.MINUTE);
			timeSec = mCalendar.get(Calendar.SECOND);
			calcDegreeByTime();
		}

		public void calcDegreeByTime() {
			secDegree = timeSec * 6;
			minuteDegree = timeMinute * 6;
			mPreDegree = secDegree;
			// The hour hand points exactly at the hour, with no share for the minutes: 3:20:45
			// gives hour 90, minute 120 and second 270 degrees.
			hourDegree = (timeHour % 12) * 30;
		}

		public void calcTime(boolean bFlag) {
			// The inverse of calcDegreeByTime, with truncation: a minute angle of 123 gives 20 and
			// an hour angle of 100 gives 3.
			timeSec = (int) ((secDegree / 360.0) * 60);
			timeMinute = (int) ((minuteDegree / 360.0) * 60);
			timeHour = (int) ((hourDegree / 360.0) * 12);
			switch (timeSetType) {
				case SEC: {
					mPreDegree = secDegree;
				}
					break;
				case MIN: {
					mPreDegree = minuteDegree;
				}
					break;
				case HOUR: {
					mPreDegree = hourDegree;
				}
					break;
			}
			// With the flag set, the angles are rebuilt from the truncated time, snapping 123 to
			// 120 and 100 to 90; this also resets mPreDegree to the second angle.
			if (bFlag)
				calcDegreeByTime();
			if (clockViewCallBack != null) {
				clockViewCallBack.onChangeClock(timeHour, timeMinute, timeSec, timep);
			}
		}

		/**
		 * Reports whether the second hand turned clockwise since mPreDegree, taking the shorter
		 * way round: 350 to 10 counts as clockwise, 10 to 350 does not.
		 */
		public boolean deasil() {
			boolean isDeasil = true;
			if (secDegree >= mPreDegree) {
				if (secDegree - mPreDegree < 180) {
					isDeasil = true;
				} else {
					isDeasil = false;
				}
			} else {
				if (mPreDegree - secDegree <= 180) {
					isDeasil = false;
				} else {
					isDeasil = true;
				}
			}
			return isDeasil;
		}
	}

	public SmartClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The view listens to its own touches, so onTouch gets every gesture.
		setOnTouchListener(this);
	}

	public SmartClockView(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	public SmartClockView(Context context, TimeSetViewCallBack lis) {
		super(context);
		clockViewCallBack = lis;
		setOnTouchListener(this);
	}

	public synchronized float getProgress() {
		return progress;
	}

	/**
	 * postInvalidate lets this be called off the UI thread.
	 */
	public synchronized void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	public CLOCK getClock() {
		return mClock;
	}

	/**
	 * 初始化时间
	 * 
	 * @param date
	 */
	public void initTimeSet(Date date) {
		mDate = date;
		// Once sized, the time is loaded here, as onSizeChanged will not run again for it.
		if (this.getWidth() > 0 && this.getHeight() > 0)
			initTime();
		this.invalidate();
	}

	/**
	 * 设置背景
	 * 
	 * @param resId
	 */
	public void setBgBitmapResId(int resId) {
		this.mBgResid = resId;
		bgBitmap = BitmapFactory.decodeResource(this.getResources(), resId);
		// A first background set after sizing loads the time that onSizeChanged had to skip.
		if (!bInitComplete && mDate != null && this.getWidth() > 0 && this.getHeight() > 0)
			initTime();
		this.invalidate();
	}

	/**
	 * 每次重绘都需要调用onDraw
	 * 
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Until initialisation both mCurTime and the scaled background may be missing, so nothing
		// is drawn.
		if (bInitComplete) {
			// The call order sets the layering: the background first, then the hour, minute and
			// second hands on top.
			drawClock(canvas);
			drawHour(canvas);
			drawMinute(canvas);
			if (CLOCK.THREE == mClock)
				drawSec(canvas);
		}
	}

	/**
	 * 设置时间变化回调
	 * 
	 * @param callBack
	 */
	public void setTimeSetViewCallBack(TimeSetViewCallBack callBack) {
		clockViewCallBack = callBack;
	}

	/**
	 * 改变指针
	 * 
	 * @param setType
	 */
	public void toChangeTimeSetType(TimeSetType setType) {
		timeSetType = setType;
		// Setting mode is never turned off here, not even for NONE or NULL.
		isSetting = true;
		// The selected hand gets its highlighted bitmap and the other hands are hidden; NONE
		// restores all three plain hands and NULL hides every hand.
		switch (setType) {
			case HOUR: {
				hourBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_hour_sel);
				minBitmap = null;
				secBitmap = null;
				break;
			}
			case MIN: {
				secBitmap = null;
				hourBitmap = null;
				minBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_min_sel);
				break;
			}
			case SEC: {
				hourBitmap = null;
				minBitmap = null;
				secBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_sel);
				break;
			}
			case NONE: {
				hourBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_hour_avr);
				minBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_min_avr);
				secBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_avr);
				break;
			}
			case NULL: {
				hourBitmap = null;
				minBitmap = null;
				secBitmap = null;
				break;
			}
		}
		// Only the hour and minute bitmaps are scaled here, and only once the view has a size;
		// secBitmap, like a bitmap chosen before layout, is stretched to the view when it is drawn.
		if (hourBitmap != null && this.getWidth() > 0 && this.getHeight() > 0)
			hourBitmap = Bitmap.createScaledBitmap(hourBitmap, this.getWidth(), this.getHeight(), true);
		if (minBitmap != null && this.getWidth() > 0 && this.getHeight() > 0)
			minBitmap = Bitmap.createScaledBitmap(minBitmap, this.getWidth(), this.getHeight(), true);
		postInvalidate();
	}

	/**
	 * 画钟背景
	 * 
	 * @param canvas
	 */
	public void drawClock(Canvas canvas) {
		if (bgBitmap != null) {
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			// The whole bitmap is stretched to the canvas, whatever its own size.
			canvas.drawBitmap(bgBitmap, new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight()),
					new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), mPaint);
		}
	}

	/**
	 * 画时针
	 * 
	 * @param canvas
	 */
	private void drawHour(Canvas canvas) {
		if (hourBitmap != null) {
			// save and restore keep this rotation from turning the hands drawn after it.
			canvas.save();
			canvas.rotate(mCurTime.hourDegree, this.getWidth() / 2f, this.getHeight() / 2f);
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			canvas.drawBitmap(hourBitmap, new Rect(0, 0, hourBitmap.getWidth(), hourBitmap.getHeight()),
					new Rect(0, 0, this.getWidth(), this.getHeight()), mPaint);
			canvas.restore();
		}
	}

	/**
	 * 画分针
	 * 
	 * @param canvas
	 */
	public void drawMinute(Canvas canvas) {
		if (minBitmap != null) {
			canvas.save();
			canvas.rotate(mCurTime.minuteDegree, this.getWidth() / 2f, this.getHeight() / 2f);
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			canvas.drawBitmap(minBitmap, new Rect(0, 0, minBitmap.getWidth(), minBitmap.getHeight()),
					new RectF(0, 0, this.getWidth(), this.getHeight()), mPaint);
			canvas.restore();
		}
	}

	/**
	 * 画秒针
	 * 
	 * @param canvas
	 */
	private void drawSec(Canvas canvas) {
		if (secBitmap != null) {
			canvas.save();
			canvas.rotate(mCurTime.secDegree, this.getWidth() / 2f, this.getHeight() / 2f);
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			canvas.drawBitmap(secBitmap, new Rect(0, 0, secBitmap.getWidth(), secBitmap.getHeight()),
					new RectF(0, 0, this.getWidth(), this.getHeight()), mPaint);
			canvas.restore();
		}
	}

	/**
	 * Fires a message every 60ms after a 100ms delay. The handler uses it to swing sweepAngle between 0
	 * and about 31 degrees.
	 */
	private void setTimerTask() {
		mTimer.schedule(new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				doActionHandler.sendMessage(message);
			}
		}, 100, 60);
	}

	/**
	 * The current angle and direction of the sweep animation run by doActionHandler.
	 */
	float sweepAngle = 0;
	boolean isReversing = false;

	private void drawSecTouch(Canvas canvas) {// 按 sweepAngle 的角度画秒针
		if (secBitmap != null) {
			Paint mPaint = new Paint();
			mPaint.setAntiAlias(true);
			canvas.rotate(sweepAngle, this.getWidth() / 2f, this.getHeight() / 2f);
			canvas.save();
			canvas.drawBitmap(secBitmap, new Rect(0, 0, secBitmap.getWidth(), secBitmap.getHeight()),
					new RectF(0, 0, this.getWidth(), this.getHeight()), mPaint);
			canvas.restore();
		}
	}

	/**
	 * 在当前模式下计算角度
	 * 
	 * @param x
	 * @param y
	 * @param bFlag
	 */
	public void calcDegree(int x, int y, boolean bFlag) {
		// The coordinates are moved to the view centre and y is flipped so that up is positive,
		// before DegreeAdapter turns the point into an angle.
		int cx = this.getWidth() / 2;
		int cy = this.getHeight() / 2;
		int rx = x - cx;
		int ry = -(y - cy);
		Point point = new Point(rx, ry);
		int degree = DegreeAdapter.getDegreeByPos(point);
		// NONE and NULL change no angle, but calcTime below still runs and notifies the callback.
		switch (timeSetType) {
			case HOUR: {
				mCurTime.hourDegree = degree;
				break;
			}
			case MIN: {
				mCurTime.minuteDegree = degree;
				break;
			}
			case SEC: {
				mCurTime.secDegree = degree;
				break;
			}
		}
		mCurTime.calcTime(bFlag);
	}

	/**
	 * 处理触摸
	 * 
	 * @param view
	 * @param motionevent
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionevent) {
		switch (motionevent.getAction()) {
			// Down and move update the hand without snapping; only up passes true, which snaps the
			// hands to whole units.
			case MotionEvent.ACTION_DOWN: {
				if (isSetting) {
					calcDegree((int) (motionevent.getX()), (int) (motionevent.getY()), false);
					// Stops any sweep animation once the user touches the view.
					mTimer.cancel();
					progress = 1;
					this.postInvalidate();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (isSetting) {
					calcDegree((int) (motionevent.getX()), (int) (motionevent.getY()), false);
					mTimer.cancel();
					progress = 1;
					this.postInvalidate();
				}
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (isSetting) {
					calcDegree((int) (motionevent.getX()), (int) (motionevent.getY()), true);
					mTimer.cancel();
					progress = 1;
					this.postInvalidate();
				}
				break;
			}
		}
		// Returning true consumes the gesture, so the view keeps receiving the move and up events.
		return true;
	}

	/**
	 * Created without a Looper, so it handles messages on the thread that built the view; this
	 * lets the timer thread trigger redraws there.
	 */
	private Handler doActionHandler = new Handler() {
		public void handleMessage(Message message) {
			super.handleMessage(message);
			switch (message.what) {

				case 1: {
					// From 0 the angle rises by 1 each tick to 31, then falls by 1 back to 0. The
					// tick that finds it at 0 while reversing only clears the flag, so the next
					// tick climbs again.
					if (sweepAngle <= 30f && !isReversing) {
						sweepAngle += 1;
						postInvalidate();
					} else if (sweepAngle > 30f || (isReversing && sweepAngle > 0)) {
						isReversing = true;
						sweepAngle -= 1;
						postInvalidate();
					} else if (isReversing && sweepAngle < 1) {
						sweepAngle = 0;
						isReversing = false;
					}

					break;
				}
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// 如果被按下的是左方向键，分针后退
				// The angle wraps within 0 to 359, so minute 0 steps back to 59 and 59 on to 0.
				mCurTime.minuteDegree = (mCurTime.minuteDegree + 354) % 360;
				// No snapping happens here; the callback receives the new minute.
				mCurTime.calcTime(false);
				postInvalidate();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				// 如果被按下的是右方向键，分针前进
				mCurTime.minuteDegree = (mCurTime.minuteDegree + 6) % 360;
				mCurTime.calcTime(false);
				postInvalidate();
				break;
		}
		// The key is still passed on, so the default handling runs.
		return super.onKeyDown(keyCode, event);
	}

	public TimeSetType getTimeSetType() {
		return timeSetType;
	}

	public void setClock(CLOCK clock) {
		this.mClock = clock;
		this.invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Each size change reloads the plain hand bitmaps, replacing any highlighted or hidden
		// hand chosen by toChangeTimeSetType.
		hourBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_hour_avr);
		minBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_min_avr);
		if (CLOCK.THREE == mClock)
			secBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_avr);
		// initTime also needs a background resource id before it does anything.
		if (mDate != null)
			initTime();
	}

	private void initTime() {
		// Without a background resource initialisation is skipped; setBgBitmapResId runs it
		// again when the background comes later.
		if (mBgResid > 0) {
			// A new MyTime is built from mDate each time, so a resize discards any time set by
			// dragging.
			mCurTime = new MyTime();
			mCurTime.initBySystem(mDate);
			bgBitmap = BitmapFactory.decodeResource(this.getResources(), mBgResid);
			// The background is scaled to the current view size once, here, rather than on each
			// draw.
			bgBitmap = Bitmap.createScaledBitmap(bgBitmap, this.getWidth(), this.getHeight(), true);
			bInitComplete = true;
		}
	}

	/**
	 * HOUR, MIN and SEC pick the hand to drag; NONE shows all the plain hands and NULL hides them.
	 */
	public enum TimeSetType {
		HOUR, MIN, SEC, NONE, NULL
	}

	/**
	 * Called after each conversion in calcTime with the time read from the hands.
	 */
	public interface TimeSetViewCallBack {
		void onChangeClock(int hour, int minute, int second, int timep);
	}

}
