/*
 * Draws an analog clock from four bitmaps, a face and hour, minute and second hands, and lets the
 * user set the time by dragging the second hand. Nothing but black is drawn until init supplies
 * the bitmaps and seeds the time from the system clock. Touches turn into a second-hand angle, and
 * the inner MyTime class converts that angle into hours, minutes and seconds, carrying a minute
 * each time the hand crosses 12 in either direction, then rebuilds the minute and hour angles and
 * reports the time through ClockViewCallBack. Hands move only on touch and key input; nothing here
 * advances the time on its own.
 */
package com.tallerix.w05.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

public class ClockView   extends View implements View.OnTouchListener{
	// 时钟图片
	private Bitmap mClockBitmap;			// 表盘图片
	private Bitmap mHourBitmap;			// 时针图片
	private Bitmap mMinuteBitmap;			// 分针图片
	private Bitmap mSecBitmap;			// 秒针图片

	/**
	 * Guards onDraw; set only by init.
	 */
	private boolean	bInitComplete = false;		// 初始化是否完毕

	private ClockViewCallBack clockViewCallBack;

	/**
	 * Time and hand angles that drawing reads and touch and key input update.
	 */
	private MyTime mCurTime;					// 当前使用的时间

	public ClockView(Context context, ClockViewCallBack callBack) {
		super(context);
		this.clockViewCallBack = callBack;
		mCurTime = new MyTime();
		setOnTouchListener(this);
	}

	/**************************************************************************** 
	函数介绍：初始化各类参数
	输入参数：
	        Bitmap clock, Bitmap hour, Bitmap minute, Bitmap sec 
	返回值：
	     无
	****************************************************************************/ 
	public void init(Bitmap clock,Bitmap hour, Bitmap minute, Bitmap sec) {
		this.mClockBitmap = clock;
		this.mHourBitmap = hour;
		this.mMinuteBitmap = minute;
		this.mSecBitmap = sec;

	    bInitComplete = true;
	    mCurTime.initBySystem();
	}

	/**************************************************************************** 
	函数介绍：绘制函数
	输入参数：
	    Canvas canvas
	返回值：
	     无
	****************************************************************************/ 
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(Color.BLACK);		// 背景色
		if (bInitComplete)
		{
			drawClock(canvas);	// 绘制表盘
			drawHour(canvas);		// 绘制时针
			drawMinute(canvas);	// 绘制分针
			drawSec(canvas);		// 绘制秒针
		}
	}

	/**************************************************************************** 
	函数介绍：绘制表盘
	输入参数：
	    Canvas canvas
	返回值：
	     无
	****************************************************************************/ 
	public void drawClock(Canvas canvas) {
		// The face is scaled to the full view, so a non-square view stretches it.
		if (this.mClockBitmap != null) {
			Rect src = new Rect(0, 0, mClockBitmap.getWidth(), mClockBitmap.getHeight());
			Rect dst = new Rect(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(mClockBitmap, src, dst, null);
		}
	}

	/**************************************************************************** 
	函数介绍：绘制时针
	输入参数：
	    Canvas canvas
	返回值：
	     无
	****************************************************************************/ 
	private void drawHour(Canvas canvas){
		// Each hand bitmap is stretched over the whole view and rotated clockwise about its
		// centre, so a hand lines up only if its image has the pivot at its centre and points to
		// 12 at zero degrees.
		if (this.mHourBitmap != null ) {
			canvas.save();
			canvas.rotate(mCurTime.hourDegree, getWidth() / 2f, getHeight() / 2f);
			Paint p = new Paint();
			p.setAntiAlias(true);
			Rect src = new Rect(0, 0, mHourBitmap.getWidth(), mHourBitmap.getHeight());
			Rect dst = new Rect(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(mHourBitmap, src, dst, p);
			canvas.restore();
		}
	}

	/**************************************************************************** 
	函数介绍：绘制分针
	输入参数：
	    Canvas canvas
	返回值：
	     无
	****************************************************************************/ 	
	public void drawMinute(Canvas canvas) {
		if (this.mMinuteBitmap != null ) {
			canvas.save();
			canvas.rotate(mCurTime.minuteDegree, getWidth() / 2f, getHeight() / 2f);
			Paint p = new Paint();
			p.setAntiAlias(true);
			Rect src = new Rect(0, 0, mMinuteBitmap.getWidth(), mMinuteBitmap.getHeight());
			Rect dst = new Rect(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(mMinuteBitmap, src, dst, p);
			canvas.restore();
		}
	}

	/**************************************************************************** 
	函数介绍：绘制秒针
	输入参数：
	    Canvas canvas
	返回值：
	     无
	****************************************************************************/ 
	private void drawSec(Canvas canvas){
		if (this.mSecBitmap != null ) {
			canvas.save();
			canvas.rotate(mCurTime.secDegree, getWidth() / 2f, getHeight() / 2f);
			Paint p = new Paint();
			p.setAntiAlias(true);
			Rect src = new Rect(0, 0, mSecBitmap.getWidth(), mSecBitmap.getHeight());
			Rect dst = new Rect(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(mSecBitmap, src, dst, p);
			canvas.restore();
		}
	}


	/**************************************************************************** 
	函数介绍：计算秒针度数
	输入参数：
	     x,y		  	当前用户点击/拖动的坐标
	     bIsUp	  点击是否抬起
	返回值：
	     无
	****************************************************************************/ 
	public void calcDegree(int x, int y, boolean bIsUp) {
		// Coordinates relative to the view centre with y pointing up, so a touch straight above
		// the centre gives dx 0 and a positive dy.
		int dx = x - getWidth() / 2;
		int dy = -(y - getHeight() / 2);		// 相对表盘中心点的坐标 y轴反转

		Point pos = new Point(dx,dy);
		mCurTime.secDegree = DegreeAdapter.getDegreeByPos(pos);
		mCurTime.calcTime(bIsUp);
	}

	/**************************************************************************** 
	函数介绍：屏幕触摸事件响应
	输入参数：
	    MotionEvent event
	返回值：
	     true
	****************************************************************************/ 
	@Override
	public boolean onTouch(View v, MotionEvent event) {
	     switch(event.getAction()){
	       case MotionEvent.ACTION_DOWN:
			 	// Down and move update the time live; up passes true so the hand angles snap to
			 	// the computed time.
			 	calcDegree((int)event.getX(), (int)event.getY(), false);
			 	postInvalidate();
	           	break;
	       case MotionEvent.ACTION_MOVE:
			   	calcDegree((int)event.getX(),(int)event.getY(), false);
			   	postInvalidate();
	           	break;
	       case MotionEvent.ACTION_UP:
	           	calcDegree((int)event.getX(),(int)event.getY(), true);
		  		postInvalidate();
	  
	           	break;
			default:
				break;
	       }
		// Returning true keeps the move and up events of the gesture coming to this view.
		return true;
	}
	  
	// 手机键盘响应
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
				// Each press shifts minuteDegree by 6 degrees, one minute on the dial, before
				// calcTime runs.
				mCurTime.minuteDegree -= 6;
				mCurTime.calcTime(false);
				postInvalidate();
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mCurTime.minuteDegree += 6;
				mCurTime.calcTime(false);
				postInvalidate();
				break;
		}
		// The key is always passed on to the superclass as well.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Keeps the time and the three hand angles in whole degrees; mPreDegree is the second-hand
	 * angle from the previous update, used to tell the drag direction and detect crossing 12.
	 */
	class MyTime{
		private Calendar mCalendar;
		int timeHour = 0;
		int timeMinute = 0;
		int timeSec = 0;

		// 各个指针当前的度数
		int hourDegree = 0;
		int minuteDegree = 0;
		int secDegree = 0;
		int mPreDegree = 0;

		public void initBySystem() {
			long now = System.currentTimeMillis();
			mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(now);
			timeHour = mCalendar.get(Calendar.HOUR_OF_DAY); 
			timeMinute = mCalendar.get(Calendar.MINUTE);
			timeSec = mCalendar.get(Calendar.SECOND);
			calcDegreeByTime();
		}

		/**************************************************************************** 
		函数介绍：根据时分秒计算指针度数
		输入参数：
		     无
		返回值：
		     无
		****************************************************************************/ 
		public void calcDegreeByTime() {
			// Integer arithmetic throughout: at 10:30:45 the second hand is at 270, the minute
			// hand at 180 + 270/60 = 184 and the hour hand at 300 + 184/12 = 315.
			secDegree = timeSec * 6;
			minuteDegree = timeMinute * 6 + secDegree / 60;
			mPreDegree = secDegree;
			hourDegree = (timeHour % 12) * 30 + minuteDegree / 12;
		}

		/**************************************************************************** 
		函数介绍：根据指针度数计算时分秒
		输入参数：
		     bFlag	是否按计算出的时间重新计算指针度数
		返回值：
		     无
		****************************************************************************/ 
		public void calcTime(boolean bFlag) {

			// Brings secDegree into 0 to 359 when it is at most one turn out of range, e.g. 370
			// becomes 10 and -10 becomes 350.
			if (secDegree >= 360)
				secDegree -= 360;
			if (secDegree < 0)
				secDegree += 360;

			// Each second is 6 degrees and the cast truncates, so 275 degrees gives 45 s.
			timeSec = (int)((double)secDegree / 360.0 * 60.0);
			// 根据当前指针角度变化方向判断时间
			if (deasil()) {
				// 顺时针
				if (secDegree < mPreDegree)		// 经过一圈
				{
					// A clockwise move ending at a smaller angle has passed 12, e.g. 350 to 10, so
					// a minute is added; minute 60 carries into the hour, which wraps at 24.
					timeMinute++;
					if (timeMinute >= 60) {
						timeHour++;
						timeHour = timeHour % 24;
					}
					timeMinute = timeMinute % 60;
				}
			}
			else {
				// 逆时针
				if (secDegree > mPreDegree)
				{
					// A counterclockwise move past 12, e.g. 10 to 350, takes a minute back; below
					// 0 it borrows from the hour, so 0:00 becomes 23:59.
					timeMinute--;
					if (timeMinute < 0) {
						timeHour--;
						if (timeHour < 0)
							timeHour += 24;
						timeMinute += 60;
					}
				}
			}
			// Both angles follow from the time plus the second-hand fraction, e.g. minute 30 at
			// 270 degrees gives 180 + 4 = 184.
			minuteDegree = timeMinute % 60 * 6 + secDegree / 60;       //把分针吸附在最近的值。 
			hourDegree = (timeHour % 12) * 30 + minuteDegree / 12;			
			mPreDegree = secDegree;

			// On release the angles are rebuilt from the truncated seconds, so a hand left at 275
			// degrees snaps to 270.
			if(bFlag) {
				calcDegreeByTime();
			}

			// The callback runs on every call, whether or not the time changed.
			if (clockViewCallBack != null) {
				clockViewCallBack.onChangeClock(timeHour, timeMinute, timeSec);
			}
		}

		/**************************************************************************** 
		函数介绍：判断当前指针变化方向
		输入参数：
		     无
		返回值： 
		    false        逆时针
		    true		  顺时针
		****************************************************************************/ 
		public boolean deasil()
		{
			// Direction is taken as the shorter way round: 350 to 10 counts as clockwise and 10 to
			// 350 as counterclockwise; equal angles count as clockwise and an exact 180 degree
			// jump as counterclockwise.
			boolean isDeasil = true;
			// 根据当前指针角度变化方向判断时间
			if (secDegree >= mPreDegree) {
				if (secDegree - mPreDegree >= 180)
					isDeasil = false;
				else
					isDeasil = true;
			}
			else {
				if (mPreDegree - secDegree <= 180)
					isDeasil = false;
				else
					isDeasil = true;
			}
			return isDeasil;
		}
	}


	/**
	 * Receives hours 0 to 23 and minutes 0 to 59 after each calcTime.
	 */
	public interface ClockViewCallBack{
        void onChangeClock(int timeHour,int timeMinute,int timeSec);
    }


}
