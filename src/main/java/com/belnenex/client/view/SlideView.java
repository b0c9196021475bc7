/*
 * An ImageView that highlights a horizontal band around recent touch positions and lets it fade
 * after release. onTouchEvent records up to POINT_COUNT y values in mYs and redraws. onDraw fills
 * a full-width rectangle from 30 px above the smallest stored y to 30 px below the largest, using
 * SRC_IN so only pixels the image already drew are recolored. After up or cancel, mHandler ticks
 * replace stored values with -1 until none remain, shrinking the band from its oldest samples.
 */
package com.belnenex.client.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SlideView extends ImageView {
    public static final int POINT_COUNT = 15;
    public static final long REMOVE_POINT_PERIOD = 30;
    public static final int MSG_REMOVE_POINT = 1;

    private Paint mPaint;
    private Xfermode mXfermode;
    private List<Integer> mYs;
    private int mWidth;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Each tick drops the oldest y and appends -1, keeping the size. After POINT_COUNT
                // ticks (15 × 30 ms) only -1 remains and nothing is drawn. The message reschedules
                // itself until then; ACTION_DOWN removes it earlier.
                case MSG_REMOVE_POINT:
                    if (!mYs.isEmpty()) {
                        mYs.remove(0);
                        mYs.add(-1);
                        invalidate();
                    }
                    if (!mYs.isEmpty() && Collections.max(mYs) >= 0) {
                        sendEmptyMessageDelayed(MSG_REMOVE_POINT, REMOVE_POINT_PERIOD);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public SlideView(Context context) {
        super(context);
        initView();
    }

    public SlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        // A software layer lets SRC_IN composite the rectangle against the image that super.onDraw
        // has just drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        mYs = new ArrayList<>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        mPaint.setXfermode(mXfermode);
        // top and bottom start at the int extremes, and -1 entries are skipped; if all are -1,
        // bottom stays negative and nothing is drawn. E.g. ys {100, 140, -1} give a band from 70
        // to 170.
        int top = Integer.MAX_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int y : mYs) {
            if (y >= 0) {
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
            }
        }
        if (bottom >= 0) {
            canvas.drawRect(0, top - 30, mWidth, bottom + 30, mPaint);
        }
        mPaint.setXfermode(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Holds at most POINT_COUNT samples by dropping the oldest; every event type, down and up
        // included, adds its y.
        if (mYs.size() >= POINT_COUNT) {
            mYs.remove(0);
        }
        mYs.add((int) event.getY());

        invalidate();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch cancels any pending fade, so the old and new samples merge into one
                // band.
                mHandler.removeMessages(MSG_REMOVE_POINT);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Starts the fade chain, which reschedules itself every REMOVE_POINT_PERIOD ms.
                mHandler.sendEmptyMessageDelayed(MSG_REMOVE_POINT, REMOVE_POINT_PERIOD);
                break;
        }
        return true;
    }
}
