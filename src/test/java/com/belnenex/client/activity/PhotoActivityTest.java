/*
 * Seeds three Camera photos and one in Pictures/Alpha, then launches PhotoActivity, which is ready
 * once its title reads "name(count)". It checks that the Camera grid groups photos by day, that
 * the grid or list choice survives a relaunch, and that list rows show a date only above each
 * group. It then checks that the album panel lists Camera first and switches to Alpha when that
 * row is picked.
 */
package com.belnenex.client.activity;

import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.client.Consts;
import com.belnenex.client.Host;
import com.belnenex.client.R;
import com.belnenex.client.adapter.PhotoGridAdapter;
import com.belnenex.client.bean.AlbumItem;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Calendar;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
	private ActivityController<PhotoActivity> mController;

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
	}

	private PhotoActivity launch(final String title) throws Exception {
		mController = Robolectric.buildActivity(PhotoActivity.class).setup();
		final TextView view = mController.get().findViewById(R.id.tv_photo_title);
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The title is read again on each poll until it matches, for up to 5 s.
				return title.equals(view.getText().toString());
			}
		}));
		return mController.get();
	}

	@Test
	public void listsAlbumsCameraFirstWithGridAndList() throws Exception {
		Calendar day = Calendar.getInstance();
		// Month 0 is January, so noon is 2 January 2020 at 12:00 local time.
		day.set(2020, 0, 2, 12, 0, 0);
		long noon = day.getTimeInMillis();
		File camera = new File(Consts.DCIM_PATH, "Camera");
		// newest first: two on 2 January, one on 1 January
		Host.mediaStore(Host.file(camera, "c1.jpg", new byte[1], noon),
				Host.file(camera, "c2.jpg", new byte[1], noon - 3600000L),
				Host.file(camera, "c3.jpg", new byte[1], noon - 86400000L),
				Host.file(Environment.getExternalStorageDirectory(), "Pictures/Alpha/a.jpg", new byte[1], noon));
		// Camera opens first even though Alpha's only photo is as new as c1.
		PhotoActivity activity = launch("Camera(3)");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_photo_grid).getVisibility());
		RecyclerView grid = activity.findViewById(R.id.rv_photo_grid);
		PhotoGridAdapter photos = (PhotoGridAdapter) grid.getAdapter();
		assertEquals(3, photos.getItemCount());
		// c1 and c2 are both on 2 January (first and second of the group), and c3 alone on 1
		// January is both first and last.
		boolean[] first = {true, false, true};
		boolean[] last = {false, true, true};
		int[] index = {1, 2, 1};
		for (int i = 0; i < 3; i++) {
			assertEquals("c" + (i + 1) + ".jpg", photos.getPhotoItem(i).getTitle());
			assertEquals(first[i], photos.getPhotoItem(i).isFirst());
			assertEquals(last[i], photos.getPhotoItem(i).isLast());
			assertEquals(index[i], photos.getPhotoItem(i).getIndex());
		}

		// Switching to the list here is what the relaunch below must restore.
		activity.findViewById(R.id.iv_photo_display).performClick();
		mController.pause().stop().destroy();
		activity = launch("Camera(3)");
		assertEquals(View.GONE, activity.findViewById(R.id.ll_photo_grid).getVisibility());
		final RecyclerView list = activity.findViewById(R.id.rv_photo_list);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertTrue(Host.waitUntil(2000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The count is checked before the date labels are read, because getChildAt needs
				// all three rows laid out.
				return list.getChildCount() == 3;
			}
		}));
		// the list shows each date once, above its group
		String[] dates = {"2020-01-02", null, "2020-01-01"};
		for (int i = 0; i < 3; i++) {
			TextView date = list.getChildAt(i).findViewById(R.id.tv_item_photo_list_date);
			// A row's date must be visible exactly when one is expected, and then it must read
			// that date.
			assertEquals(dates[i] != null, date.getVisibility() == View.VISIBLE);
			if (dates[i] != null) {
				assertEquals(dates[i], date.getText().toString());
			}
		}

		activity.findViewById(R.id.tv_photo_title).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_photo_album).getVisibility());
		ListView albums = activity.findViewById(R.id.lv_photo_album);
		assertEquals(2, albums.getCount());
		// Row 0 is Camera, which is listed before Alpha.
		assertTrue(((AlbumItem) albums.getItemAtPosition(0)).isCamera());
		// Position 1 is Alpha; the view is null and the id is 1.
		albums.performItemClick(null, 1, 1);
		assertEquals("Alpha(1)", ((TextView) activity.findViewById(R.id.tv_photo_title)).getText().toString());
		// list is the same RecyclerView as before; its adapter now holds Alpha's one photo.
		assertEquals(1, list.getAdapter().getItemCount());
		// The panel is still checked as open up to here; advancing the main looper 150 ms lets the
		// delayed hide run before the GONE check.
		ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, activity.findViewById(R.id.ll_photo_album).getVisibility());
	}
}
