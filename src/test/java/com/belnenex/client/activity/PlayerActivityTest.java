/*
 * Plays a video from start to finish on a TvBox: connect, seed one 3 MB video, launch
 * MainActivity, then MediaActivity, then PlayerActivity from the grid click's intent. Each player
 * control is checked against a line the box logs or against the box's media state. The progress
 * and duration labels and the MediaService's current file are checked as well. mBox is assigned
 * only inside the test, and tearDown destroys the activities and then stops the box.
 */
package com.belnenex.client.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.client.Host;
import com.belnenex.client.R;
import com.belnenex.client.service.MediaService;
import com.belnenex.client.util.CommonUtils;
import com.belnenex.standin.TvBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
	private TvBox mBox;
	private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

	@After
	public void tearDown() {
		for (ActivityController<? extends Activity> controller : mControllers) {
			controller.pause().stop().destroy();
		}
		mBox.stop();
	}

	private <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Adding at index 0 lets tearDown destroy in reverse launch order: player, media, then
		// main.
		mControllers.add(0, controller);
		return controller.get();
	}

	private void waitFor(String line) throws Exception {
		// The awaited line doubles as the failure message, so a time-out names what never arrived.
		assertNotNull(line, mBox.waitForLine(line, 5000));
	}

	private void waitFor(final View view, final boolean selected) throws Exception {
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Polls isSelected, which the player's play button toggles once the box has
				// answered.
				return view.isSelected() == selected;
			}
		}));
	}

	@Test
	public void playsOnTheBoxWithRingOnHome() throws Exception {
		Host.wifi(true);
		mBox = Host.startBox();
		Host.connect();
		MediaService service = Host.bindMediaService();
		// 3 MB: half a minute on the box
		File video = Host.file(Environment.getExternalStorageDirectory(), "Movies/trip.mp4", new byte[3000000], System.currentTimeMillis());
		Host.mediaStore(video);
		final MainActivity home = launch(MainActivity.class, null);
		MediaActivity media = launch(MediaActivity.class, null);
		final RecyclerView grid = media.findViewById(R.id.rv_media_video_grid);
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return grid.getChildCount() > 0;
			}
		}));
		grid.getChildAt(0).findViewById(R.id.rl_item_video_grid).performClick();
		Intent intent = shadowOf(media).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		final PlayerActivity player = launch(PlayerActivity.class, intent);
		waitFor("playing trip.mp4");
		final SeekBar bar = player.findViewById(R.id.sb_player);
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Both must hold at once: at least 1000 on the bar, and the media control on the
				// home page shown while playback runs.
				return bar.getProgress() >= 1000 && home.findViewById(R.id.cb_main_media).getVisibility() == View.VISIBLE;
			}
		}));
		// The bar's maximum is the box's reported duration, so bar positions are in the box's own
		// units.
		assertEquals(mBox.getMediaDuration(), bar.getMax());
		assertEquals(CommonUtils.formatDuration(bar.getProgress()), ((TextView) player.findViewById(R.id.tv_player_progress)).getText());
		assertEquals("0:29", ((TextView) player.findViewById(R.id.tv_player_duration)).getText());
		assertEquals(video, service.getFileItem().getFile());

		View play = player.findViewById(R.id.iv_player_play);
		// Selected marks the paused state: the first click must leave the box in STATE_PAUSE and
		// the second back in STATE_PLAYING.
		play.performClick();
		waitFor(play, true);
		assertEquals(TvBox.STATE_PAUSE, mBox.getMediaState());
		play.performClick();
		waitFor(play, false);
		assertEquals(TvBox.STATE_PLAYING, mBox.getMediaState());

		bar.setProgress(20000);
		// setProgress alone sends nothing; calling the listener's onStopTrackingTouch stands for
		// letting go of the bar, which must send SEEK 20000.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		waitFor("SEEK 20000");
		assertTrue(mBox.getMediaPosition() >= 20000);

		player.findViewById(R.id.iv_player_volume_up).performClick();
		waitFor("volume 9/15");
		// The volume key goes to onKeyDown directly, one step down from the 9/15 just reached.
		player.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		waitFor("VOLUME down -> volume 8/15");

		player.findViewById(R.id.tv_player_stop).performClick();
		waitFor("stopped trip.mp4");
		// Stopping must end playback on the box and also finish the player, clear the service's
		// file item and set the box state to STATE_NULL.
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return player.isFinishing();
			}
		}));
		assertEquals(TvBox.STATE_NULL, mBox.getMediaState());
		assertNull(service.getFileItem());
	}
}
