/*
 * Tests for MediaActivity over files that Host puts into the media store. They cover the video
 * grid and list switch and its persistence across a relaunch, the audio letter headers and the
 * letter bar, and the now-playing label that opens PlayerActivity. They also check how
 * VideoGridAdapter and AudioAdapter group items. Each test seeds the store before calling launch,
 * because launch waits until the audio list has a row. setUp binds the MediaService so that a test
 * can set the playing file itself.
 */
package com.belnenex.client.activity;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belnenex.client.Host;
import com.belnenex.client.R;
import com.belnenex.client.adapter.AudioAdapter;
import com.belnenex.client.adapter.VideoGridAdapter;
import com.belnenex.client.service.MediaService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {
	/**
	 * Taken once when the class loads, so every file dated NOW carries the same time.
	 */
	private static final long NOW = System.currentTimeMillis();
	private MediaService mService;
	private ActivityController<MediaActivity> mController;

	@Before
	public void setUp() {
		mService = Host.bindMediaService();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
	}

	private List<File> audio(String... names) throws Exception {
		List<File> files = new ArrayList<>();
		for (String name : names) {
			// Each name becomes a one-byte Music/<name>.mp3 on external storage dated NOW, kept in
			// argument order; the caller still has to pass the files to Host.mediaStore.
			files.add(Host.file(Environment.getExternalStorageDirectory(), "Music/" + name + ".mp3", new byte[1], NOW));
		}
		return files;
	}

	/** Launches MediaActivity and waits for the audio list laid out. */
	private MediaActivity launch() throws Exception {
		mController = Robolectric.buildActivity(MediaActivity.class).setup();
		final RecyclerView audio = mController.get().findViewById(R.id.rv_media_audio);
		// If no audio file was seeded the list stays empty, and this 5 s wait fails the test.
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return audio.getChildCount() > 0;
			}
		}));
		return mController.get();
	}

	@Test
	public void listsVideosAndAudioWithLetterBarAndNowPlaying() throws Exception {
		File video = Host.file(Environment.getExternalStorageDirectory(), "Movies/trip.mp4", new byte[1], NOW);
		// "1999" starts with a digit; the audio rows begin apple, banana, berry, date, so the
		// header letters are A, B, D.
		List<File> files = audio("apple", "banana", "berry", "date", "dill", "dove", "drum", "duck", "dusk", "1999");
		files.add(video);
		Host.mediaStore(files.toArray(new File[0]));
		MediaActivity activity = launch();
		View display = activity.findViewById(R.id.iv_media_display);
		RecyclerView grid = activity.findViewById(R.id.rv_media_video_grid);
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(1, grid.getAdapter().getItemCount());
		// Clicking the display icon switches videos from grid to list, which hides the grid.
		display.performClick();
		assertEquals(View.GONE, grid.getVisibility());
		// the list choice is kept across a relaunch
		mController.pause().stop().destroy();
		activity = launch();
		assertTrue(activity.findViewById(R.id.iv_media_display).isSelected());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rv_media_video_list).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.rv_media_video_grid).getVisibility());

		activity.findViewById(R.id.tv_media_audio).performClick();
		Host.idle();
		assertEquals(View.GONE, activity.findViewById(R.id.iv_media_display).getVisibility());
		final RecyclerView audio = activity.findViewById(R.id.rv_media_audio);
		List<String> headers = new ArrayList<>();
		for (int i = 0; i < audio.getChildCount(); i++) {
			TextView header = audio.getChildAt(i).findViewById(R.id.tv_item_audio_letter);
			if (header.getVisibility() == View.VISIBLE) {
				headers.add(header.getText().toString());
			}
		}
		// Only the first three headers are checked, because the laid-out children may not reach
		// the rows further down.
		assertEquals(Arrays.asList("A", "B", "D"), headers.subList(0, 3));
		// touching C on the letter bar scrolls to D, the next letter present
		View bar = activity.findViewById(R.id.ib_media_letter);
		// y is 2.5/27 of the bar height, the middle of the third of 27 equal slots; the assertion
		// below expects that slot to be C.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, bar.getHeight() * 2.5f / 27, 0));
		TextView letter = activity.findViewById(R.id.tv_media_letter);
		assertEquals("C", letter.getText().toString());
		assertTrue(Host.waitUntil(2000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Position 3 is the first D row: apple 0, banana 1, berry 2, date 3.
				return ((LinearLayoutManager) audio.getLayoutManager()).findFirstVisibleItemPosition() == 3;
			}
		}));
		// the list's first row now shows its own letter
		assertEquals("D", letter.getText().toString());

		TextView playing = activity.findViewById(R.id.tv_media_playing);
		assertEquals(View.GONE, playing.getVisibility());
		// The true flag comes back later as the MEDIA_PLAYING extra of the player intent.
		mService.setFileItem(video, true);
		Host.idle();
		assertEquals("Playing video: trip.mp4", playing.getText().toString());
		playing.performClick();
		// Robolectric records the started intent without launching PlayerActivity, so only its
		// target and extras are checked.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(video.getAbsolutePath(), intent.getStringExtra("com.belnenex.client.extra.MEDIA_PATH"));
		assertTrue(intent.getBooleanExtra("com.belnenex.client.extra.MEDIA_PLAYING", false));
	}

	@Test
	public void groupsVideosByDateAndAudioByLetter() throws Exception {
		Calendar day = Calendar.getInstance();
		// Calendar months start at 0, so this is 2 January 2020 at 12:00:00 local time; the
		// milliseconds keep their current value.
		day.set(2020, 0, 2, 12, 0, 0);
		long noon = day.getTimeInMillis();
		File sd = Environment.getExternalStorageDirectory();
		// newest first: two on 2 January (a group of 2), one on 1 January
		List<File> files = audio("apple", "Banana", "berry", "date", "1999", "2000");
		// a is 24 h before noon (1 January), c is 1 h before (2 January 11:00) and b is at noon,
		// so the newest-first order is b, c, a.
		files.add(Host.file(sd, "Movies/a.mp4", new byte[1], noon - 86400000L));
		files.add(Host.file(sd, "Movies/b.mp4", new byte[1], noon));
		files.add(Host.file(sd, "Movies/c.mp4", new byte[1], noon - 3600000L));
		Host.mediaStore(files.toArray(new File[0]));
		MediaActivity activity = launch();
		VideoGridAdapter videos = (VideoGridAdapter) ((RecyclerView) activity.findViewById(R.id.rv_media_video_grid)).getAdapter();
		String[] titles = {"b.mp4", "c.mp4", "a.mp4"};
		// b and c form the 2 January group (first true and false, last false and true, index 1 and
		// 2); a alone is both first and last with index 1.
		boolean[] first = {true, false, true};
		boolean[] last = {false, true, true};
		int[] index = {1, 2, 1};
		for (int i = 0; i < 3; i++) {
			assertEquals(titles[i], videos.getVideoItem(i).getTitle());
			assertEquals(first[i], videos.getVideoItem(i).isFirst());
			assertEquals(last[i], videos.getVideoItem(i).isLast());
			assertEquals(index[i], videos.getVideoItem(i).getIndex());
		}
		// a lone last item of a group fills the whole row
		assertEquals(0, videos.getItemViewType(1));
		assertEquals(1, videos.getItemViewType(2));

		// sorted A, B, B, D, #, #: one header per letter, "#" last
		AudioAdapter adapter = (AudioAdapter) ((RecyclerView) activity.findViewById(R.id.rv_media_audio)).getAdapter();
		// apple A, Banana B, berry B (no header), date D, 1999 #, 2000 # (no header); the capital
		// B in Banana still shares the B group.
		boolean[] headers = {true, true, false, true, true, false};
		for (int i = 0; i < headers.length; i++) {
			assertEquals(headers[i], adapter.getAudioItem(i).isFirst());
		}
		assertEquals("#", adapter.getLetter(4));
		// B starts at row 1. C has no rows, so the walk moves on to D at row 3.
		assertEquals(1, adapter.getPosition("B"));
		assertEquals(3, adapter.getPosition("C"));
		// past Z the walk reaches "#"
		assertEquals(4, adapter.getPosition("E"));

		// without "#" rows a walk that finds no letter lands on the last row
		mController.pause().stop().destroy();
		// A fresh listing of apple, berry and bird has rows 0 to 2 and no later letter, so C falls
		// to row 2.
		Host.mediaStore(audio("apple", "berry", "bird").toArray(new File[0]));
		adapter = (AudioAdapter) ((RecyclerView) launch().findViewById(R.id.rv_media_audio)).getAdapter();
		assertEquals(3, adapter.getItemCount());
		assertEquals(2, adapter.getPosition("C"));
		assertFalse(adapter.getAudioItem(2).isFirst());
		// the new listing leaves the lists handed over before as they were
		assertEquals(3, videos.getItemCount());
	}
}
