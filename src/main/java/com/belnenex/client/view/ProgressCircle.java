/*
 * Draws a progress ring: a full circle in CIRCLE_COLOR as the track, then an arc in PROGRESS_COLOR
 * that starts at the top, with a sweep set by setProgress. The geometry comes from the measured
 * width alone, taken once, and is used for both axes.
 */
package com.belnenex.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 主要功能：显示进度
 */
public class ProgressCircle extends View {
    public static final int CIRCLE_WIDTH = 30;
    public static final int CIRCLE_COLOR = 0x80000000;
    public static final int PROGRESS_COLOR = 0xFFFFFFFF;

    private int mWidth;
    private int mRadius;
    private int mProgress;
    private RectF mOval;
    private Paint mPaint;

    public ProgressCircle(Context context) {
        super(context);
        initView();
    }

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ProgressCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(CIRCLE_WIDTH);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Geometry is set once, from the first nonzero measured width; the height is not
        // consulted.
        if (mWidth == 0) {
            mWidth = getMeasuredWidth();
            mRadius = mWidth / 2;
            mOval = new RectF(0, 0, mWidth, mWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setColor(CIRCLE_COLOR);
        canvas.drawCircle(mRadius, mRadius, mRadius, mPaint);
        mPaint.setColor(PROGRESS_COLOR);
        // -90 degrees puts the start at the top; mProgress is the clockwise sweep in degrees.
        canvas.drawArc(mOval, -90, mProgress, false, mPaint);
    }

    public void setProgress(int progress) {
        // Percent to degrees with integer math: 25 gives 90, while 33 gives 11880 / 100, truncated
        // to 118; postInvalidate allows calls from threads other than the UI thread.
        mProgress = progress * 360 / 100;
        postInvalidate();
    }
}
