/*
 * Connects to a TvBox and opens MirrorActivity with the intent that MainActivity starts when its
 * mirror tile is clicked. It then checks that frames reach the ImageView and that screen requests
 * keep coming, and that a touch is scaled to the box's screen. It also checks the home, back and
 * volume commands, that a stop and restart ends the old reader thread, and that destroying the
 * activity closes its datagram socket. Private state is read through ReflectionHelpers by the
 * field names mReceiveImageThread and mDatagramSocket. tearDown destroys the mirror before the
 * main activity and then stops the box.
 */
package com.belnenex.client.activity;

import android.content.Intent;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;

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
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MirrorActivityTest {
	private TvBox mBox;
	private ActivityController<MainActivity> mMain;
	private ActivityController<MirrorActivity> mController;

	@Before
	public void setUp() throws Exception {
		Host.wifi(true);
		Host.bindMediaService();
		mBox = Host.startBox();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		if (mMain != null) {
			mMain.pause().stop().destroy();
		}
		mBox.stop();
	}

	@Test
	public void showsAndControlsTheBoxScreen() throws Exception {
		Host.connect();
		// Set before the click so that Settings.canDrawOverlays reports true to the code under
		// test.
		ShadowSettings.setCanDrawOverlays(true);
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		mMain.get().findViewById(R.id.rl_main_mirror).performClick();
		Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
		assertEquals(MirrorActivity.class.getName(), intent.getComponent().getClassName());
		// Passing the recorded intent gives MirrorActivity the same extras MainActivity put in it.
		mController = Robolectric.buildActivity(MirrorActivity.class, intent).setup();
		final MirrorActivity activity = mController.get();

		final ImageView screen = (ImageView) activity.findViewById(R.id.belnenex_iv_tv_mirror);
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return screen.getDrawable() != null;
			}
		}));
		// the box is asked again and again while the screen shows
		final int requests = mBox.getScreenRequests();
		// Needing three more requests after the first frame shows that fetching continues rather
		// than stopping after one picture.
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mBox.getScreenRequests() >= requests + 3;
			}
		}));
		Drawable frame = screen.getDrawable();
		// A 480x270 frame is a quarter of 1920x1080 on each side.
		assertEquals(480, frame.getIntrinsicWidth());
		assertEquals(270, frame.getIntrinsicHeight());

		// a touch at a quarter of the picture reaches the box at a quarter of its 1920x1080 screen
		RectF picture = new RectF(frame.getBounds());
		// mapRect carries the drawable bounds through the ImageView's matrix into view
		// coordinates, so a quarter of picture.width() lands a quarter of the way across the
		// picture whatever the scaling or centring; on the box that is 1920/4 = 480 and 1080/4 =
		// 270.
		screen.getImageMatrix().mapRect(picture);
		long now = SystemClock.uptimeMillis();
		activity.findViewById(R.id.belnenex_rl_tv_mirror).dispatchTouchEvent(MotionEvent.obtain(now, now,
				MotionEvent.ACTION_DOWN, picture.left + picture.width() / 4, picture.top + picture.height() / 4, 0));
		assertNotNull(mBox.waitForLine("touch down at (480, 270)", 5000));
		activity.findViewById(R.id.belnenex_ib_tv_mirror_home).performClick();
		assertNotNull(mBox.waitForLine("HOME", 5000));
		activity.findViewById(R.id.belnenex_ib_tv_mirror_back).performClick();
		assertNotNull(mBox.waitForLine("BACK pressed", 5000));
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertNotNull(mBox.waitForLine("VOLUME_UP: volume 9/15", 5000));

		// a quick stop and start leaves one reader on the socket, and the screen goes on
		Thread reader = ReflectionHelpers.getField(activity, "mReceiveImageThread");
		// The activity goes through pause, stop, restart and resume without being destroyed, so
		// the same instance must drop its old reader and start a new one.
		mController.pause().stop().restart().resume();
		assertFalse(reader.isAlive());
		final int again = mBox.getScreenRequests();
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mBox.getScreenRequests() >= again + 3;
			}
		}));
		// closing the screen closes its socket
		mController.pause().stop().destroy();
		// Cleared so that tearDown does not destroy the same controller a second time.
		mController = null;
		DatagramSocket socket = ReflectionHelpers.getField(activity, "mDatagramSocket");
		assertTrue(socket.isClosed());
	}
}
