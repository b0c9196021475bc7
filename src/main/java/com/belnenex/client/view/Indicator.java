/*
 * Draws a row of dots and sizes itself in onMeasure from the dot count, radius and spacing.
 * setViewPager reads the page count and current page once, then adds an internal listener. That
 * listener moves the highlight on onPageSelected and passes every page event on to the outside
 * listener. The dot count is read only in setViewPager.
 */
package com.belnenex.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.belnenex.client.Consts;
import com.belnenex.client.util.CommonUtils;

/**
 * 页面指示器: one dot per page of a ViewPager, the current page's dot in the theme colour. The
 * pager's page events are handed on to the listener given to setOnPageChangeListener.
 */
public class Indicator extends View {
	public static final int DOT_COLOR = 0xFFCCCCCC;

	private Paint mPaint;
	/**
	 * In pixels, from 4 dp. At density 2 this is 8 px, and mSpacing is 20 px.
	 */
	private float mRadius;
	private float mSpacing;
	/**
	 * Stays 0 until setViewPager, so no dots are drawn and the measured size is just the padding.
	 */
	private int mCount;
	private int mCurrent;
	/**
	 * Can be set before or after setViewPager, because mPageListener reads it at each event.
	 */
	private ViewPager.OnPageChangeListener mOnPageChangeListener;

	private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Only a selected page moves the highlight; scroll offsets do not animate it.
			mCurrent = position;
			invalidate();
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (mOnPageChangeListener != null) {
				mOnPageChangeListener.onPageScrollStateChanged(state);
			}
		}
	};

	public Indicator(Context context) {
		super(context);
		initView(context);
	}

	public Indicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public Indicator(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private void initView(Context context) {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mRadius = CommonUtils.dp2px(context, 4);
		mSpacing = CommonUtils.dp2px(context, 10);
	}

	/**
	 * The pager's adapter must be set first: its count gives the number of dots.
	 */
	public void setViewPager(ViewPager viewPager) {
		mCount = viewPager.getAdapter().getCount();
		mCurrent = viewPager.getCurrentItem();
		viewPager.addOnPageChangeListener(mPageListener);
		// A new layout is needed because the measured width depends on the new count.
		requestLayout();
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: 3 dots with an 8 px radius and 20 px spacing give 3*16 + 2*20 = 88 px wide and
		// 16 px tall, before padding. The max(0, …) keeps zero dots at width 0.
		int width = (int) (mCount * mRadius * 2 + Math.max(0, mCount - 1) * mSpacing);
		int height = (int) (mRadius * 2);
		setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The row of dots is centred in the view.
		float width = mCount * mRadius * 2 + Math.max(0, mCount - 1) * mSpacing;
		// x starts at the first dot's centre, one radius in from the row's left edge. The row is
		// centred in the full width, and padding is not applied here.
		float x = (getWidth() - width) / 2 + mRadius;
		float y = getHeight() / 2f;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(i == mCurrent ? Consts.COLOR_THEME : DOT_COLOR);
			canvas.drawCircle(x, y, mRadius, mPaint);
			x += mRadius * 2 + mSpacing;
		}
	}
}
