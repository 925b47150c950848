/*
 * Draws a 24-hour step chart: solid and dashed grid lines, step labels on the left, even hours
 * along the bottom, a dashed line joining the hourly counts, and, while a finger is down, a
 * vertical marker with that hour's count. Every draw reads the current canvas or view size, and
 * the only sizes kept are the margins that initView converts to pixels. onTouchEvent stores
 * selectX and isSelect for drawSelectLine to read on the next draw, and toChangeData swaps in new
 * data and asks for that redraw.
 */
package com.tallerix.w05.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.tallerix.w05.utils.Utils;
import com.prireto.p0063.R;

/**
 * 自定义图表
 */
public class StepView extends View {

    /**
     * Color of the selection marker and its value text; it comes from the same resource as
     * lineColor3.
     */
    private int dataColor;
    private int lineColor1;
    private int lineColor2;
    private int lineColor3;
    private int textColor;

    /**
     * Margins start in dp and are overwritten with pixels in initView, which each constructor
     * calls once.
     */
    private int startEndmagin = 10;
    private int topBottomMagin = 20;

    // 24 hours of zero steps until toChangeData brings the day's data
    private int[] drawData = new int[24];

    private float selectX;
    private boolean isSelect;

    /**
     * Top of the vertical scale: 4000 steps reach the top grid line, and drawData clamps larger
     * counts from index 1 on.
     */
    private final float dataMax = 4000;


    public StepView(Context context) {
        super(context);
        initView(context);
    }

    public StepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public StepView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);


    }

    private void initView(Context c) {
        startEndmagin = Utils.dip2px(c, startEndmagin);
        topBottomMagin = Utils.dip2px(c, topBottomMagin);

        lineColor1 = c.getResources().getColor(R.color.sport_step_view_line_1);
        lineColor2 = c.getResources().getColor(R.color.sport_step_view_line_2);
        lineColor3 = c.getResources().getColor(R.color.sport_step_view_line_3);
        textColor = c.getResources().getColor(R.color.sport_step_view_text_color);
        dataColor = c.getResources().getColor(R.color.sport_step_view_line_3);

    }

    /**
     * Every event updates selectX; down shows the marker, up hides it, and move only redraws at
     * the new x. Returning true keeps the move and up events coming to this view.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        selectX = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                isSelect = true;
                postInvalidate();
                break;

            case MotionEvent.ACTION_UP:
                isSelect = false;
                postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                postInvalidate();
                break;
            default:
                break;
        }
        return true;
    }


    /**
     * Drawn in this order so the selection marker lies over the grid, labels and data line.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLine(canvas);
        drawText(canvas);
        drawData(canvas);
        drawSelectLine(canvas);
    }


    //画坐标线和虚线
    private void drawLine(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(lineColor1);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);
        // oneHeight is half the plot height: with height 400 and margins of 40 it is 160, so solid
        // lines fall at y 40, 200 and 360 and the dashed ones at 120 and 280.
        float oneHeight = (canvas.getHeight() - topBottomMagin * 2) / 2f;
        float drawX = startEndmagin;
        float drawY = topBottomMagin;  //第一条线
        canvas.drawLine(drawX, drawY, canvas.getWidth() - startEndmagin, drawY, paint);
        drawY = topBottomMagin + oneHeight;
        canvas.drawLine(drawX, drawY, canvas.getWidth() - startEndmagin, drawY, paint);
        drawY = topBottomMagin + oneHeight * 2;
        canvas.drawLine(drawX, drawY, canvas.getWidth() - startEndmagin, drawY, paint);

        // 画虚线
        PathEffect effects = new DashPathEffect(new float[] {5, 5, 5, 5}, 10);
        paint.setPathEffect(effects);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lineColor2);
        Path path = new Path();
        drawY = topBottomMagin + oneHeight / 2;
        path.moveTo(drawX, drawY);
        path.lineTo(canvas.getWidth() - startEndmagin, drawY);
        drawY = topBottomMagin + oneHeight + oneHeight / 2;
        path.moveTo(drawX, drawY);
        path.lineTo(canvas.getWidth() - startEndmagin, drawY);
        canvas.drawPath(path, paint);

    }

    //画字，数字跟时间段

    private void drawText(Canvas canvas) {
       
        float oneHeight = (canvas.getHeight() - topBottomMagin * 2) / 2f;
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(25f);
        // The four step labels sit at the top and quarter lines, 4000 down to 1000, matching the
        // dataMax scale; the + 5 lowers each baseline slightly.
        float drawY = topBottomMagin + 5;
        //要在每个画线左侧画对应数据
        canvas.drawText("4000", startEndmagin, drawY, paint);
        drawY = topBottomMagin + oneHeight / 2 + 5;
        canvas.drawText("3000", startEndmagin, drawY, paint);
        drawY = topBottomMagin + oneHeight + 5;
        canvas.drawText("2000", startEndmagin, drawY, paint);
        drawY = topBottomMagin + oneHeight + oneHeight / 2 + 5;
        canvas.drawText("1000", startEndmagin, drawY, paint);

        //底部时间
        paint.setTextAlign(Paint.Align.CENTER);
        float oneWidth = (canvas.getWidth() - startEndmagin * 2) / 24f;
        float drawBottomY = canvas.getHeight() - topBottomMagin / 2f;
        // Labels only even hours, 0 to 24, 13 in all; hour 24 lands on the right margin.
        for (int i = 0; i <= 24; i++) {
            if (i % 2 == 0) {
                canvas.drawText(String.valueOf(i), startEndmagin + i * oneWidth, drawBottomY, paint);
            }
        }
    }

    //主要就是点的连线
    private void drawData(Canvas canvas) {//绘制数据

        Paint paint = new Paint();
        paint.setColor(lineColor1);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);
        PathEffect effects = new DashPathEffect(new float[] {5, 5, 5, 5}, 5);
        paint.setPathEffect(effects);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(lineColor3);
        Path path = new Path();
        int steps;

        float oneWidth = (canvas.getWidth() - startEndmagin * 2) / 24.0f;  //宽度
        // Pixels per step: a 320-pixel plot gives 0.08, so 2000 steps sit 160 pixels above the
        // bottom line.
        float oneHeight = (canvas.getHeight() - topBottomMagin * 2) / dataMax;  //高度
        //指定起点坐标
        float drawX = startEndmagin;
        float drawY = canvas.getHeight() - topBottomMagin - drawData[0] * oneHeight;
        path.moveTo(drawX, drawY);  //移动到起点
        for (int i = 1; i < drawData.length; i++) {
            steps = drawData[i];
            if (steps > dataMax) {
                steps = (int) dataMax;
            }
            drawX = startEndmagin + i * oneWidth;
            drawY = canvas.getHeight() - topBottomMagin - steps * oneHeight;//获取Y
            path.lineTo(drawX, drawY);
        }
        //最后连到右下角
        drawY = canvas.getHeight() - topBottomMagin;
        drawX = canvas.getWidth() - startEndmagin;
        path.lineTo(drawX, drawY);
        canvas.drawPath(path, paint);
    }


    //画选中的竖线和对应数值

    private synchronized void drawSelectLine(Canvas canvas) {
        // The marker needs an active touch right of the left margin.
        if (isSelect && selectX > startEndmagin) {
            int selectIndex;
            float oneWidth = (getWidth() - startEndmagin * 2) / 24f;
            // The index truncates toward the hour on the left: width 500 and margin 20 give
            // oneWidth about 19.17, and x 120 gives 100 / 19.17 = 5.2, hour 5; touches past the
            // last hour clamp to 23.
            selectIndex = (int) ((selectX - startEndmagin) / oneWidth);

            if (selectIndex < 0) {
                selectIndex = 0;
            } else if (selectIndex > 23) {
                selectIndex = 23;
            }

            Paint paint = new Paint();
            paint.setColor(lineColor1);
            paint.setAntiAlias(true);
            paint.setStrokeWidth(2f);
            paint.setColor(dataColor);
            paint.setTextSize(20f);
            paint.setTextAlign(Paint.Align.CENTER);
            //指定起点坐标
            float drawX = startEndmagin + selectIndex * oneWidth;
            float drawY = topBottomMagin;
            //画线
            canvas.drawLine(drawX, drawY, drawX, canvas.getHeight() - topBottomMagin, paint);
            // drawData holds 24 values (zeros before any data is set), so the index range check
            // is enough.
            if (selectIndex >= 0 && selectIndex < drawData.length) {
                // The count is written centered in the top margin, halfway down it.
                drawY = topBottomMagin / 2f;
                canvas.drawText(String.valueOf(drawData[selectIndex]), drawX, drawY, paint);
            }
        }
    }

    /**
     * 改变数据，并重新绘制图
     * @param newData 24个小时的数据
     */
    public void toChangeData(int[] newData) {  //要传一个长度为24的int数组
        // Arrays that are null or not 24 long are ignored and the old data stays.
        if (newData != null && newData.length == 24) {
            // The array is kept, not copied, so later writes by the caller show on the next
            // redraw; postInvalidate lets this be called from any thread.
            drawData = newData;
            postInvalidate();//更新绘制数据
        }
    }


}
