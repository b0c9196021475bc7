/*
 * A multi-touch drawing surface: each pointer id maps to its own smoothed path in mTouchPoints,
 * and strokes are stamped into an offscreen bitmap that is created at the first measure.
 * onTouchEvent starts, extends and ends paths, and onDraw shows the bitmap with the held paths
 * over it. A pointer's path is stamped into the bitmap only when a new down for that id replaces
 * it, or when a setter flushes all held paths; clearPaint drops them without stamping. onMeasure
 * must run before any touch, draw or clear, since mBitmap and mCanvas are created there.
 */
package com.belnenex.client.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

public class MultiPaintView extends View {
    public static final int DEFAULT_COLOR = Color.RED;
    public static final int DEFAULT_STROKE_WIDTH = 3;
    public static final int DEFAULT_ALPHA = 255;

    /**
     * When false, touches fall through to View's default handling, and setPaintMode(false) wipes
     * the drawing.
     */
    private boolean isPaintMode = true;
    private int mWidth;
    private int mHeight;
    private Paint mPaint;
    private Canvas mCanvas;
    private Bitmap mBitmap;
    /**
     * Paths still held, keyed by pointer id and drawn over mBitmap each frame; an entry stays
     * after its pointer lifts, until the same id goes down again or a setter flushes it.
     */
    private SparseArray<TouchPoint> mTouchPoints;

    private int mColor = DEFAULT_COLOR;
    private int mStrokeWidth = DEFAULT_STROKE_WIDTH;
    private int mAlpha = DEFAULT_ALPHA;

    /**
     * Per-pointer stroke state: mLast is the previous sample, used as the curve control point, and
     * mCurrent is the newest one; callers set current, extend the path, then call updateLast.
     */
    class TouchPoint {
        final Path mPath = new Path();
        float mLastX;
        float mLastY;
        float mCurrentX;
        float mCurrentY;

        public Path getPath() {
            return mPath;
        }

        public void resetPath() {
            mPath.reset();
        }

        public void setCurrent(float x, float y) {
            mCurrentX = x;
            mCurrentY = y;
        }

        public void updateLast() {
            mLastX = mCurrentX;
            mLastY = mCurrentY;
        }

        public void moveToCurrent() {
            mPath.moveTo(mCurrentX, mCurrentY);
        }

        /**
         * Curves through the last sample to the midpoint of last and current, so consecutive
         * segments join smoothly; e.g. last (0,0) and current (10,4) add a curve controlled by
         * (0,0) that ends at (5,2).
         */
        public void quadToCurrent() {
            mPath.quadTo(mLastX, mLastY, (mLastX + mCurrentX) / 2, (mLastY + mCurrentY) / 2);
        }

        public void lineToCurrent() {
            mPath.lineTo(mCurrentX, mCurrentY);
        }

        /**
         * Lets callers skip zero-length segments when a sample repeats the previous position.
         */
        public boolean isChanged() {
            return mLastX != mCurrentX || mLastY != mCurrentY;
        }
    }

    public MultiPaintView(Context context) {
        super(context);
        initView();
    }

    public MultiPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MultiPaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mPaint.setColor(mColor);
        mPaint.setAlpha(mAlpha);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mTouchPoints = new SparseArray<TouchPoint>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The bitmap is made once, at the first measure; later size changes keep the first
        // dimensions, which clearPaint reuses too.
        if (mBitmap == null) {
            mWidth = getMeasuredWidth();
            mHeight = getMeasuredHeight();
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Held paths are drawn over the bitmap each frame; they go into mBitmap once, when they
        // are dropped, so a translucent stroke is not laid over itself again and again.
        canvas.drawBitmap(mBitmap, 0, 0, null);
        for (int i = 0; i < mTouchPoints.size(); i++) {
            canvas.drawPath(mTouchPoints.valueAt(i).getPath(), mPaint);
        }
    }

    /**
     * Stamps one path into mBitmap with the current paint; a null entry is skipped because a
     * pointer id may have no path yet.
     */
    private void keepPath(TouchPoint point) {
        if (point != null) {
            mCanvas.drawPath(point.getPath(), mPaint);
        }
    }

    private void keepPaths() {
        for (int i = 0; i < mTouchPoints.size(); i++) {
            keepPath(mTouchPoints.valueAt(i));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPaintMode) {
            return super.onTouchEvent(event);
        }

        // Loops over every pointer in the event rather than only the acting one, so on
        // POINTER_DOWN each pointer already down also has its path stamped and restarted at its
        // present position.
        int count = event.getPointerCount();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                for (int i = 0; i < count; i++) {
                    int id = event.getPointerId(i);
                    TouchPoint point = new TouchPoint();
                    keepPath(mTouchPoints.get(id));
                    mTouchPoints.put(id, point);
                    point.resetPath();
                    point.setCurrent(event.getX(i), event.getY(i));
                    point.moveToCurrent();
                    point.updateLast();
                }
                break;
            // Each pointer's path is closed with a straight line to its final sample, but it stays
            // in mTouchPoints and is still drawn from the held set, not from the bitmap.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                for (int i = 0; i < count; i++) {
                    int id = event.getPointerId(i);
                    TouchPoint point = mTouchPoints.get(id);
                    if (point != null) {
                        point.setCurrent(event.getX(i), event.getY(i));
                        if (point.isChanged()) {
                            point.lineToCurrent();
                            point.updateLast();
                        }
                    }
                }
                invalidate();
                break;
            // Moves extend each known pointer with the midpoint curve; ids that have no entry are
            // ignored.
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < count; i++) {
                    int id = event.getPointerId(i);
                    TouchPoint point = mTouchPoints.get(id);
                    if (point != null) {
                        point.setCurrent(event.getX(i), event.getY(i));
                        if (point.isChanged()) {
                            point.quadToCurrent();
                            point.updateLast();
                        }
                    }
                }
                invalidate();
                break;
        }
        return true;
    }

    /**
     * Drops held paths without stamping them and swaps in a blank bitmap of the first measured
     * size.
     */
    public void clearPaint() {
        if (mBitmap != null && mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mTouchPoints.clear();
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mBitmap);
        invalidate();
    }

    /**
     * Leaving paint mode wipes everything; entering it keeps the current picture.
     */
    public void setPaintMode(boolean isPaintMode) {
        this.isPaintMode = isPaintMode;
        if (!isPaintMode) {
            clearPaint();
        }
    }

    /**
     * onDraw repaints every held path with mPaint. The held paths are kept in the bitmap and
     * dropped here and in the other setters so that strokes already drawn do not take the new
     * value. setColor takes the color's alpha, so the chosen alpha is set again after it.
     */
    public void setColor(int color) {
        mColor = color;
        keepPaths();
        mTouchPoints.clear();
        mPaint.setColor(color);
        mPaint.setAlpha(mAlpha);
    }

    public void setStrokeWidth(int strokeWidth) {
        mStrokeWidth = strokeWidth;
        keepPaths();
        mTouchPoints.clear();
        mPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * The value is kept in mAlpha as well, so a later setColor applies it again over the new
     * color's own alpha.
     */
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        keepPaths();
        mTouchPoints.clear();
        mPaint.setAlpha(alpha);
    }
}
