/*
 * Draws an analog clock face whose hands are full-view bitmaps rotated about the view centre, and
 * lets the user drag the selected hand to set a time. initTimeSet loads the start time into a
 * MyTime and starts a Timer whose ticks reach doActionHandler, which swings a touch hint while
 * progress is -1. Touches turn a position into an angle for the hand chosen by
 * toChangeTimeSetType. MyTime converts the angles back into hour, minute and second, and reports
 * each change through TimeSetViewCallBack2. Nothing is drawn or handled before bInitComplete, and
 * the hour and minute hands stay hidden until toChangeTimeSetType loads their bitmaps.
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

@SuppressLint("ClickableViewAccessibility")
public class TimeSetView extends View implements View.OnTouchListener{
	/**
	 * Holds the shown time and hand angles; it is null until initTimeSet, which is why onDraw and
	 * onTouch check bInitComplete first.
	 */
	public MyTime mCurTime;
	/**
	 * Passed unchanged as the apm argument of every onChangeClock call.
	 */
	public int timep = 2;
	/*时针*/
	private Bitmap hourBitmap;
	/*分针*/
	private Bitmap minBitmap;
	/*秒针*/
	private Bitmap secBitmap;
	/*背景*/
	private Bitmap bgBitmap;
	private boolean bInitComplete = false;
	/**
	 * Chooses the second-hand drawing: -1 shows the swinging touch hint, 1 shows the normal second
	 * hand, and any other value, such as the starting 0, draws no second hand.
	 */
	private int progress;
	public enum TimeSetType2 {
		HOUR,MIN,SEC
	}
	private TimeSetViewCallBack2 clockViewCallBack2;
	/**
	 * Decides which hand touches move and which bitmaps are drawn highlighted; it stays SEC until
	 * toChangeTimeSetType changes it.
	 */
	private TimeSetType2 timeSetType = TimeSetType2.SEC;
	public interface TimeSetViewCallBack2 {
		public void onChangeClock(int hour, int minute, int seconds, int apm);
	}
	/**
	 * Non-static so calcTime can read timeSetType, clockViewCallBack2 and timep of the enclosing
	 * view. Angles are whole degrees: 6 per second or minute, 30 per hour.
	 */
	public class MyTime {		
		public int timeHour = 0;
		public int timeMinute = 0;
		public int timeSec = 0;
		private int hourDegree = 0;
		private int minuteDegree = 0;
		private int secDegree = 0;
		/**
		 * Reference angle that deasil compares secDegree against.
		 */
		private int mPreDegree = 0;	

		private Calendar mCalendar;

		/**
		 * Calendar.HOUR gives the 12-hour value 0 to 11, so 15:20:45 becomes hour 3, minute 20,
		 * second 45, and angles 90, 120 and 270.
		 */
		public void initBySystem(Date date){
			mCalendar = Calendar.getInstance();
			mCalendar.setTime(date);
			timeHour = mCalendar.get(Calendar.HOUR);
			timeMinute = mCalendar.get(Calendar.MINUTE);
			timeSec = mCalendar.get(Calendar.SECOND);
			calcDegreeByTime();
		}
		/**
		 * The hour angle uses whole hours only, so the hour hand does not advance with the
		 * minutes; mPreDegree is reset to the second angle.
		 */
		public void calcDegreeByTime(){
			secDegree = timeSec * 6;
			minuteDegree = timeMinute * 6;
			mPreDegree = secDegree;
			hourDegree = ((timeHour % 12) * 30);
		}
		/**
		 * Truncates angles to whole units: secDegree 95 gives 95/360*60 = 15.8, so second 15, and
		 * hourDegree 100 gives hour 3. With bFlag the angles are rebuilt from those values,
		 * snapping 95 to 90, which also overwrites mPreDegree with the second angle. The callback
		 * fires on every call, flagged or not.
		 */
		public void calcTime(boolean bFlag){
			timeSec = (int)((((double)secDegree  / (double)360) * 60));
			timeMinute = (int)(((double)minuteDegree / (double)360) * 60);
			timeHour = (int)(((double)hourDegree / (double)360) * 12);

			 switch(timeSetType){
			 case HOUR:
				 mPreDegree = hourDegree;
				 break;
			 case MIN:
				 mPreDegree = minuteDegree;
				 break;
			 case SEC:
				 mPreDegree = secDegree;
				 break;
			 default:
				 break;
			 }
			 if(bFlag){
				 calcDegreeByTime();
			 }
			 if(clockViewCallBack2 != null){
				 clockViewCallBack2.onChangeClock(timeHour, timeMinute, timeSec, timep);
			 }
		}
		/**
		 * Reports whether secDegree lies less than 180 degrees clockwise of mPreDegree, counting
		 * across 0: pre 350 and sec 10 give true, pre 10 and sec 350 give false, and exactly 180
		 * ahead gives false.
		 */
		public boolean deasil(){
			boolean flag = false;
			if(secDegree >= mPreDegree){
				if(secDegree - mPreDegree >= 180){
					flag = false;
				}else{
					flag = true;
				}
			}
			else{
				if(mPreDegree - secDegree <= 180){
					flag = false;
				}else{
					flag = true;
				}
			}
			return flag;
		}
	}
	public TimeSetView(Context context) {
		super(context);
		setOnTouchListener(this);
	}

	public TimeSetView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnTouchListener(this);
	}
	public TimeSetView(Context context, TimeSetViewCallBack2 n) {
		super(context);
		clockViewCallBack2 = n;
		setOnTouchListener(this);
	}
	/**
	 * Returns the int progress widened to float; it is synchronized together with setProgress.
	 */
	public synchronized float getProgress() {
		return progress;
	}
	/**
	 * postInvalidate lets this be called from a non-UI thread. A value of -1 only picks the touch
	 * image if toChangeTimeSetType runs afterwards, since that method chooses secBitmap by
	 * progress.
	 */
	public synchronized void setProgress(int progress) {
		this.progress = progress;
		this.postInvalidate();
	}
	/**
	 * Needs the view already measured, because the background is scaled to getWidth() by
	 * getHeight() and Bitmap.createScaledBitmap rejects a zero size. It must also run before
	 * anything cancels mTimer, since a cancelled Timer refuses new tasks.
	 */
	public void initTimeSet(Date date){
		mCurTime = new MyTime();
		mCurTime.initBySystem(date);
		bgBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.img_first_timing_clock);
		bgBitmap = Bitmap.createScaledBitmap(bgBitmap, getWidth(), getHeight(), true);
		bInitComplete = true;
		setTimerTask();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(bInitComplete){
			drawClock(canvas);
			drawHour(canvas);
			drawMinute(canvas);
			// Once a touch sets progress to 1, each frame cancels the hint timer again;
			// Timer.cancel has no effect after the first call.
			if(progress == -1){
				drawSecTouch(canvas);
			}else if(progress == 1){
				drawSec(canvas);
				mTimer.cancel();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The view is gone for good, so the hint timer stops even if it was never touched.
		mTimer.cancel();
	}
	public void setTimeSetViewCallBack2(TimeSetViewCallBack2 call){
		clockViewCallBack2 = call;
	}
	/**
	 * Reloads all three hand bitmaps so the chosen hand uses its highlighted image, each scaled to
	 * the current view size.
	 */
	public void toChangeTimeSetType(TimeSetType2 type){
		timeSetType = type;
		hourBitmap =(timeSetType == TimeSetType2.HOUR) ? BitmapFactory.decodeResource(getResources(),
				R.drawable.img_first_pointer_hour_sel) : BitmapFactory.decodeResource(getResources(),
						R.drawable.img_first_pointer_hour_avr);
		hourBitmap = Bitmap.createScaledBitmap(hourBitmap, getWidth(), getHeight(), true);
		minBitmap =(timeSetType == TimeSetType2.MIN) ? BitmapFactory.decodeResource(getResources(), 
				R.drawable.img_first_pointer_min_sel) : BitmapFactory.decodeResource(getResources(),
						R.drawable.img_first_pointer_min_avr);
		minBitmap = Bitmap.createScaledBitmap(minBitmap, getWidth(), getHeight(), true);
		// With progress -1 and SEC selected, the second-hand slot holds the touch hint image that
		// drawSecTouch swings.
		if(progress == -1){
			secBitmap =(timeSetType == TimeSetType2.SEC) ? BitmapFactory.decodeResource(getResources(), 
					R.drawable.img_touch) : BitmapFactory.decodeResource(getResources(),
							R.drawable.img_timing_pointer_sec_avr);
			secBitmap = Bitmap.createScaledBitmap(secBitmap, getWidth(), getHeight(), true);
		}else{
			secBitmap =(timeSetType == TimeSetType2.SEC) ? BitmapFactory.decodeResource(getResources(), 
					R.drawable.img_timing_pointer_sec_sel) : BitmapFactory.decodeResource(getResources(),
							R.drawable.img_timing_pointer_sec_avr);
			secBitmap = Bitmap.createScaledBitmap(secBitmap, getWidth(), getHeight(), true);
		}
	    postInvalidate();    
		System.gc();
	}
	/**
	 * Stretches the whole background bitmap over the canvas.
	 */
	public void drawClock(Canvas canvas) {
		Paint localPaint;
		if (bgBitmap != null) {
			localPaint = new Paint();
			localPaint.setAntiAlias(true);
			canvas.drawBitmap(bgBitmap, new Rect(0, 0, bgBitmap.getWidth(),
					bgBitmap.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas
					.getHeight()), localPaint);
		}
	}

	/**
	 * The bitmap covers the full view, so rotating the canvas about the view centre turns the hand
	 * about the dial centre; save and restore keep the rotation from reaching later hands.
	 */
	private void drawHour(Canvas canvas) {
		if (hourBitmap != null) {
			canvas.save();
			canvas.rotate(mCurTime.hourDegree, getWidth()/2.0F, getHeight()/2.0F);
			Paint localPaint = new Paint();
			localPaint.setAntiAlias(true);
			canvas.drawBitmap(hourBitmap, new Rect(0, 0, hourBitmap
					.getWidth(), hourBitmap.getHeight()),
					new Rect(0, 0, getWidth(), getHeight()), localPaint);
			canvas.restore();
		}
	}

	public void drawMinute(Canvas canvas) {
		if (minBitmap != null) {
			canvas.save();
			canvas.rotate(mCurTime.minuteDegree,getWidth()/2.0F, getHeight()/2.0F);
			Paint localPaint = new Paint();
			localPaint.setAntiAlias(true);
			canvas.drawBitmap(minBitmap, new Rect(0, 0, minBitmap.getWidth(),
					minBitmap.getHeight()), new RectF(0, 0, getWidth(),
							getHeight()), localPaint);
			canvas.restore();
		}
	}

	/**
	 * Decodes and scales the second-hand image again on every frame, so a change of timeSetType
	 * shows here even without toChangeTimeSetType.
	 */
	private void drawSec(Canvas canvas) {
		secBitmap =(timeSetType == TimeSetType2.SEC) ? BitmapFactory.decodeResource(getResources(), 
				R.drawable.img_timing_pointer_sec_sel) : BitmapFactory.decodeResource(getResources(),
						R.drawable.img_timing_pointer_sec_avr);
		secBitmap = Bitmap.createScaledBitmap(secBitmap, getWidth(), getHeight(), true);
		if (secBitmap != null) {
			canvas.save();
			canvas.rotate(mCurTime.secDegree, getWidth()/2.0F, getHeight()/2.0F);
			Paint localPaint = new Paint();
			localPaint.setAntiAlias(true);
			canvas.drawBitmap(secBitmap, new Rect(0, 0, secBitmap.getWidth(),
					secBitmap.getHeight()), new RectF(0, 0, getWidth(),
							getHeight()), localPaint);
			canvas.restore();
		}
	}
	/**
	 * Created with the view and never replaced, so once it is cancelled by a touch, a progress-1
	 * frame or detaching, the hint cannot be restarted.
	 */
	private Timer mTimer = new Timer();
	/**
	 * The TimerTask runs on the Timer's own thread, so it only sends a message; the handler
	 * changes state on the thread that created the view. The first tick comes after 100 ms, then
	 * every 60 ms.
	 */
	private void setTimerTask() {
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				TimeSetView.this.doActionHandler.sendMessage(message);
			}
		}, 100L, 60L);
	}

	/**
	 * Current hint rotation in degrees and its direction, changed only by doActionHandler.
	 */
	float sweepAngle = 0;
	boolean isReversing = false;
	// Swings the touch hint pointer between 0 and 30 degrees on every timer tick
	private Handler doActionHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// Counts up from 0 to 31, since the check allows 30 before adding one, then down
				// one per tick to 0, where one tick without a redraw resets the direction. A full
				// swing is 63 ticks, about 3.8 seconds at 60 ms.
				if(sweepAngle <= 30 && isReversing ==false ){
					sweepAngle = sweepAngle + 1;;
					TimeSetView.this.postInvalidate();
				}else if (sweepAngle > 30 || (isReversing && sweepAngle > 0)) {
					isReversing = true;
					sweepAngle = sweepAngle - 1.0F;
					TimeSetView.this.postInvalidate();
				}else if (isReversing && sweepAngle < 1) {
					sweepAngle = 0;
					isReversing = false;
				}
				break;
			}
		}
	};
	/**
	 * Drawn last in onDraw, so the leftover rotation reaches nothing else in that frame.
	 */
	private void drawSecTouch(Canvas canvas) {
		if (secBitmap != null) {
			Paint localPaint = new Paint();
			localPaint.setAntiAlias(true);
			// The rotation is applied before save, so restore does not undo it and anything drawn
			// after this call stays rotated by sweepAngle.
			canvas.rotate(sweepAngle, getWidth() / 2.0F, getHeight() / 2.0F);
			canvas.save();
			canvas.drawBitmap(secBitmap, new Rect(0, 0, secBitmap.getWidth(),
					secBitmap.getHeight()), new RectF(0, 0, getWidth(),
					getHeight()), localPaint);
			canvas.restore();
		}
	}
	/**
	 * Moves the origin to the view centre and flips y so up is positive: in a 200 by 200 view a
	 * touch at (150, 40) becomes (50, 60). The resulting angle goes to the selected hand only,
	 * then calcTime derives the time and fires the callback.
	 */
	public void calcDegree(int x,int y,boolean flag){
		int newX = x - (getWidth()/2);
		int newY = -1 *(y - (getHeight()/2));
		Point point = new Point(newX,newY);
		int degree = DegreeAdapter.getDegreeByPos(point);
		switch(timeSetType){
		case HOUR:
			mCurTime.hourDegree = degree;
			break;
		case MIN:
			mCurTime.minuteDegree = degree;
			break;
		case SEC:
			mCurTime.secDegree = degree;
			break;
		default:
			break;
		}
		mCurTime.calcTime(flag);
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Before initTimeSet there is no time for a hand to set.
		if (!bInitComplete)
			return true;
		// Down and move update the hand without snapping, so it follows the finger, while up snaps
		// it to a whole unit. Each case stops the hint, swaps in the normal second-hand image and
		// sets progress to 1; every event is consumed.
		switch(event.getAction()){		
		case MotionEvent.ACTION_DOWN:
			calcDegree((int)event.getX(), (int)event.getY(),false);
			mTimer.cancel();
			secBitmap =(timeSetType == TimeSetType2.SEC) ? BitmapFactory.decodeResource(getResources(), 
					R.drawable.img_timing_pointer_sec_sel) : BitmapFactory.decodeResource(getResources(),
							R.drawable.img_timing_pointer_sec_avr);
			secBitmap = Bitmap.createScaledBitmap(secBitmap, getWidth(), getHeight(), true);
			progress = 1;
			postInvalidate();
			break;
		case MotionEvent.ACTION_UP:
			calcDegree((int)event.getX(),(int)event.getY(),true);
			mTimer.cancel();
			secBitmap =(timeSetType == TimeSetType2.SEC) ? BitmapFactory.decodeResource(getResources(), 
					R.drawable.img_timing_pointer_sec_sel) : BitmapFactory.decodeResource(getResources(),
							R.drawable.img_timing_pointer_sec_avr);
			secBitmap = Bitmap.createScaledBitmap(secBitmap, getWidth(), getHeight(), true);
			progress = 1;
			postInvalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			calcDegree((int)event.getX(), (int)event.getY(),false);
			mTimer.cancel();
			secBitmap =(timeSetType == TimeSetType2.SEC) ? BitmapFactory.decodeResource(getResources(), 
					R.drawable.img_timing_pointer_sec_sel) : BitmapFactory.decodeResource(getResources(),
							R.drawable.img_timing_pointer_sec_avr);
			secBitmap = Bitmap.createScaledBitmap(secBitmap, getWidth(), getHeight(), true);
			progress = 1;
			postInvalidate();
			break;
		}
		return true;
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// The arrow keys always step the minute hand by 6 degrees, one minute, whatever
			// timeSetType is; the angle wraps within 0 to 359, so minute 0 steps back to 59.
			mCurTime.minuteDegree = (mCurTime.minuteDegree + 354) % 360;
			// No snap is needed, since stepping by 6 keeps a whole-minute angle whole; the
			// callback reports the new minute.
			mCurTime.calcTime(false);
			postInvalidate();
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			mCurTime.minuteDegree = (mCurTime.minuteDegree + 6) % 360;
			mCurTime.calcTime(false);
			postInvalidate();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
}
