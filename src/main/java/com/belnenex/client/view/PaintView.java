/*
 * A single-touch drawing surface with undo: each down starts a new Path appended to mPathList,
 * moves extend it with smoothed curves, and up closes it with a line. onDraw paints every listed
 * path into an offscreen bitmap and then shows that bitmap, so undo only has to remove paths and
 * swap in a blank bitmap through redraw. PaintListener is told of each handled touch, undo and
 * mode change, and UndoStateListener learns whether an undo is possible after each stroke ends or
 * an undo runs. Paint mode starts off, so touches are ignored until setPaintMode(true).
 */
package com.belnenex.client.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.MainThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.client.util.LogHelper;
import com.belnenex.client.util.Loggable;

import java.util.ArrayList;
import java.util.List;

public class PaintView extends View implements Loggable {
    public static final int DEFAULT_COLOR = Color.RED;
    public static final int DEFAULT_STROKE_WIDTH = 5;

    private boolean isPaintMode;
    private int mWidth;
    private int mHeight;
    private Paint mPaint;
    private Canvas mCanvas;
    private Bitmap mBitmap;
    /**
     * The stroke being drawn; after any down it is also the last entry in mPathList.
     */
    private Path mPath;
    private List<Path> mPathList;
    /**
     * Previous sample, used as the control point for the next curve.
     */
    private float mX;
    private float mY;

    private UndoStateListener mUndoStateListener;
    private PaintListener mPaintListener;

    public PaintView(Context context) {
        super(context);
        initView();
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        mPaint.setColor(DEFAULT_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(DEFAULT_STROKE_WIDTH);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPath = new Path();
        mPathList = new ArrayList<>();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Created once, at the first measure; redraw reuses mWidth and mHeight from that pass.
        if (mBitmap == null) {
            mWidth = getMeasuredWidth();
            mHeight = getMeasuredHeight();
            mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Every frame renders all kept paths into mBitmap before showing it; redraw relies on this
        // to rebuild the picture after an undo.
        for (Path p : mPathList) {
            mCanvas.drawPath(p, mPaint);
        }
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isPaintMode) {
            return super.onTouchEvent(event);
        }

        if (mPaintListener != null) {
            mPaintListener.onTouch(event);
        }

        float x = event.getX();
        float y = event.getY();
        // The action is not masked and only the first pointer's coordinates are read, so extra
        // pointers do not start strokes.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath = new Path();
                mPathList.add(mPath);
                mPath.moveTo(x, y);
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Any nonzero movement adds a curve controlled by the previous sample that ends at
                // the midpoint; e.g. from (10,10) to (20,30) the curve ends at (15,20).
                float dx = Math.abs(x - mX);
                float dy = Math.abs(y - mY);
                if (dx > 0 || dy > 0) {
                    mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
                    invalidate();
                }
                mX = x;
                mY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The line joins the last midpoint to the lift point; notifyListener then reports
                // true, since this stroke is in the list.
                mPath.lineTo(x, y);
                invalidate();
                notifyListener();
                break;
        }
        return true;
    }

    /**
     * The old bitmap is replaced rather than erased, and mCanvas is pointed at the new one so
     * onDraw paints into it.
     */
    private void redraw() {
        if (mBitmap != null && mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        // Starts from a blank bitmap; the next onDraw paints the kept paths back into it.
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mBitmap);
        invalidate();
    }

    /**
     * clear=true drops every path, otherwise only the newest stroke; with no paths it returns
     * early and no listener hears of it.
     */
    @MainThread
    public void undo(boolean clear) {
        D("undo", clear, mPathList.size());
        if (!canUndo()) {
            return;
        }

        if (mPaintListener != null) {
            mPaintListener.onUndo(clear);
        }

        if (clear) {
            mPathList.clear();
        } else {
            mPathList.remove(mPathList.size() - 1);
        }
        redraw();
        notifyListener();
    }

    private boolean canUndo() {
        return !mPathList.isEmpty();
    }

    @MainThread
    public void setPaintMode(boolean paintMode) {
        isPaintMode = paintMode;
        if (mPaintListener != null) {
            mPaintListener.onPaint(paintMode);
        }
        // Leaving paint mode erases all strokes via undo(true), which notifies both listeners only
        // if a path existed.
        if (!isPaintMode) {
            undo(true);
        }
    }

    public boolean isPaintMode() {
        return isPaintMode;
    }

    private void notifyListener() {
        if (mUndoStateListener != null) {
            mUndoStateListener.onUndoChanged(canUndo());
        }
    }

    public void setUndoStateListener(UndoStateListener undoStateListener) {
        this.mUndoStateListener = undoStateListener;
    }

    public void setPaintListener(PaintListener listener) {
        mPaintListener = listener;
    }

    /**
     * D and E forward their arguments to LogHelper.
     */
    @Override
    public void D(Object... msgs) {
        LogHelper.D(msgs);
    }

    @Override
    public void E(Object... msgs) {
        LogHelper.E(msgs);
    }

    /**
     * Gets canUndo after each finished stroke and each undo, e.g. false once the last path is
     * removed.
     */
    public interface UndoStateListener {
        void onUndoChanged(boolean canUndo);
    }

    public interface PaintListener {
        void onPaint(boolean paintMode);

        void onUndo(boolean clear);

        void onTouch(MotionEvent event);
    }
}
