package com.belnenex.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.client.Consts;

/**
 * 字母索引条: A to Z and # from top to bottom. Touching a letter marks it and reports it through
 * IndexChangeCallback; the list marks the letter of its first visible row through updateLetter.
 */
public class IndexBar extends View {
	public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
	public static final int TEXT_COLOR = 0xFF888888;

	private Paint mPaint;
	/**
	 * The marked letter's place in LETTERS, -1 while none is marked.
	 */
	private int mIndex = -1;
	private IndexChangeCallback mIndexChangeCallback;

	public IndexBar(Context context) {
		super(context);
		initView();
	}

	public IndexBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public IndexBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView();
	}

	private void initView() {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cell = (float) getHeight() / LETTERS.length;
		mPaint.setTextSize(Math.min(cell, getWidth()) * 0.7f);
		Paint.FontMetrics metrics = mPaint.getFontMetrics();
		// Subtracting the middle of the font's top and bottom centres each letter in its cell.
		float offsetY = (metrics.top + metrics.bottom) / 2;
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mIndex ? Consts.COLOR_THEME : TEXT_COLOR);
			mPaint.setFakeBoldText(i == mIndex);
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell / 2 - offsetY, mPaint);
		}
	}

	/**
	 * A touch reports its letter, and a move reports each new letter it reaches.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			int index = (int) (event.getY() * LETTERS.length / getHeight());
			index = Math.max(0, Math.min(LETTERS.length - 1, index));
			if (action == MotionEvent.ACTION_DOWN || index != mIndex) {
				mIndex = index;
				invalidate();
				if (mIndexChangeCallback != null) {
					mIndexChangeCallback.onIndexChange(LETTERS[index]);
				}
			}
		}
		return true;
	}

	/**
	 * Marks the letter; returns whether the mark moved.
	 */
	public boolean updateLetter(String letter) {
		int index = -1;
		for (int i = 0; i < LETTERS.length; i++) {
			if (LETTERS[i].equals(letter)) {
				index = i;
				break;
			}
		}
		if (index == mIndex) {
			return false;
		}
		mIndex = index;
		invalidate();
		return true;
	}

	/**
	 * The marked letter, null while none is marked.
	 */
	public String getLetter() {
		return mIndex < 0 ? null : LETTERS[mIndex];
	}

	public void setIndexChangeCallback(IndexChangeCallback callback) {
		mIndexChangeCallback = callback;
	}

	public interface IndexChangeCallback {
		void onIndexChange(String letter);
	}
}
