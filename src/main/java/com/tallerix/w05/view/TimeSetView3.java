/*
 * Draws an analog clock face from bitmaps: a background plus hour, minute and (in MODE_THREE only)
 * second hands, each rotated about the view centre by an angle held in MyTime. initTimeSet loads
 * the start time and background, and toChangeTimeSetType loads the hand images; both scale to the
 * current view size, so they need the view laid out. Touch and D-pad input change the selected
 * hand's angle; MyTime turns angles back into hour, minute and second and reports them through
 * TimeSetViewCallBack. A Timer posts a message every 60 ms to a Handler that swings sweepAngle
 * back and forth and requests redraws.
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
@SuppressWarnings("FieldCanBeLocal")
public class TimeSetView3 extends View implements View.OnTouchListener {

    private Bitmap hourBitmap;
    private Bitmap minBitmap;
    private Bitmap secBitmap;
    private Bitmap bgBitmap;

    private TimeSetViewCallBack clockViewCallBack;

    public MyTime mCurTime; // 当前的时间

    /**
     * Set only by initTimeSet; until then onDraw draws nothing and onTouch ignores input, because
     * mCurTime and the background do not exist yet.
     */
    private boolean bInitComplete = false;

    /**
     * Chooses which angle a touch changes and which hand gets the "_sel" image; the other hands
     * use the "_avr" images.
     */
    private TimeSetType timeSetType  = TimeSetType.SEC;

    /**
     * A value of -1 makes the selected second hand use the touch image; every touch event sets it
     * to 1, which switches to the normal selected image.
     */
    private int progress;
    /**
     * Only MODE_THREE changes the drawing, by adding the second hand; any other value draws the
     * hour and minute hands alone.
     */
    public static final int MODE_THREE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_C006 = 3;
    public static final int MODE_C007 = 4;
    public static final int MODE_F003 = 5;
    public static final int MODE_H001 = 6;
    private Timer mTimer = new Timer();
    private int mode = MODE_THREE;

    public TimeSetView3(Context context) {
        super(context);
        setOnTouchListener(this);
    }

    public TimeSetView3(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    /**
     * The callback set here or through setTimeSetViewCallBack is the one MyTime.calcTime notifies
     * after each angle change.
     */
    public TimeSetView3(Context context, TimeSetViewCallBack callBack) {
        super(context);
        clockViewCallBack = callBack;
        setOnTouchListener(this);

    }

    /**
     * The int field is widened to float on return.
     */
    public synchronized float getProgress() {
        return progress;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public synchronized void setProgress(int progress) {
        this.progress = progress;

        postInvalidate();
    }

    /**
     * getWidth and getHeight must already be non-zero here, because Bitmap.createScaledBitmap
     * throws for a zero width or height.
     */
    public void initTimeSet(Date beginDate) {

        mCurTime = new MyTime();
        mCurTime.initBySystem(beginDate);

        bgBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_clock);
        bgBitmap = Bitmap.createScaledBitmap(bgBitmap, getWidth(),getHeight(), true);
        bInitComplete = true;

        // Starts the repeating task that drives the sweepAngle redraws; it first runs 100 ms
        // later.
        setTimerTask();
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!bInitComplete)
            return;

        // Drawing order sets the layering: background at the bottom, then hour, then minute, and
        // the second hand on top.
        drawClock(canvas);
        drawHour(canvas);
        drawMinute(canvas);
        if (MODE_THREE == mode){
            drawSec(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view is gone for good, so the timer stops even if the view was never touched.
        mTimer.cancel();
    }

    public void setTimeSetViewCallBack(TimeSetViewCallBack calBack) {
        clockViewCallBack = calBack;
    }

    // 切换调整时间的类型 setView:调整的表的类型
    public void toChangeTimeSetType(final TimeSetType setView) {
        // Decodes every hand again, giving the chosen hand its selected image, then scales each to
        // the full view size so that rotating about the view centre pivots the hand at the dial
        // centre.
        this.timeSetType = setView;
        hourBitmap = this.timeSetType == TimeSetType.HOUR ? BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_hour_sel)
                : BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_hour_avr);

        hourBitmap = Bitmap.createScaledBitmap(hourBitmap, getWidth(), getHeight(), true);
        minBitmap = this.timeSetType == TimeSetType.MIN ? BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_min_sel)
                : BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_min_avr);
        minBitmap = Bitmap.createScaledBitmap(minBitmap, getWidth(), getHeight(), true);
        // Only the second-hand image depends on progress; the hour and minute images above do not.
        if (progress ==-1){
            secBitmap = this.timeSetType == TimeSetType.SEC ? BitmapFactory.decodeResource(this.getResources(), R.drawable.img_touch)
                    : BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_avr);
            secBitmap = Bitmap.createScaledBitmap(secBitmap, getWidth(), getHeight(), true);
        }else{
            secBitmap = this.timeSetType == TimeSetType.SEC ? BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_sel)
                    : BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_avr);
            secBitmap = Bitmap.createScaledBitmap(secBitmap, getWidth(), getHeight(), true);
        }
        postInvalidate();
        System.gc();
    }

    public void drawClock(Canvas canvas) {
        if (bgBitmap != null) {
            Paint drawPaint = new Paint();
            drawPaint.setAntiAlias(true);
            // Stretches the whole background bitmap to fill the canvas, whatever its aspect ratio.
            canvas.drawBitmap(bgBitmap, new Rect(0, 0, bgBitmap.getWidth(), bgBitmap.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), drawPaint);
        }
    }

    private void drawHour(Canvas canvas) {
        if (hourBitmap == null)
            return;

        // Rotation is undone by restore so that the next hand starts from an unrotated canvas; a
        // positive angle turns clockwise.
        canvas.save();
        canvas.rotate(mCurTime.hourDegree, getWidth() / 2.0f, getHeight() / 2.0f);

        Paint superPaint = new Paint();
        superPaint.setAntiAlias(true);
        float left = 0, top = 0, right = getWidth(), bottom = getHeight();
        // 目标图像的大小
        Rect dst = new Rect((int) left, (int) top, (int) right, (int) bottom);
        canvas.drawBitmap(hourBitmap, new Rect(0, 0, hourBitmap.getWidth(), hourBitmap.getHeight()), dst, superPaint);
        canvas.restore();
    }

    public void drawMinute(Canvas canvas) {
        if (minBitmap == null)
            return;

        canvas.save();
        canvas.rotate(mCurTime.minuteDegree, getWidth() / 2.0f, getHeight() / 2.0f);

        Paint superPaint = new Paint();
        superPaint.setAntiAlias(true);
        float left = 0, top = 0, right = getWidth(), bottom = getHeight();

        RectF dst = new RectF(left, top, right, bottom);
        canvas.drawBitmap(minBitmap, new Rect(0, 0, minBitmap.getWidth(), minBitmap.getHeight()), dst, superPaint);
        canvas.restore();

    }

    private void drawSec(Canvas canvas) {
        // The second-hand bitmap is decoded and rescaled on every frame; as in toChangeTimeSetType,
        // a progress of -1 keeps the touch image for the selected hand.
        secBitmap = this.timeSetType == TimeSetType.SEC ? BitmapFactory.decodeResource(this.getResources(), progress == -1 ? R.drawable.img_touch : R.drawable.img_timing_pointer_sec_sel)
                : BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_avr);
        secBitmap = Bitmap.createScaledBitmap(secBitmap, getWidth(), getHeight(), true);
        if (secBitmap == null)
            return;

        canvas.save();
        // secDegree comes from MyTime, set from the start time or from touches while SEC is
        // selected.
        canvas.rotate(mCurTime.secDegree, getWidth() / 2.0f, getHeight() / 2.0f);

        Paint superPaint = new Paint();
        superPaint.setAntiAlias(true);
        float left = 0, top = 0, right = getWidth(), bottom = getHeight();
        RectF dst = new RectF(left, top, right, bottom);

        canvas.drawBitmap(secBitmap, new Rect(0, 0, secBitmap.getWidth(), secBitmap.getHeight()), dst, superPaint);

        canvas.restore();
    }

    private void setTimerTask() {
        // Runs on the Timer's own thread, so it only posts a message; all changes to sweepAngle
        // happen in the Handler.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                doActionHandler.sendMessage(message);
            }
        }, 100, 60);
    }

    /**
     * Moved by the Handler between 0 and 31, one degree per tick.
     */
    float sweepAngle = 0;
    boolean isReversing = false;
    /**
     * Created during field initialisation, so messages are handled on the thread whose Looper was
     * current when the view was constructed.
     */
    private Handler doActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:

                    // Trace from 0: it climbs one per tick to 31; at 31 the second branch sets
                    // isReversing and it falls back to 0; at 0 the third branch clears
                    // isReversing, so the next tick climbs again.
                    if (sweepAngle <= 30 && !isReversing){
                        sweepAngle++;
                        postInvalidate();
                    }else if(sweepAngle > 30?true:(isReversing && sweepAngle > 0)){
                        isReversing = true;
                        sweepAngle--;
                        postInvalidate();
                    }else if(isReversing && sweepAngle < 1){
                        sweepAngle = 0;
                        isReversing = false;
                    }

                    break;

                default:
                    break;
            }
        }
    };

    private void drawSecTouch(Canvas canvas) {
        if (secBitmap == null)
            return;


        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.rotate(sweepAngle, getWidth() / 2.0f, getHeight() / 2.0f);
        canvas.save();
        float left = 0,top = 0,right=getWidth(),bottom=getHeight();
        RectF mBigRect = new RectF(left,top,right,bottom);
        canvas.drawBitmap(secBitmap,new Rect(0,0,secBitmap.getWidth(),secBitmap.getHeight()),mBigRect,paint);
        canvas.restore();
    }

    /**
     * Turns a touch point into an angle for the selected hand; bFlag is passed on to calcTime and,
     * when true, snaps the angles to whole units.
     */
    public void calcDegree(int x, int y, boolean bFlag) {
        int middleX = getWidth() / 2;
        int middleY = getHeight() / 2;
        x -= middleX;
        // Moves the origin to the view centre with y growing upward; for a 400 by 400 view, a
        // touch at (300, 100) becomes (100, 100).
        y = middleY - y;

        Point point = new Point(x, y);

        int nowDegree = DegreeAdapter.getDegreeByPos(point);
        switch (timeSetType) {
            case HOUR:
                mCurTime.hourDegree = nowDegree;
                break;
            case MIN:
                mCurTime.minuteDegree = nowDegree;
                break;
            case SEC:
                mCurTime.secDegree = nowDegree;
                break;
            default:
                break;
        }

        mCurTime.calcTime(bFlag);
    }

    // 时间类
    public class MyTime {
        private Calendar mCalendar;
        public int timeHour = 0; // 时,12小时制
        public int timeMinute = 0; // 分
        public int timeSec = 0; // 秒
        public int timep = 2; // AM,PM时段

        /**
         * Clockwise angles fed directly to canvas.rotate when drawing.
         */
        private int hourDegree = 0; // 时角度
        private int minuteDegree = 0; // 分角度
        private int secDegree = 0; // 秒角度

        /**
         * The angle of the hand last set by calcTime, or secDegree after calcDegreeByTime; deasil
         * compares secDegree against it.
         */
        private int mPreDegree = 0;

        public void initBySystem(Date beginDate) {
            mCalendar = Calendar.getInstance();
            mCalendar.setTime(beginDate);
            // Calendar.HOUR is the 12-hour field, from 0 to 11.
            timeHour = mCalendar.get(Calendar.HOUR);
            timeMinute = mCalendar.get(Calendar.MINUTE);
            timeSec = mCalendar.get(Calendar.SECOND);

            calcDegreeByTime();
        }

        // 根据时间计算度数
        public void calcDegreeByTime() {
            // Six degrees per second or minute and thirty per hour; for example 9:15:40 gives hour
            // 270, minute 90 and second 240. The hour angle ignores the minutes.
            secDegree = timeSec * 6;
            minuteDegree = timeMinute * 6;
            mPreDegree = secDegree;
            hourDegree = (timeHour % 12) * 30;
        }

        // 根据度数计算时间
        public void calcTime(boolean bFlag) {
            // Each angle truncates to a whole unit: a second angle of 93 gives 15.5 and so 15
            // seconds, and an hour angle of 95 gives 3.17 and so hour 3.
            timeSec = (int) ((double) secDegree / 360 * 60);
            timeMinute = (int) ((double) minuteDegree / 360 * 60);
            timeHour = (int) ((double) hourDegree / 360 * 12);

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

            // Rewrites every angle from the truncated values, so the 93-degree second hand from
            // above snaps to 90.
            if (bFlag)
                calcDegreeByTime();

            // Reports the truncated values with timep, which nothing in this class changes from 2.
            if (clockViewCallBack != null)
                clockViewCallBack.onChangeClock(timeHour, timeMinute, timeSec, timep);
        }

        /**
         * Returns true when secDegree is ahead of mPreDegree going clockwise by less than 180
         * degrees, including a wrap past 0: pre 350 and sec 10 give true, pre 10 and sec 350 give
         * false, and equal angles give true.
         */
        public boolean deasil() {
            boolean deasil = false;
            if (secDegree >= mPreDegree) {
                if (secDegree - mPreDegree >= 180) {
                    deasil = false;
                } else {
                    deasil = true;
                }
            } else {
                if (mPreDegree - secDegree <= 180) {
                    deasil = false;
                } else {
                    deasil = true;
                }
            }

            return deasil;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Before initTimeSet there is no time for a hand to set.
        if (!bInitComplete)
            return true;
        // Down and move let the selected hand follow the finger without snapping, and only up
        // passes true so that the hand settles on a whole unit.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                calcDegree((int) event.getX(), (int) event.getY(), false);
              mTimer.cancel();
                secBitmap = this.timeSetType == TimeSetType.SEC ? BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_sel)
                    : BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_avr);
                secBitmap = Bitmap.createScaledBitmap(secBitmap, getWidth(), getHeight(), true);
                // Leaves the touch image behind for the rest of the view's life, because nothing
                // in this class sets progress back to -1.
                progress = 1;
                postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                calcDegree((int) event.getX(), (int) event.getY(), false);
                mTimer.cancel();
                secBitmap = this.timeSetType == TimeSetType.SEC ? BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_sel)
                        : BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_avr);
                secBitmap = Bitmap.createScaledBitmap(secBitmap, getWidth(), getHeight(), true);
                progress = 1;
                postInvalidate();
                break;
            case MotionEvent.ACTION_UP:
                calcDegree((int) event.getX(), (int) event.getY(), true);
                mTimer.cancel();
                secBitmap = this.timeSetType == TimeSetType.SEC ? BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_sel)
                        : BitmapFactory.decodeResource(this.getResources(), R.drawable.img_timing_pointer_sec_avr);
                secBitmap = Bitmap.createScaledBitmap(secBitmap, getWidth(), getHeight(), true);
                progress = 1;
                postInvalidate();
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // One minute per key press; the angle wraps within 0 to 359, so minute 0 steps
                // back to 59 and 59 on to 0.
                mCurTime.minuteDegree = (mCurTime.minuteDegree + 354) % 360;
                mCurTime.calcTime(false);
                postInvalidate();
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                // Moves the minute hand forward one minute; 354 degrees wraps to 0.
                // calcTime(false) notifies the callback without snapping.
                mCurTime.minuteDegree = (mCurTime.minuteDegree + 6) % 360;
                mCurTime.calcTime(false);
                postInvalidate();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The hand that touch input adjusts.
     */
    public enum TimeSetType {
        HOUR, MIN, SEC
    }

    public int getMode() {
        return mode;
    }

    /**
     * Receives the hour, minute, second and timep after each change made by touch or key input.
     */
    public interface TimeSetViewCallBack {
        void onChangeClock(int hour, int min, int sec, int amTimep);
    }
}
