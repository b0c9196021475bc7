/*
 * Drives ProgramActivity under Robolectric against a live box that Host starts and connects before
 * each test. The test opens the activity and waits for the app grid to fill. It then clicks and
 * long-clicks items and checks both the grid and the box's printed lines and state. The single
 * test follows the app list from a first fetch, to the cached copy, to a fresh fetch once the last
 * list is 61 s old. tearDown destroys the current activity before stopping the box, so the
 * activity never outlives the box it talks to.
 */
package com.belnenex.client.activity;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belnenex.client.Consts;
import com.belnenex.client.Host;
import com.belnenex.client.R;
import com.belnenex.standin.TvBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProgramActivityTest {
	private TvBox mBox;
	private ActivityController<ProgramActivity> mController;

	@Before
	public void setUp() throws Exception {
		mBox = Host.startBox();
		Host.connect();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		mBox.stop();
	}

	/**
	 * Destroys any earlier activity first, so only one controller is alive and tearDown only has
	 * to close the latest; returns the grid once it holds exactly apps children.
	 */
	private RecyclerView open(int apps) throws Exception {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		mController = Robolectric.buildActivity(ProgramActivity.class).setup();
		return shows((RecyclerView) mController.get().findViewById(R.id.rv_program), apps);
	}

	/**
	 * Polls for up to 5000 ms through Host.waitUntil and fails the test if the child count never
	 * reaches apps.
	 */
	private static RecyclerView shows(final RecyclerView grid, final int apps) throws Exception {
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid.getChildCount() == apps;
			}
		}));
		return grid;
	}

	private static String name(RecyclerView grid, int position) {
		return ((TextView) grid.getChildAt(position).findViewById(R.id.tv_item_program)).getText().toString();
	}

	@Test
	public void listsStartsAndUninstallsApps() throws Exception {
		// With no cached list, the first open must ask the box, so the box has to print that it
		// sent 4 apps.
		new File(Consts.APP_CACHE_PATH).delete();
		RecyclerView grid = open(4);
		// A zero timeout only scans lines already printed, which is enough because open has
		// already waited for 4 items.
		assertNotNull(mBox.waitForLine("APPS -> sent 4 apps", 0));
		assertEquals("Video Player", name(grid, 0));

		// The box lists Video Player, Music, Browser, Settings in that order, so child 2 is
		// Browser.
		grid.getChildAt(2).performClick();
		assertNotNull(mBox.waitForLine("now running: Browser", 5000));
		assertEquals("Browser", mBox.getRunningApp());

		// Child 1 is Music; once it is uninstalled the grid shrinks to 3 and Browser moves up to
		// position 1.
		grid.getChildAt(1).performLongClick();
		assertNotNull(mBox.waitForLine("uninstalled Music", 5000));
		assertFalse(mBox.getInstalledPackages().contains("com.standin.music"));
		shows(grid, 3);
		assertEquals("Browser", name(grid, 1));

		// again for the same box: the cached list, the box is not asked
		mBox.clearLines();
		// The cache still holds 4 apps, although the box now has only 3.
		grid = open(4);
		// The listener is fetched by reflection and called directly, since no swipe gesture is
		// played.
		SwipeRefreshLayout.OnRefreshListener pull = refreshListener();
		pull.onRefresh();
		grid.getChildAt(0).performClick();
		assertNotNull(mBox.waitForLine("now running: Video Player", 5000));
		// A full second without any APPS line shows that the box was not asked.
		assertNull(mBox.waitForLine("APPS", 1000));

		// 61 s later (the app reads the wall clock, which Robolectric does not move)
		Field last = ProgramActivity.class.getDeclaredField("mLastListTime");
		last.setAccessible(true);
		// The field is static, hence the null target; moving it back by 61000 ms makes the last
		// list look 61 s old. The box then sends 3 apps because Music is gone.
		last.setLong(null, last.getLong(null) - 61000);
		pull.onRefresh();
		assertNotNull(mBox.waitForLine("APPS -> sent 3 apps", 5000));
		shows(grid, 3);
	}

	/**
	 * Reads SwipeRefreshLayout's private mListener field from the activity's refresh layout.
	 */
	private SwipeRefreshLayout.OnRefreshListener refreshListener() throws Exception {
		Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
		field.setAccessible(true);
		return (SwipeRefreshLayout.OnRefreshListener) field.get(mController.get().findViewById(R.id.srl_program));
	}
}
