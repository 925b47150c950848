/*
 * Shows a UV reading as a pointer turning over a ring image, both centred in the view.
 * onSizeChanged fits the ring into the view, derives the pointer size from the ring's width, then
 * fits the pointer into a centred square. setUVValue maps 0 to 15 onto a 300-degree arc starting
 * at 210 degrees. A background thread then steps the drawn angle by one degree every 10 ms toward
 * the target, calling postInvalidate for each step.
 */
package com.tallerix.w05.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;

import com.tallerix.w05.utils.L;
import com.prireto.p0063.R;

public class UVRingView extends View {
    private Paint mPaint = new Paint();
    private Bitmap mRingBitmap, mPointerBitmap;
    private Rect mBaseRect, mPointRect;
    private int mUVValue;
    /**
     * The arc runs clockwise from 210 degrees through 300 degrees and ends at 150 (510 unwrapped),
     * and a reading of 15 fills it.
     */
    private static final int START_ROTATE = 210;
    private static final float SUM_ROTATE = 300f;
    private static final int SUM_VALUE = 15;
    private boolean isDrawing = false;
    /**
     * mStartRotate is the angle currently drawn and the animation thread moves it toward
     * mTargetRotate; both begin at the arc start.
     */
    private float mStartRotate = START_ROTATE, mTargetRotate = START_ROTATE;
    /**
     * Side length of the pointer's square, replaced by setBaseBitmap with two thirds of the ring's
     * drawn width.
     */
    private int mPointerR = 300;

    public UVRingView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public UVRingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public UVRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        mRingBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_ring);
        mPointerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_painter);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(mBaseRect != null && mRingBitmap != null){
            canvas.drawBitmap(mRingBitmap,new Rect(0,0,mRingBitmap.getWidth(),mRingBitmap.getHeight()),mBaseRect,mPaint);
        }
        if(mPointRect != null && mPointerBitmap != null){
            drawPointer(canvas);
        }
    }

    private void drawPointer(Canvas canvas) {
        canvas.save();
        // Clipping keeps the rotated pointer image inside its square.
        canvas.clipRect(mPointRect, Region.Op.INTERSECT);
        canvas.rotate(mStartRotate, mPointRect.centerX(), mPointRect.centerY());
        canvas.drawBitmap(mPointerBitmap,new Rect(0,0,mPointerBitmap.getWidth(),mPointerBitmap.getHeight()),mPointRect,mPaint);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The ring must be sized first, because setPointBitmap uses the mPointerR it computes.
        setBaseBitmap(w, h);
        setPointBitmap(w, h);
    }

    private void setBaseBitmap(int w, int h){
        if(mRingBitmap != null){
            int bitmapWidth = mRingBitmap.getWidth();
            int bitmapHeight = mRingBitmap.getHeight();

            //判断bitmap的宽、高与width、height做比较，重新定位摆放的位置
            if(w < bitmapWidth || h < bitmapHeight){
                float scaleX = (float) bitmapWidth / w;//宽度缩小倍数
                float scaleY = (float) bitmapHeight / h;//高度缩小倍数
                float scale = scaleX > scaleY?scaleX:scaleY;//以缩小倍数大的为基准进行缩小
                //重置图片大小，先进行等范围缩小
                Matrix matrix = new Matrix();
                matrix.postScale(1 / scale, 1 / scale);//设置缩放比例
                //对原始图片进行缩放
                Bitmap reScaleBitmap = Bitmap.createBitmap(mRingBitmap, 0, 0, mRingBitmap.getWidth(), mRingBitmap.getHeight(), matrix, true);
                // The scaled copy replaces the original, which is no longer needed.
                mRingBitmap.recycle();//清理原始图片
                mRingBitmap = reScaleBitmap;
                int paddHor =(int)((w - bitmapWidth / scale) / 2);
                int paddVer =(int)((h - bitmapHeight / scale) / 2);
                mBaseRect = new Rect(paddHor, paddVer, w - paddHor, h - paddVer);
            }else{
                // A ring that already fits keeps its size and is only centred.
                int paddHor = (w - bitmapWidth) / 2;
                int paddVer = (h - bitmapHeight) / 2;
                mBaseRect = new Rect(paddHor, paddVer, w - paddHor, h - paddVer);
            }

            // With a 300-pixel-wide ring this gives 200.
            mPointerR = (mBaseRect.right - mBaseRect.left) * 2 / 3;
        }
    }

    private void setPointBitmap(int w, int h){
        if(mPointerBitmap != null){
            int bitmapWidth = mPointerBitmap.getWidth();
            int bitmapHeight = mPointerBitmap.getHeight();

            // The pointer is shrunk, never enlarged, so that its larger side fits mPointerR.
            if(mPointerR < bitmapWidth || mPointerR < bitmapHeight){
                float scaleX = (float) bitmapWidth / mPointerR;//宽度缩小倍数
                float scaleY = (float) bitmapHeight / mPointerR;//高度缩小倍数
                float scale = scaleX > scaleY?scaleX:scaleY;//以缩小倍数大的为基准进行缩小
                //重置图片大小，先进行等范围缩小
                Matrix matrix = new Matrix();
                matrix.postScale(1 / scale, 1 / scale);//设置缩放比例
                //对原始图片进行缩放
                Bitmap reScaleBitmap = Bitmap.createBitmap(mPointerBitmap, 0, 0, mPointerBitmap.getWidth(), mPointerBitmap.getHeight(), matrix, true);
                mPointerBitmap.recycle();//清理原始图片
                mPointerBitmap = reScaleBitmap;
            }
            // For a 300 by 300 view and mPointerR of 200, the square is (50, 50, 250, 250).
            int paddHor = (w - mPointerR) / 2;
            int paddVer = (h - mPointerR) / 2;
            mPointRect = new Rect(paddHor, paddVer, w - paddHor, h - paddVer);
        }
    }


    private void setTargetRotate(float targetRotate){
        // Angles in the 60-degree gap below the arc are dropped, so the pointer stays where it is.
        if(150f < targetRotate && 210f > targetRotate){
            return;
        }
        if(0f <= targetRotate && 150f >= targetRotate){
            // Moves the end of the arc past 360 so that targets increase from 210 to 510 with the
            // reading, and the pointer sweeps along the arc rather than across the gap.
            targetRotate += 360f;
        }

        mTargetRotate = targetRotate;

        toDrawAnimation();
    }

    private void toDrawAnimation() {
        // A running thread reads mTargetRotate on each pass, so a new target redirects it instead
        // of starting a second thread.
        if(!isDrawing){
            new MyThread().start();
        }
    }

    public void setUVValue(int value){
        // Readings above 15 are clamped to 15; smaller values are passed on unchanged.
        if(value > SUM_VALUE){
            value = SUM_VALUE;
        }
        mUVValue = value;
        // For a reading of 6 this gives 0.4 and 330 degrees; for 9 it gives 390, which wraps to 30
        // and setTargetRotate turns back into 390.
        float sum = value / (float)SUM_VALUE;
        float degree = (START_ROTATE + SUM_ROTATE * sum)%360;
        setTargetRotate(degree);
    }

    public int getUVValue(){
        return mUVValue;
    }

    private class MyThread extends Thread{
        public MyThread() {

        }
        @Override
        public void run() {
            isDrawing = true;

            // Each pass moves one degree toward the target with a 10 ms sleep, and the loop ends
            // only when the drawn angle equals the target exactly.
            while (isDrawing){
                L.i("ARZE","Run--------------->"
                        +"mStartRotate:"+mStartRotate
                        +"mTargetRotate:"+mTargetRotate);
                if (mStartRotate < mTargetRotate) {
                    try {
                        Thread.sleep(10);
                        mStartRotate++;
                        postInvalidate();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }else if(mStartRotate > mTargetRotate){
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mStartRotate--;
                    postInvalidate();
                }else{
                    mStartRotate = mTargetRotate;
                    isDrawing = false;
                }
            }
        }
    }
}
