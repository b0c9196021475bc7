/*
 * Walks an image from PhotoActivity's grid into ImageActivity and checks, through lines the box
 * logs, that the box shows the picked image with its neighbours, follows paging and a two-finger
 * zoom, and receives paint strokes and undos. After closing, it checks that a tap on the greyed
 * undo sent no paint, and that an index past the folder's end falls back to the first image.
 * touch() builds events with any number of pointers from x, y pairs, and stroke() draws one line.
 */
package com.belnenex.client.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.belnenex.client.Consts;
import com.belnenex.client.Host;
import com.belnenex.client.R;
import com.belnenex.standin.TvBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
	private TvBox mBox;
	/**
	 * The grid activity, kept only to produce the intent that opens ImageActivity.
	 */
	private ActivityController<PhotoActivity> mPhotos;
	private ActivityController<ImageActivity> mController;

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		if (mPhotos != null) {
			mPhotos.pause().stop().destroy();
		}
		mBox.stop();
	}

	/** A touch with a pointer at each (x, y) pair. */
	private static MotionEvent touch(int action, float... xy) {
		// Values come in x, y pairs; an odd last value is ignored.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Pointer ids are 0, 1, … in argument order.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0, and x and y precision are 1.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private void stroke(View view) {
		// One stroke from (10, 10) to (40, 30) and lifted there.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 30));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 40, 30));
	}

	private void waitFor(String line) throws Exception {
		// The expected text is used as the failure message.
		assertNotNull(line, mBox.waitForLine(line, 5000));
	}

	@Test
	public void showsOnTheBoxPagesZoomsPaintsAndClears() throws Exception {
		mBox = Host.startBox();
		Host.connect();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 160×120 PNG is used for all three files.
		Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		File folder = new File(Consts.DCIM_PATH, "Image");
		// Rounded down to whole seconds so the three times are exactly one second apart: c1
		// newest, c3 oldest.
		long now = System.currentTimeMillis() / 1000 * 1000;
		Host.mediaStore(Host.file(folder, "c1.png", png.toByteArray(), now),
				Host.file(folder, "c2.png", png.toByteArray(), now - 1000),
				Host.file(folder, "c3.png", png.toByteArray(), now - 2000));
		mPhotos = Robolectric.buildActivity(PhotoActivity.class).setup();
		final RecyclerView grid = mPhotos.get().findViewById(R.id.rv_photo_grid);
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The grid loads asynchronously, so the test polls for all three cells.
				return grid.getChildCount() == 3;
			}
		}));
		// The second cell is c2, as the line awaited below confirms with c1 before it and c3
		// after.
		grid.getChildAt(1).performClick();
		Intent intent = shadowOf(mPhotos.get()).getNextStartedActivity();
		mController = Robolectric.buildActivity(ImageActivity.class, intent).setup();
		ImageActivity activity = mController.get();
		waitFor("showing c2.png (previous: c1.png, next: c3.png)");

		ViewPager pager = activity.findViewById(R.id.vp_image);
		pager.setCurrentItem(2);
		waitFor("showing c3.png (previous: c2.png, next: none)");
		// spreading two fingers to three times their distance
		View page = pager.findViewWithTag(2);
		page.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		// The second pointer goes down at index 1, shifted into the action's pointer-index bits.
		page.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 150, 150));
		// The fingers start √(50² + 50²) ≈ 70.7 apart and end √(150² + 150²) ≈ 212.1 apart, a
		// ratio of 3, logged as scale 3.0.
		page.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50, 200, 200));
		waitFor("c3.png at scale 3.0");

		activity.findViewById(R.id.iv_image_paint).performClick();
		View paint = activity.findViewById(R.id.pv_image);
		stroke(paint);
		waitFor("paint up");
		// The box has counted one stroke.
		assertEquals(1, mBox.getStrokeCount());
		View undo = activity.findViewById(R.id.iv_image_undo);
		undo.performClick();
		waitFor("UNDO last -> 0 strokes left");
		// Two strokes, then one undo, leave one stroke.
		stroke(paint);
		stroke(paint);
		// after an undo the first frame already shows the stroke that is left
		undo.performClick();
		Bitmap shown = Bitmap.createBitmap(paint.getWidth(), paint.getHeight(), Bitmap.Config.ARGB_8888);
		// Robolectric's shadow bitmap records draw calls as text, so "Path " shows the remaining
		// stroke was drawn.
		paint.draw(new Canvas(shown));
		assertTrue(shadowOf(shown).getDescription().contains("Path "));
		// A long click opens a popup; clicking its content undoes all strokes, closes the popup
		// and leaves undo selected.
		undo.performLongClick();
		PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
		popup.getContentView().performClick();
		waitFor("UNDO all -> 0 strokes left");
		assertTrue(!popup.isShowing() && undo.isSelected());
		// a tap on the greyed undo, still in paint mode, paints nothing
		mBox.clearLines();
		int[] at = new int[2];
		// The tap goes through the decor view at undo's centre in window coordinates, so the paint
		// view gets it if it lies on top.
		undo.getLocationInWindow(at);
		View window = activity.getWindow().getDecorView();
		window.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, at[0] + undo.getWidth() / 2, at[1] + undo.getHeight() / 2));
		window.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, at[0] + undo.getWidth() / 2, at[1] + undo.getHeight() / 2));

		activity.findViewById(R.id.iv_image_back).performClick();
		waitFor("IMAGE_CLOSE");
		// The lines since the clear must hold no PAINT, so that tap painted nothing.
		assertFalse(mBox.lines().toString(), mBox.lines().toString().contains("PAINT"));
		// After closing, the box shows no image.
		assertNull(mBox.getShownImage());

		// an index past the folder's end, as after a file was deleted, opens the first image
		mController.pause().stop().destroy();
		// Index 7 lies past the three images; the activity opens the first one, c1.
		intent.putExtra("com.belnenex.client.extra.PHOTO_INDEX", 7);
		mController = Robolectric.buildActivity(ImageActivity.class, intent).setup();
		waitFor("showing c1.png (previous: none");
	}
}
