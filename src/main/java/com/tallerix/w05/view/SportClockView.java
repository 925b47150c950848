/*
 * Draws a sports progress gauge as rings: a thin outer ring and a dashed inner ring, each pushed
 * back along z with a Camera so they seem to sit at different depths, plus a white progress arc
 * over the dashed ring. init converts sizes from dp, while reset rebuilds bounds and paints from
 * the current width on every size change and every frame. A two-second ValueAnimator keeps turning
 * rotateSecondPointer, which rotates the arc's sweep gradient, and onDraw starts a new one when it
 * ends. A worker thread, created from a pre-draw listener, grows progressSweep until it reflects
 * the ratio read from Data.
 */
package com.tallerix.w05.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;

import com.tallerix.w05.bean.Data;
import com.tallerix.w05.utils.L;

import java.math.BigDecimal;

public class SportClockView extends View {

    private static final String TAG = SportClockView.class.getSimpleName();
    private static boolean DEBUG = true;

    public static final int SCALE_RING_COLOR=Color.rgb(234,147,104);  //自定义色值



    private int colorBg = 0xFF237EAD;
    private int colorBgRing = 0x80FFFFFF;
    private int colorMPOuterRing = 0xFFFFFFFF;
    private int colorHPOuterRing = 0xCCDDDDDD;
    private int colorMinutePointer = 0xFFFFFFFF;
    private int colorHourPointer = 0xCCDDDDDD;
    private int colorTriangle = 0xFFDDDDDD;
    private int colorScaleRing = 0xFFFFFFFF;

    /**
     * View center in pixels, recomputed by initBound; it is the pivot of every Camera matrix and
     * the center of the sweep gradient.
     */
    private int centerX, centerY;
    private float radius, radiusScaleRing;
    private Paint paintBgRing;
    private Paint paintProgressRing;
    /**
     * Written by the worker thread and read by drawContent on the UI thread; each tick adds 3.6,
     * so 100 ticks make a full turn.
     */
    private float progressSweep = 0;      //进度弧扫过的角度
    private int score_text;
    BigDecimal bd;
    private int score;
    private RectF boundTimeRing;      //主要画圆的区域
    private RectF boundScaleRing;
    private ValueAnimator secondAnim, steadyAnim;
    private float strokeWidthRing = 30f;
    private float strokeWidthScaleRing = 2f;
    private float zDepthScaleRing = 180f;
    private float zDepthDashRing = 100f;
    private float zDepthHourPointer = 50f;
    private float zDepthMinutePointer = 0f;
    private float hpTopEdgeLength = 6f;
    private float hpBottomEdgeLength = 10f;
    private float hpPointerLength = 10f;
    private float hpTopCYOffset = 6f;
    private float mpTopEdgeLength = 5f;
    private float mpBottomEdgeLength = 8f;
    private float mpPointerLength = 20f;
    private float mpTopCYOffset = 6f;
    private float trianglePointerOffset = 6f;
    private float triangleSideLength = 40f;
    private float canvasRotateX = 0f;
    private float canvasRotateY = 0f;
    private float rotateHourPointer = 0f;
    private float rotateMinutePointer = 0f;
    /**
     * Grown by about 360 over each two-second run of the second animation and wrapped below 360 in
     * drawContent; it sets the gradient rotation through getProgressRingRotateDegree.
     */
    private float rotateSecondPointer = 0;   //秒针旋转角
    private float scaleTextSize = 13f;
    private float scaleTextAngle = 5f;
    private float progressRingInitRotateDegree = 270f;   //开始就要转过270的角度
    private float canvasMaxRotateDegree = 20f;
    private float[] ringDashIntervals = {3, 6};
    private float[] sweepGradientColorPos = {0, 0.83333333f, 0.91666667f, 1f};
    private int[] sweepGradientColors = {Color.WHITE, Color.WHITE};
    private Shader sweepGradient;
    private Matrix matrixCanvas = new Matrix();
    private Matrix matrixSweepGradient = new Matrix();
    private Camera camera = new Camera();
    /**
     * Handle of the progress worker; the inner thread class sets it, and while it is null
     * initBound keeps adding the pre-draw listener that creates one.
     */
    private Thread thread;
    private int thir = 0;

    /**
     * Calls no init, so sizes keep their raw field defaults and the second animation first starts
     * from onDraw.
     */
    public SportClockView(Context context) {
        super(context);

    }

    public SportClockView(Context context, int score) {
        super(context);
        init();
    }

    public SportClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Rebuilds bounds and paints from the new size; getWidth and getHeight already hold it here.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        reset();

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds and paints are rebuilt on every frame; a new second animation starts only once
        // the last one has ended, so one runs at a time.
        reset();
        drawContent(canvas);
        if (secondAnim == null || !secondAnim.isRunning())
            startNewSecondAnim();  //进来直接动的效果
    }

    /**
     * Camera rotation about the X and Y axes; the pre and post translations move the pivot from
     * the origin to the view center before canvas.concat applies it.
     */
    private void rotateCanvas(Canvas canvas) {
        camera.save();
        camera.rotateX(canvasRotateX);
        camera.rotateY(canvasRotateY);
        camera.getMatrix(matrixCanvas);
        camera.restore();
        int matrixCenterX = centerX;
        int matrixCenterY = centerY;
        matrixCanvas.preTranslate(-matrixCenterX, -matrixCenterY);
        matrixCanvas.postTranslate(matrixCenterX, matrixCenterY);
        canvas.concat(matrixCanvas);
    }

    /**
     * Resets matrixCanvas, then applies a Camera translation pivoted on the view center; a
     * positive z moves the drawing away from the viewer, so it draws smaller toward the center,
     * and the caller's save and restore undo it.
     */
    private void translateCanvas(Canvas canvas, float x, float y, float z) {
        matrixCanvas.reset();
        camera.save();
        camera.translate(x, y, z);
        camera.getMatrix(matrixCanvas);
        camera.restore();
        int matrixCenterX = centerX;
        int matrixCenterY = centerY;
        matrixCanvas.preTranslate(-matrixCenterX, -matrixCenterY);
        matrixCanvas.postTranslate(matrixCenterX, matrixCenterY);
        canvas.concat(matrixCanvas);
    }

    public void changeRecF() {
        thir++;
    }

    private void drawContent(Canvas canvas) {
        if (rotateSecondPointer >= 360) {
            rotateSecondPointer %= 360;
        }
        if (rotateMinutePointer >= 360) {
            rotateMinutePointer %= 360;
        }
        if (rotateHourPointer >= 360) {
            rotateHourPointer %= 360;
        }


        // Rotating the gradient's local matrix around the center turns the shading of the progress
        // arc without moving the arc itself.
        matrixSweepGradient.setRotate(getProgressRingRotateDegree(), centerX, centerY);
        sweepGradient.setLocalMatrix(matrixSweepGradient);
        paintProgressRing.setShader(sweepGradient);

        // Each ring gets its own save and restore so one depth translation does not carry into the
        // next.
        canvas.save();
        translateCanvas(canvas, 0, 0, zDepthScaleRing);
        // A sweep of 360 draws the whole circle, so the 365-degree start has no visible effect.
        canvas.drawArc(boundScaleRing, 360 + scaleTextAngle, 360, false, paintScaleRing);
        canvas.restore();
        canvas.save();
        translateCanvas(canvas, 0, 0, zDepthDashRing);
        // Sweep 359.5 from 0 degrees (3 o'clock) draws the dashed background just short of a full
        // turn.
        canvas.drawArc(boundTimeRing, 0, 359.5f, false, paintBgRing);

        // Starting at -89 degrees puts the progress arc close to 12 o'clock; progressSweep, the sweep, is
        // written by the worker thread.
        canvas.drawArc(boundTimeRing, -89, progressSweep, false, paintProgressRing);

        canvas.rotate(rotateSecondPointer, centerX, centerY);
        canvas.restore();
    }

    public void init() {
        matrixCanvas.reset();
        matrixSweepGradient.reset();
        initValues();
        startNewSecondAnim();
    }

    /**
     * 初始化参数值，尺寸的单位如果是dp或sp，需要转换为px
     */
    private void initValues() {

        colorBg = 0xFFFFFFFF;
        colorBgRing = 0x80FFFFFF;         //半透明白色
        colorMPOuterRing = 0xFFFFFFFF;
        colorHPOuterRing = 0xCCDDDDDD;
        colorMinutePointer = 0xFFFFFFFF;
        colorHourPointer = 0xCCDDDDDD;
        colorTriangle = 0xFFDDDDDD;
        colorScaleRing = SCALE_RING_COLOR;     //自定义刻度线颜色

        progressRingInitRotateDegree = 270f;
        canvasMaxRotateDegree = 20f;
        scaleTextAngle = 5f;
        strokeWidthRing = dp2px(25);
        strokeWidthScaleRing = dp2px(2);
        zDepthScaleRing = dp2px(133);
        zDepthDashRing = dp2px(100);
        zDepthHourPointer = dp2px(50);
        zDepthMinutePointer = 0f;
        scaleTextSize = sp2px(20);
        triangleSideLength = dp2px(20);
        // Dash pattern of 1 dp drawn then 4 dp skipped, which gives the dashed ring its ticks.
        ringDashIntervals = new float[]
                {dp2px(1), dp2px(4)};
        sweepGradientColorPos = new float[]
                {0, 0.83333333f, 0.91666667f, 1f};

    }

    /**
     * initBgRing must run before initProgressRing, which copies paintBgRing; all three paints are
     * rebuilt on each call.
     */
    public void reset() {

        initBound();
        initBgRing();   //内环
        initProgressRing();

        initScaleRing();   //刻度圆环
    }

    public void initBound() {
        // getWidth() * 3 / 7 is integer math before the float store: width 700 gives radius 300,
        // and width 701 gives 2103 / 7 = 300 too.
        radius = getWidth() * 3 / 7;
        radiusScaleRing = radius * 4.0f / 3.0f;  //影响刻度圆大小
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;//获取中心点位置XY
        boundTimeRing = new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        boundScaleRing = new RectF(centerX - radiusScaleRing, centerY - radiusScaleRing, centerX + radiusScaleRing, centerY + radiusScaleRing);
        hpPointerLength = radius * 3.0f / 5.0f;
        mpPointerLength = radius * 3.0f / 5.0f;
        // initBound runs from reset, which onDraw calls on every frame, so the listener is only
        // added while no progress thread has started; it starts the one thread on its next
        // pre-draw and then removes itself.
        if (thread != null)
            return;
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // 构造时即启动进度线程
                new thread();
                // Creating the inner thread object starts the worker and sets the thread field, so
                // later initBound calls return early.
                getViewTreeObserver().removeOnPreDrawListener(this);
                // Returning false cancels this draw pass.
                return false;
            }
        });
    }

    private Paint paintScaleRing;

    private void initScaleRing() {

        paintScaleRing = new Paint();
        paintScaleRing.setAntiAlias(true);
        paintScaleRing.setStyle(Paint.Style.STROKE);
        paintScaleRing.setStrokeWidth(strokeWidthScaleRing);
        paintScaleRing.setColor(colorScaleRing);

    }

    private void initBgRing() {
        paintBgRing = new Paint();
        paintBgRing.setStyle(Paint.Style.STROKE);
        paintBgRing.setStrokeWidth(strokeWidthRing);
        paintBgRing.setAntiAlias(true);
        paintBgRing.setPathEffect(new DashPathEffect(ringDashIntervals, 0));//线段设置
        paintBgRing.setColor(colorBgRing);
    }


    private void initProgressRing() {
        // Copying paintBgRing gives the progress arc the same stroke width and dash effect; only
        // the color and shader differ.
        paintProgressRing = new Paint(paintBgRing);
        paintProgressRing.setColor(0xFFFFFFFF);
        sweepGradient = new SweepGradient(centerX, centerY,
                sweepGradientColors, null);
        paintProgressRing.setShader(sweepGradient);
    }

    public void startNewSecondAnim() {
        // Animates 0 to 360 linearly over 2000 ms; onDraw starts a fresh one, with fresh listener
        // state, once this ends.
        secondAnim = ValueAnimator.ofFloat(0, 360);
        secondAnim.setDuration(2000);
        secondAnim.setInterpolator(new LinearInterpolator());
        secondAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // lastDrawValue is the animated value at the last applied step; steps smaller than
            // drawInterval (0.1) are held back and added later.
            private float lastDrawValue = 0f;
            private float drawInterval = 0.1f;
            private float lastUpdatePointerValue = 0f;
            private float updatePointerInterval = 30;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float newValue = (float) animation.getAnimatedValue();
                float increasedPointerValue = newValue - lastUpdatePointerValue;
                if (increasedPointerValue < 0) {
                    increasedPointerValue += 360;
                }
                if (increasedPointerValue >= updatePointerInterval) {
                    lastUpdatePointerValue = newValue;

                }
                // A drop in the value is treated as a wrap past 360, adding 360 to the difference.
                float increasedDrawValue = newValue - lastDrawValue;
                if (increasedDrawValue < 0) {
                    increasedDrawValue += 360;
                }
                // From lastDrawValue 10, a value of 10.05 is held back; 10.2 adds 0.2 to
                // rotateSecondPointer and requests a redraw.
                if (increasedDrawValue >= drawInterval) {
                    lastDrawValue = newValue;
                    rotateSecondPointer += increasedDrawValue;

                    SportClockView.this.invalidate();
                }
            }
        });
        secondAnim.start();
    }



    private float getProgressRingRotateDegree() {
        // With rotateSecondPointer at 100 the gradient turns (100 + 270) % 360 = 10 degrees.
        return (rotateSecondPointer + progressRingInitRotateDegree) % 360;
    }

    /**
     * At density 2.0, dp2px(25) returns 50; sp2px also applies the user's font scale.
     */
    public float dp2px(float dpValue) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dpValue,
                getResources().getDisplayMetrics()
        );
    }

    public float sp2px(float spValue) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                spValue,
                getResources().getDisplayMetrics()
        );
    }

    @Override
    public void invalidate() {       //重新绘制
        super.invalidate();
    }

    class thread implements Runnable {
        private int state;

        public thread() {
            thread = new Thread(this);
            thread.start();
        }

        int count;

        @Override
        public void run() {
            while (true){

                // State 0 waits 200 ms and advances nothing; an interrupt there leaves state 0 so
                // the wait repeats. State 1 adds one tick every 40 ms.
                switch (state) {
                    case 0:
                        try {
                            Thread.sleep(200);
                            state = 1;
                        } catch (InterruptedException e) {

                        }
                        break;
                    case 1:
                        try {
                            Thread.sleep(40);
                            // If sleep is interrupted the increment is skipped, so that tick is
                            // lost rather than doubled.
                            progressSweep += 3.6f;
                            score_text++;
                            count++;
                            postInvalidate();
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        break;

                }
                // The ratio is read again after every pass, so a change in Data moves the stopping
                // point while the arc grows.
                float  fraction= Data.getSportRatio();
                // Target tick count is fraction * 100 (fraction * 360 / 3.6), so a value such as 0.5 stops
                // the arc at 50 ticks, 180 degrees; a value of zero or less still runs one tick
                // first, since the check comes after the step.
                score = (int) (fraction * 360 / (3.6));
                L.i("----------------------------"+score);
                // Ratio 0.75 stops at 75 ticks, 270 degrees, about 3 s after the 200 ms wait; zero
                // or less ends the loop after that wait with no tick; above 1 the sweep passes 360
                // and draws as a full circle.
                if (count >= score) {
                    break;
                }

            }


        }
    }

}
