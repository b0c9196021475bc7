package com.belnenex.client.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * 可缩放图片: the image fills the view fit-centre (the inner matrix); two fingers zoom it and one
 * finger pans it (the outer matrix, applied after the inner one). The zoom stays between 1 and
 * MAX_SCALE, and a pan never shows a gap beside an image larger than the view.
 */
public class PinchImageView extends ImageView {
	public static final float MAX_SCALE = 4f;

	private static final int MODE_NONE = 0;
	private static final int MODE_PAN = 1;
	private static final int MODE_ZOOM = 2;

	private final Matrix mOuterMatrix = new Matrix();
	/**
	 * The outer matrix as the listeners last heard of it.
	 */
	private final Matrix mShownMatrix = new Matrix();
	private final Matrix mTempMatrix = new Matrix();
	private final RectF mTempRect = new RectF();
	private final List<OuterMatrixChangedListener> mListeners = new ArrayList<OuterMatrixChangedListener>();

	private int mMode = MODE_NONE;
	private float mLastX;
	private float mLastY;
	private float mLastDistance;

	public PinchImageView(Context context) {
		super(context);
		initView();
	}

	public PinchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public PinchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	private void initView() {
		setScaleType(ScaleType.MATRIX);
		applyMatrix();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor may call this before the fields above exist.
		if (mOuterMatrix != null) {
			applyMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyMatrix();
	}

	/**
	 * Copies the zoom and pan into the argument and returns it.
	 */
	public Matrix getOuterMatrix(Matrix matrix) {
		matrix.set(mOuterMatrix);
		return matrix;
	}

	/**
	 * The image's rectangle in the view now, written into the argument; empty without an image.
	 */
	public RectF getImageBound(RectF rect) {
		if (!getDrawableBound(rect)) {
			return rect;
		}
		getInnerMatrix(mTempMatrix).postConcat(mOuterMatrix);
		mTempMatrix.mapRect(rect);
		return rect;
	}

	/**
	 * The rectangle the image fills unzoomed; empty without an image.
	 */
	public RectF getInnerImageBound() {
		RectF rect = new RectF();
		if (getDrawableBound(rect)) {
			getInnerMatrix(new Matrix()).mapRect(rect);
		}
		return rect;
	}

	public void addOuterMatrixChangedListener(OuterMatrixChangedListener listener) {
		mListeners.add(listener);
	}

	/**
	 * Back to unzoomed; listeners hear of it only when there was a zoom or pan.
	 */
	public void reset() {
		mMode = MODE_NONE;
		mOuterMatrix.reset();
		onOuterMatrixChanged();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mMode = MODE_PAN;
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (event.getPointerCount() == 2) {
					mMode = MODE_ZOOM;
					mLastDistance = distance(event);
					mLastX = (event.getX(0) + event.getX(1)) / 2;
					mLastY = (event.getY(0) + event.getY(1)) / 2;
					// A pinch belongs to the image: the ViewPager around it must not take it.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mMode == MODE_ZOOM && event.getPointerCount() >= 2) {
					float distance = distance(event);
					float x = (event.getX(0) + event.getX(1)) / 2;
					float y = (event.getY(0) + event.getY(1)) / 2;
					if (mLastDistance > 0) {
						float scale = getOuterScale();
						float factor = Math.max(1 / scale, Math.min(MAX_SCALE / scale, distance / mLastDistance));
						mOuterMatrix.postScale(factor, factor, x, y);
					}
					mOuterMatrix.postTranslate(x - mLastX, y - mLastY);
					mLastDistance = distance;
					mLastX = x;
					mLastY = y;
					onOuterMatrixChanged();
				} else if (mMode == MODE_PAN) {
					mOuterMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
					mLastX = event.getX();
					mLastY = event.getY();
					onOuterMatrixChanged();
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				if (event.getPointerCount() == 2) {
					// The finger left on the screen goes on panning from where it is.
					int index = event.getActionIndex() == 0 ? 1 : 0;
					mMode = MODE_PAN;
					mLastX = event.getX(index);
					mLastY = event.getY(index);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mMode = MODE_NONE;
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Lets a ViewPager page only when the zoomed image has nothing more to show on that side.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		RectF bound = getImageBound(mTempRect);
		if (direction < 0) {
			return bound.left < -1;
		}
		return bound.right > getWidth() + 1;
	}

	private float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	private float getOuterScale() {
		float[] values = new float[9];
		mOuterMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Fit-centre of the image in the view; identity before the view or the image has a size.
	 */
	private Matrix getInnerMatrix(Matrix matrix) {
		matrix.reset();
		RectF src = new RectF();
		if (getDrawableBound(src) && getWidth() > 0 && getHeight() > 0) {
			matrix.setRectToRect(src, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		return matrix;
	}

	private boolean getDrawableBound(RectF rect) {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			rect.setEmpty();
			return false;
		}
		rect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return true;
	}

	/**
	 * Keeps the image in view (centred on a side where it is smaller than the view, no gap on a
	 * side where it is larger). If that leaves a change, shows it and tells the listeners; a
	 * one-finger drag on an unzoomed image changes nothing.
	 */
	private void onOuterMatrixChanged() {
		RectF bound = getImageBound(mTempRect);
		if (!bound.isEmpty()) {
			mOuterMatrix.postTranslate(limit(bound.left, bound.right, getWidth()),
					limit(bound.top, bound.bottom, getHeight()));
		}
		float[] now = new float[9], shown = new float[9];
		mOuterMatrix.getValues(now);
		mShownMatrix.getValues(shown);
		boolean changed = false;
		for (int i = 0; i < now.length; i++) {
			changed |= Math.abs(now[i] - shown[i]) > 0.001f;
		}
		if (changed) {
			mShownMatrix.set(mOuterMatrix);
			applyMatrix();
			for (OuterMatrixChangedListener listener : mListeners) {
				listener.onOuterMatrixChanged(this);
			}
		}
	}

	private static float limit(float start, float end, float size) {
		if (end - start <= size) {
			return (size - start - end) / 2;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	private void applyMatrix() {
		Matrix matrix = getInnerMatrix(new Matrix());
		matrix.postConcat(mOuterMatrix);
		setImageMatrix(matrix);
	}

	public interface OuterMatrixChangedListener {
		void onOuterMatrixChanged(PinchImageView pinchImageView);
	}
}
