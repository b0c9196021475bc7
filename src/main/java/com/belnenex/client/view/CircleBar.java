package com.belnenex.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.belnenex.client.Consts;
import com.belnenex.client.util.CommonUtils;

/**
 * 圆环进度条: a grey ring with the progress drawn over it clockwise from the top. setProgress
 * takes degrees, 0 to 360.
 */
public class CircleBar extends View {
	public static final int RING_COLOR = 0x33000000;

	private final RectF mOval = new RectF();
	private Paint mPaint;
	private float mStrokeWidth;
	private int mProgress;

	public CircleBar(Context context) {
		super(context);
		initView(context);
	}

	public CircleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CircleBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		mStrokeWidth = CommonUtils.dp2px(context, 3);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(mStrokeWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The ring is inset by half the stroke so it stays inside the smaller side of the view.
		float size = Math.min(getWidth(), getHeight()) - mStrokeWidth;
		float left = (getWidth() - size) / 2, top = (getHeight() - size) / 2;
		mOval.set(left, top, left + size, top + size);
		mPaint.setColor(RING_COLOR);
		canvas.drawArc(mOval, 0, 360, false, mPaint);
		mPaint.setColor(Consts.COLOR_THEME);
		canvas.drawArc(mOval, -90, mProgress, false, mPaint);
	}

	/**
	 * @param progress degrees, 0 to 360
	 */
	public void setProgress(int progress) {
		mProgress = progress;
		postInvalidate();
	}
}
