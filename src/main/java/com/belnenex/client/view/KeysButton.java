/*
 * Works an ImageView as a circular direction pad. Each touch point is classed as centre, top,
 * bottom, left, right or outside. The press shows through the image level, and on release the
 * listener gets the pressed index, unless the finger left its starting region.
 */
package com.belnenex.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class KeysButton extends ImageView {
	public static final int INDEX_NORMAL = 0;
	public static final int INDEX_TOP = 1;
	public static final int INDEX_BOTTOM = 2;
	public static final int INDEX_LEFT = 3;
	public static final int INDEX_RIGHT = 4;
	public static final int INDEX_CENTER = 5;

	/**
	 * Sizes in pixels; these defaults hold until the first measure rescales them.
	 */
	private int width = 427;
	private int smallRadius = 53;
	private int bigRadius = 213;

	private int mIndex = INDEX_NORMAL;
	private ButtonClickListener mButtonClickListener;

	public KeysButton(Context context) {
		super(context);
	}

	public KeysButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeysButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		width = getMeasuredWidth();
		// The radii keep the 53/427 and 213/427 proportions; a width of 854 gives 106 and 426.
		smallRadius = width * 53 / 427;
		bigRadius = width * 213 / 427;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		int index;
		// The centre is tested first because the small circle lies inside the big one.
		if (inSmallCircle(x, y)) {
			index = INDEX_CENTER;
		} else if (!inBigCircle(x, y)) {
			index = INDEX_NORMAL;
		} else {
			// The two diagonals split the ring into quarters. Example: with a width of 400, the
			// point (200, 50) is in both halves and counts as top, while (50, 200) is only
			// left-top and counts as left.
			boolean isLeftTop = isLeftTop(x, y);
			boolean isRightTop = isRightTop(x, y);
			if (isLeftTop && isRightTop) {
				index = INDEX_TOP;
			} else if (isLeftTop) {
				index = INDEX_LEFT;
			} else if (isRightTop) {
				index = INDEX_RIGHT;
			} else {
				index = INDEX_BOTTOM;
			}
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mIndex = index;
				setImageLevel(mIndex);
				break;
			case MotionEvent.ACTION_UP:
				setImageLevel(INDEX_NORMAL);
				// mIndex is NORMAL after a press outside the ring or a move into another region,
				// so no click is sent.
				if (mButtonClickListener != null && mIndex != INDEX_NORMAL) {
					mButtonClickListener.onButtonClick(mIndex);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Leaving the start region disarms the press, and moving back doesn't re-arm it,
				// because mIndex is now NORMAL.
				if (mIndex != index) {
					setImageLevel(INDEX_NORMAL);
					mIndex = INDEX_NORMAL;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				setImageLevel(INDEX_NORMAL);
				break;
		}

		// Consuming every event keeps MOVE and UP coming to this view.
		return true;
	}

	private boolean inSmallCircle(float x, float y) {
		// The centre is (width/2, width/2), so the hit areas assume the view is as tall as it is
		// wide.
		float offsetX = Math.abs(x - width / 2);
		float offsetY = Math.abs(y - width / 2);
		double span = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
		return span <= smallRadius;
	}

	private boolean inBigCircle(float x, float y) {
		float offsetX = Math.abs(x - width / 2);
		float offsetY = Math.abs(y - width / 2);
		double span = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
		return span <= bigRadius;
	}

	private boolean isRightTop(float x, float y) {
		// True on or above the main diagonal, where x is at least y.
		return x >= y;
	}

	private boolean isLeftTop(float x, float y) {
		// True on or above the anti-diagonal, where x + y is at most the width.
		return x + y <= width;
	}

	public void setButtonClickListener(ButtonClickListener buttonClickListener) {
		this.mButtonClickListener = buttonClickListener;
	}

	public interface ButtonClickListener {
		void onButtonClick(int index);
	}

}
