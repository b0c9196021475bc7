package com.belnenex.client.view;

import android.view.ScaleGestureDetector;

import com.belnenex.client.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {
	@Test
	public void pinchClampsAndPicksTheNearestRatio() {
		CameraView view = new CameraView(Host.app());
		view.setZoomRatios(Arrays.asList(100, 150, 200, 300));
		final List<String> changes = new ArrayList<>();
		view.setZoomChangeCallback(new CameraView.ZoomChangeCallback() {
			@Override
			public void onZoomChanged(int zoomIndex, int zoomRatio) {
				changes.add(zoomIndex + ":" + zoomRatio);
			}
		});
		ScaleGestureDetector pinch = new ScaleGestureDetector(Host.app(), view);
		// 120 is still nearest 100; 132 nearest 150; far out clamps to 300, then stays; far in
		// clamps to 100; 175 lies between 150 and 200 (the lower wins); far in again
		for (float factor : new float[] {1.2f, 1.1f, 10f, 2f, 0.25f, 1.75f, 0.01f}) {
			shadowOf(pinch).setScaleFactor(factor);
			view.onScale(pinch);
		}
		// a slow pinch out, under 1% a step, adds up (100 * 1.009^40 = 143) and passes 125, where
		// 150 becomes the nearest
		shadowOf(pinch).setScaleFactor(1.009f);
		for (int i = 0; i < 40; i++) {
			view.onScale(pinch);
		}
		assertEquals(Arrays.asList("1:132", "3:300", "0:100", "1:175", "0:100", "1:125"), changes);
	}
}
