/*
 * Turns pinch gestures on a SurfaceView into zoom steps. The caller passes the zoom-support flag
 * and a list of zoom ratios, where the first entry is taken as the minimum and the last as the
 * maximum. setZoomRatios must run before a pinch reaches onScale, which reads that list. When zoom
 * is supported, touches go to a ScaleGestureDetector. onScale scales and clamps a continuous
 * ratio, picks the nearest listed ratio, and reports its index through ZoomChangeCallback only
 * when the index changes.
 */
package com.belnenex.client.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;

import com.belnenex.client.util.LogHelper;
import com.belnenex.client.util.Loggable;

import java.util.List;

public class CameraView extends SurfaceView implements ScaleGestureDetector.OnScaleGestureListener, Loggable {
	/**
	 * This instance field hides Loggable.isDebug and alone gates D and E below.
	 */
	private boolean isDebug = false;

	private ScaleGestureDetector mScaleGestureDetector;
	private ZoomChangeCallback mZoomChangeCallback;

	private boolean isZoomSupported = true;
	private List<Integer> mZoomRatios;
	private int mMinZoomRatio, mMaxZoomRatio;
	private int mZoomIndex;
	/**
	 * Continuous ratio kept between the minimum and maximum; mZoomIndex is its nearest position in
	 * mZoomRatios.
	 */
	private float mZoomRatio;

	public CameraView(Context context) {
		super(context);
		initView(context);
	}

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public CameraView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		mScaleGestureDetector = new ScaleGestureDetector(context, this);
	}

	public void setZoomSupported(boolean supported) {
		D("isZoomSupported", supported);
		isZoomSupported = supported;
	}

	/**
	 * The minimum, maximum and starting ratio are set only when zoom is already supported and the
	 * list is non-empty; otherwise they keep earlier values, which start at 0.
	 */
	public void setZoomRatios(List<Integer> ratios) {
		mZoomRatios = ratios;
		if (isZoomSupported && !mZoomRatios.isEmpty()) {
			mMinZoomRatio = mZoomRatios.get(0);
			mMaxZoomRatio = mZoomRatios.get(mZoomRatios.size() - 1);
			mZoomRatio = mMinZoomRatio;
		}
		D("setZoomRatios", ratios.size(), mMinZoomRatio, mMaxZoomRatio);
	}

	/**
	 * Keeps the stored index in step with the caller, since onScale reports only indexes that
	 * differ from it.
	 */
	public void setZoomIndex(int index) {
		mZoomIndex = index;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without zoom support, touches get the default SurfaceView handling.
		return !isZoomSupported
				? super.onTouchEvent(event)
				: mScaleGestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		// Returning true lets the detector go on to deliver onScale events.
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float scaleFactor = detector.getScaleFactor();

		// The current ratio is scaled, e.g. 100 * 1.05 = 105, then clamped to the min and max. It
		// keeps its fraction, so slow pinches of factors just above or below 1 add up.
		float tempZoomRatio = mZoomRatio * scaleFactor;
		tempZoomRatio = checkZoomRatio(tempZoomRatio);
		D("onScale: scaleFactor = " + scaleFactor + ", zoomRatio = " + tempZoomRatio);

		if (tempZoomRatio != mZoomRatio) {
			mZoomRatio = tempZoomRatio;

			// pick the supported ratio closest to the current one
			int zoomIndex = 0;
			float offset = Float.MAX_VALUE;
			// Ties keep the earlier index because of the strict comparison. Example: with ratios
			// 100, 120 and 150 and a ratio of 128, the gaps are 28, 8 and 22, so index 1 is
			// picked.
			for (int i = 0; i < mZoomRatios.size(); i++) {
				float gap = mZoomRatios.get(i) - mZoomRatio;
				if (Math.abs(gap) < offset) {
					zoomIndex = i;
					offset = Math.abs(gap);
				}
			}
			D("onScale: zoomIndex = " + zoomIndex + ", mZoomIndex = " + mZoomIndex);
			if (zoomIndex != mZoomIndex) {
				mZoomIndex = zoomIndex;
				if (mZoomChangeCallback != null) {
					// The reported ratio is the rounded continuous value (128.4 gives 128), not
					// the list entry at that index.
					mZoomChangeCallback.onZoomChanged(mZoomIndex, Math.round(mZoomRatio));
				}
			}
		}

		// Returning true marks the event as handled, so the next scale factor is measured from
		// this event.
		return true;
	}

	/**
	 * Example: with a maximum of 400, a ratio of 420 becomes 400; values inside the range pass
	 * through unchanged.
	 */
	private float checkZoomRatio(float zoomRatio) {
		if (zoomRatio > mMaxZoomRatio) {
			zoomRatio = mMaxZoomRatio;
		} else if (zoomRatio < mMinZoomRatio) {
			zoomRatio = mMinZoomRatio;
		}
		return zoomRatio;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}

	public void setZoomChangeCallback(ZoomChangeCallback zoomChangeCallback) {
		this.mZoomChangeCallback = zoomChangeCallback;
	}

	@Override
	public void D(Object... msg) {
		if (isDebug) {
			LogHelper.D(msg);
		}
	}

	@Override
	public void E(Object... msg) {
		if (isDebug) {
			LogHelper.E(msg);
		}
	}

	public interface ZoomChangeCallback {
		void onZoomChanged(int zoomIndex, int zoomRatio);
	}
}
