/*
 * Draws an analogue clock dial whose hour, minute and second hands are bitmaps rotated about the
 * view centre, and lets the user set a time by dragging the chosen hand or by stepping the minute
 * hand with the left and right D-pad keys. initTimeSet must run first, once the view has a size:
 * it turns a Date into hand angles in MyTime, scales the dial image to the view and starts a timer
 * whose ticks are handled by doActionHandler. toChangeTimeSetType picks which hand touches move
 * and loads the hand images. Each touch maps its point to an angle, and MyTime turns the angles
 * back into hour, minute and second and reports them through TimeSetViewCallBack.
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
 * Switches off lint's check for touch listeners that do not call performClick.
 */
@SuppressLint("ClickableViewAccessibility")
public class TimeSetView2 extends View implements View.OnTouchListener {

    /**
     * Holds the hand angles and the time; it is null until initTimeSet, and draws and touches read
     * it after that.
     */
    public MyTime mCurTime;
    private Bitmap bgBitmap;
    private Bitmap hourBitmap;
    private Bitmap minBitmap;
    private Bitmap secBitmap;
    /**
     * Set by initTimeSet; until then onDraw draws nothing and onTouch ignores events.
     */
    private boolean bInitComplete = false;
    /**
     * Chooses which hand a touch moves, which hand image is highlighted and which angle calcTime
     * keeps as the previous one.
     */
    private TimeSetType timeSetType = TimeSetType.SEC;
    private TimeSetViewCallBack clockViewCallBack;
    /**
     * Drives the hint ticks; a touch cancels it, and a cancelled Timer accepts no new tasks.
     */
    private Timer mTimer = new Timer();
    /**
     * A value of -1 makes the selected second hand show the touch hint image; touch handling sets
     * it to 1.
     */
    private int progress;
    /**
     * In MODE_THREE the second hand is drawn; any other mode, such as MODE_TWO, leaves it out.
     */
    public static final int MODE_THREE = 1;
    public static final int MODE_TWO = 2;
    private int mode = MODE_THREE;

    /**
     * Rotation for the hint swing, stepped between 0 and 31 degrees by doActionHandler;
     * isReversing marks the falling half.
     */
    float sweepAngle = 0;
    boolean isReversing = false;

    public TimeSetView2(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public TimeSetView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public TimeSetView2(Context context, TimeSetViewCallBack callBack) {
        super(context);
        clockViewCallBack = callBack;
        setOnTouchListener(this);
    }


    public synchronized float getProgress() {
        return progress;
    }
    public void setMode(int mode){
        this.mode = mode;
    }





    /**
     * postInvalidate may be called from any thread, so the redraw for a new progress value can be
     * requested off the UI thread.
     */
    public synchronized void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }


    /**
     * Needs the view laid out, because the dial is scaled to getWidth and getHeight and
     * Bitmap.createScaledBitmap rejects a zero size. The hands stay hidden until
     * toChangeTimeSetType loads their images.
     */
    public void initTimeSet(Date curTime) {

        mCurTime = new MyTime();
        mCurTime.initBySystem(curTime);

        bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.img_first_timing_clock);
        bgBitmap = Bitmap.createScaledBitmap(bgBitmap, this.getWidth(), this.getHeight(), true);
        bInitComplete = true;

        // The hint timer is started here, after the time and the dial are ready for the redraws it
        // triggers.
        setTimerTask();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bInitComplete) {

            // The draw order sets the stacking: the dial first, then the hour and minute hands,
            // with the second hand on top in MODE_THREE.
            drawClock(canvas);

            drawHour(canvas);

            drawMinute(canvas);

            if (MODE_THREE == mode) {
                drawSec(canvas);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view is gone for good, so the hint timer stops even if it was never touched.
        mTimer.cancel();
    }

    public void setTimeSetViewCallBack(TimeSetViewCallBack callBack) {
        this.clockViewCallBack = callBack;
    }


    /**
     * Each hand gets its selected image if it matches the chosen type and its plain image
     * otherwise. All images are scaled to the full view size, so rotating the whole bitmap about
     * the centre swings the hand. With progress -1 the second hand shows the touch hint image in
     * place of its selected one.
     */
    public void toChangeTimeSetType(TimeSetType timeType) {
        this.timeSetType = timeType;

        hourBitmap = (timeType == TimeSetType.HOUR) ? (BitmapFactory.decodeResource(getResources(),
                R.drawable.img_timing_pointer_hour_sel)) : (BitmapFactory.decodeResource(getResources(),
                R.drawable.img_timing_pointer_hour_avr));
        hourBitmap = Bitmap.createScaledBitmap(hourBitmap, this.getWidth(), this.getHeight(), true);

        minBitmap = (timeType == TimeSetType.MIN) ? (BitmapFactory.decodeResource(getResources(),
                (R.drawable.img_timing_pointer_min_sel))) : (BitmapFactory.decodeResource(getResources(),
                (R.drawable.img_timing_pointer_min_avr)));
        minBitmap = Bitmap.createScaledBitmap(minBitmap, this.getWidth(), this.getHeight(), true);

        if(progress == -1) {
            secBitmap = (timeType == TimeSetType.SEC) ? (BitmapFactory.decodeResource(getResources(),
                    (R.drawable.img_touch))) : (BitmapFactory.decodeResource(getResources(),
                    (R.drawable.img_timing_pointer_sec_avr)));
            secBitmap = Bitmap.createScaledBitmap(secBitmap, this.getWidth(), this.getHeight(), true);
        }else{
            secBitmap = (timeType == TimeSetType.SEC) ? (BitmapFactory.decodeResource(getResources(),
                    (R.drawable.img_timing_pointer_sec_sel))) : (BitmapFactory.decodeResource(getResources(),
                    (R.drawable.img_timing_pointer_sec_avr)));
            secBitmap = Bitmap.createScaledBitmap(secBitmap, this.getWidth(), this.getHeight(), true);
        }

        postInvalidate();

        System.gc();

    }

    /**
     * Stretches the dial bitmap over the whole canvas, and is skipped while bgBitmap is null.
     */
    public void drawClock(Canvas canvas) {
        if (bgBitmap != null) {
            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);
            canvas.drawBitmap(bgBitmap, new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight()), new Rect(0, 0,
                    canvas.getWidth(), canvas.getHeight()), mPaint);
        }
    }

    private void drawHour(Canvas canvas) {
        if (hourBitmap != null) {
            // save and restore keep this rotation from carrying into the minute and second hand
            // draws.
            canvas.save();
            // After calcDegreeByTime, hourDegree is a multiple of 30°, so hour 3 gives 90°; during
            // a drag it follows the finger instead.
            canvas.rotate(mCurTime.hourDegree, getWidth() / 2f, getHeight() / 2f);
            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);

            canvas.drawBitmap(hourBitmap, new Rect(0, 0, hourBitmap.getWidth(), hourBitmap.getHeight()), new Rect(0, 0,
                    getWidth(), getHeight()), mPaint);
            canvas.restore();
        }
    }

    public void drawMinute(Canvas canvas) {
        if (minBitmap != null) {
            canvas.save();
            // Same pattern as the hour hand: a full-size bitmap turned about the centre by
            // minuteDegree, 6° per minute.
            canvas.rotate(mCurTime.minuteDegree, getWidth() / 2f, getHeight() / 2f);
            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);

            canvas.drawBitmap(minBitmap, new Rect(0, 0, minBitmap.getWidth(), minBitmap.getHeight()), new RectF(0, 0,
                    getWidth(), getHeight()), mPaint);
            canvas.restore();
        }
    }

    private void drawSec(Canvas canvas) {
        // The second-hand bitmap is decoded and scaled again on every frame, so changes to
        // timeSetType show without calling toChangeTimeSetType. As there, a progress of -1 shows
        // the touch hint image in place of the selected second hand.
        secBitmap = (timeSetType == TimeSetType.SEC) ? (BitmapFactory.decodeResource(getResources(),
                (progress == -1 ? R.drawable.img_touch : R.drawable.img_timing_pointer_sec_sel))) : (BitmapFactory.decodeResource(getResources(),
                (R.drawable.img_timing_pointer_sec_avr)));
        secBitmap = Bitmap.createScaledBitmap(secBitmap, this.getWidth(), this.getHeight(), true);

        if (secBitmap != null) {
            canvas.save();
            canvas.rotate(mCurTime.secDegree, getWidth() / 2f, getHeight() / 2f);

            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);

            canvas.drawBitmap(secBitmap, new Rect(0, 0, secBitmap.getWidth(), secBitmap.getHeight()), new RectF(0, 0,
                    getWidth(), getHeight()), mPaint);
            canvas.restore();
        }
    }
    /**
     * With message 1, sweepAngle climbs one degree per tick up to 31, then falls back to 0 and
     * repeats. This runs on the thread the handler was created on.
     */
    private Handler doActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    if (sweepAngle <= 30 && isReversing == false) {
                        sweepAngle += 1;
                        postInvalidate();
                    } else if (sweepAngle > 30 || (isReversing == true && sweepAngle > 0)) {
                        isReversing = true;
                        sweepAngle -= 1;
                        postInvalidate();
                    } else if (isReversing == true && sweepAngle < 1) {
                        sweepAngle = 0;
                        isReversing = false;
                    }
                    break;
            }
        }
    };

    /**
     * The TimerTask runs on the Timer's own thread, so it only posts message 1 and leaves the
     * angle and the redraws to doActionHandler. The first tick comes after 100 ms and then one
     * every 60 ms, so a full 0 to 31 to 0 swing takes 31 + 31 + 1 = 63 ticks, about 3.8 s.
     */
    private void setTimerTask() {

        mTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                Message message=new Message();
                message.what = 1;
                doActionHandler.sendMessage(message);
            }
        }, 100, 60);
    }

    /**
     * Draws the current second-hand bitmap turned by sweepAngle, the 0 to 31° value that
     * doActionHandler steps.
     */
    private void drawSecTouch(Canvas canvas) {

        if (secBitmap != null) {
            Paint mPaint = new Paint();
            mPaint.setAntiAlias(true);
            canvas.rotate(sweepAngle, getWidth() / 2f, getHeight() / 2f);
            canvas.save();
            canvas.drawBitmap(secBitmap, new Rect(0, 0, secBitmap.getWidth(), secBitmap.getHeight()), new RectF(0, 0,
                    getWidth(), getHeight()), mPaint);
            canvas.restore();
        }
    }
    /**
     * Keeps the time both as hour, minute and second and as hand angles in degrees, and converts
     * each way with calcDegreeByTime and calcTime.
     */
    public class MyTime {
        private Calendar mCalendar;
        public int timeHour = 0;
        public int timeMinute = 0;
        public int timeSec = 0;
        /**
         * Passed unchanged to onChangeClock; nothing here moves it from 2.
         */
        public int timep = 2;
        private int hourDegree = 0;
        private int minuteDegree = 0;
        private int secDegree = 0;
        /**
         * The active hand's angle from the last calcTime, which deasil compares with secDegree.
         */
        private int mPreDegree = 0;

        public MyTime() {

        }

        /**
         * Calendar.HOUR is the 12-hour field, 0 to 11, so 15:20 reads as hour 3.
         */
        public void initBySystem(Date curTime) {

            mCalendar = Calendar.getInstance();
            mCalendar.setTime(curTime);
            timeHour = mCalendar.get(Calendar.HOUR);
            timeMinute = mCalendar.get(Calendar.MINUTE);
            timeSec = mCalendar.get(Calendar.SECOND);
            calcDegreeByTime();
        }

        /**
         * Uses six degrees per second or minute and 30 per hour, so 3:15:40 gives an hour angle of
         * 90°, a minute angle of 90° and a second angle of 240°. mPreDegree is reset to the second
         * hand's angle.
         */
        public void calcDegreeByTime() {

            secDegree = timeSec * 6;
            minuteDegree = timeMinute * 6;
            mPreDegree = secDegree;
            hourDegree = (timeHour % 12) * 30;
        }

        /**
         * Turns angles back into time by truncating: minuteDegree 93 gives 15.5, stored as 15, and
         * hourDegree 100 gives hour 3. With bFlag the angles are then rebuilt from these values,
         * snapping 93 to 90, and the rebuild sets mPreDegree back to secDegree. The callback fires
         * on every call, whether or not the angles were snapped.
         */
        public void calcTime(boolean bFlag) {

            timeSec = (int) ((double) secDegree / 360.0 * 60.0);
            timeMinute = (int) ((double) minuteDegree / 360.0 * 60.0);
            timeHour = (int) ((double) hourDegree / 360.0 * 12.0);

            switch (timeSetType) {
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

            if (bFlag) {
                calcDegreeByTime();
            }

            if (clockViewCallBack != null) {
                clockViewCallBack.onChangeClock(timeHour, timeMinute, timeSec, timep);
            }
        }

        /**
         * True when the shorter way from mPreDegree to secDegree runs toward higher angles,
         * including across 0. From 350 to 10 the forward gap is 20, so the result is true; from 10
         * to 350 it is false. Equal angles give true, and a gap of exactly 180 gives false in
         * either direction.
         */
        public boolean deasil() {
            return secDegree >= mPreDegree ? secDegree - mPreDegree < 180 ? true : false : mPreDegree - secDegree > 180 ? true
                    : false;
        }
    }

    public enum TimeSetType {
        HOUR, MIN, SEC
    }

    public interface TimeSetViewCallBack {
        public void onChangeClock(int hour, int minute, int second, int timep);
    }

    /**
     * Shifts the touch point so the view centre becomes the origin and flips y so up is positive;
     * on a 400 by 400 view, a touch at (300, 100) becomes (100, 100). The angle DegreeAdapter
     * returns replaces the angle of the hand chosen by timeSetType, and then calcTime updates the
     * time and calls back, snapping when flag is true.
     */
    public void calcDegree(int x, int y, boolean flag) {
        int xPoint = x - getWidth() / 2;
        int yPoint = -(y - getHeight() / 2);
        Point point = new Point(xPoint, yPoint);

        int degree = DegreeAdapter.getDegreeByPos(point);
        switch (timeSetType) {
            case HOUR:
                mCurTime.hourDegree = degree;
                break;
            case MIN:
                mCurTime.minuteDegree = degree;
                break;
            case SEC:
                mCurTime.secDegree = degree;
        }
        mCurTime.calcTime(flag);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Before initTimeSet there is no time for a hand to set.
        if (!bInitComplete)
            return true;
        // Every branch returns true so the view keeps receiving the rest of the gesture; returning
        // false on ACTION_DOWN would stop the later events from arriving.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Down and move pass false, so the hand follows the finger without snapping.
                // Cancelling the hint timer and setting progress to 1 swaps the touch hint for the
                // normal second-hand image.
                calcDegree((int) event.getX(), (int) event.getY(), false);
                mTimer.cancel();

                secBitmap = (timeSetType == TimeSetType.SEC) ? (BitmapFactory.decodeResource(getResources(),
                        (R.drawable.img_timing_pointer_sec_sel))) : (BitmapFactory.decodeResource(getResources(),
                        (R.drawable.img_timing_pointer_sec_avr)));
                secBitmap = Bitmap.createScaledBitmap(secBitmap, this.getWidth(), this.getHeight(), true);

                progress = 1;
                postInvalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
                // Only the lift passes true, which snaps the hands to the whole units of the time
                // being reported.
                calcDegree((int) event.getX(), (int) event.getY(), true);
                mTimer.cancel();

                secBitmap = (timeSetType == TimeSetType.SEC) ? (BitmapFactory.decodeResource(getResources(),
                        (R.drawable.img_timing_pointer_sec_sel))) : (BitmapFactory.decodeResource(getResources(),
                        (R.drawable.img_timing_pointer_sec_avr)));
                secBitmap = Bitmap.createScaledBitmap(secBitmap, this.getWidth(), this.getHeight(), true);

                progress = 1;
                postInvalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                calcDegree((int) event.getX(), (int) event.getY(), false);
                mTimer.cancel();

                secBitmap = (timeSetType == TimeSetType.SEC) ? (BitmapFactory.decodeResource(getResources(), (R.drawable.img_timing_pointer_sec_sel))) : (BitmapFactory.decodeResource(getResources(), (R.drawable.img_timing_pointer_sec_avr)));
                secBitmap = Bitmap.createScaledBitmap(secBitmap, this.getWidth(), this.getHeight(), true);

                progress = 1;
                postInvalidate();
                return true;
        }
        return true;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Each key press steps the minute hand by 6°, one minute. The angle wraps within 0
                // to 359, so minute 0 steps back to 59 and 59 on to 0.
                mCurTime.minuteDegree = (mCurTime.minuteDegree + 354) % 360;

                mCurTime.calcTime(false);
                postInvalidate();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Steps 6° forward, so 354 + 6 = 360 wraps to 0; both keys move the minute hand
                // whatever timeSetType is.
                mCurTime.minuteDegree = (mCurTime.minuteDegree + 6) % 360;

                mCurTime.calcTime(false);
                postInvalidate();
                break;
        }

        // The key is still passed to the default handling, and its result is returned.
        return super.onKeyDown(keyCode, event);
    }

    public int getMode(){
        return  mode;
    }
}
