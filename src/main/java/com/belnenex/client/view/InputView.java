/*
 * Shows a six-digit code entry on a TextView. mNumbers holds one string per cell and mCursor
 * points at the next empty cell. addNumber fills the cells left to right, deleteNumber empties the
 * last filled cell, and clearNumbers resets all of them, each one triggering a redraw. onDraw
 * draws a bordered box with five dividers and centres each digit in its cell.
 */
package com.belnenex.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.MainThread;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belnenex.client.util.CommonUtils;

public class InputView extends TextView {
	private final String[] mNumbers = new String[6];
	private TextPaint mTextPaint;
	private Paint mPaint;
	private float mOffsetY;

	private FinishCallback mFinishCallback;
	private int mCursor;

	public InputView(Context context) {
		super(context);
		initView(context);
	}

	public InputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public InputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(CommonUtils.dp2px(context, 1.0F));

		mTextPaint = getPaint();
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();
		// Top is negative and bottom positive, so half their sum is the text centre's offset from
		// the baseline. Example: top -30 and bottom 8 give -11, so the baseline lands 11 px below
		// the middle.
		mOffsetY = (fontMetrics.bottom + fontMetrics.top) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(0xffebebeb);
		for (int i = 1; i < 6; i++) {
			// Cell boundaries; a width of 600 gives dividers at 100, 200, 300, 400 and 500.
			int x = getWidth() * i / 6;
			canvas.drawLine(x, 0, x, getHeight(), mPaint);
		}

		mPaint.setColor(0xffd5d5d5);
		canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
		for (int i = 0; i < 6; i++) {
			// Centre of cell i; a width of 600 gives 50, 150, 250 and so on.
			int x = getWidth() * (i * 2 + 1) / 12;
			if (!TextUtils.isEmpty(mNumbers[i])) {
				canvas.drawText(mNumbers[i], x, getHeight() / 2 - mOffsetY, mTextPaint);
			}
		}
	}

	@MainThread
	public void addNumber(int number) {
		if (mCursor < mNumbers.length) {
			// The number isn't range checked, so 12 would show as "12" in a single cell.
			mNumbers[mCursor] = String.valueOf(number);
			mCursor++;
			invalidate();

			// The callback fires on the add that fills the last cell. Later adds are ignored until
			// a delete or clear frees a cell, so it fires once for each completed fill.
			if (mCursor == mNumbers.length && mFinishCallback != null) {
				StringBuilder sb = new StringBuilder();
				for (String digit : mNumbers) {
					sb.append(digit);
				}
				mFinishCallback.onInputFinish(sb.toString());
			}
		}
	}

	@MainThread
	public void deleteNumber() {
		if (mCursor > 0) {
			mCursor--;
			// Setting the cell to null makes onDraw's isEmpty check skip it.
			mNumbers[mCursor] = null;
			invalidate();
		}
	}

	@MainThread
	public void clearNumbers() {
		mCursor = 0;
		for (int i = 0; i < mNumbers.length; i++) {
			mNumbers[i] = null;
		}
		invalidate();
	}

	public void setFinishCallback(FinishCallback finishCallback) {
		this.mFinishCallback = finishCallback;
	}

	public interface FinishCallback {
		void onInputFinish(String number);
	}
}
