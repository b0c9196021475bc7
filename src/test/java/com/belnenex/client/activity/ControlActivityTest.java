/*
 * Drives ControlActivity and ModeActivity against a TvBox and checks, from the lines the box logs,
 * that the air mouse, scroll strip, text input, hardware keys, touch pad, d-pad, mode popup and
 * mode choice all reach it. Each test launches activities through launch, which records their
 * controllers so tearDown can close them before the box stops. The panel shown comes either from
 * the SELECT_MODE extra or, when that is absent, from the mode saved in CustomApplication, and
 * several tests rely on that fallback.
 */
package com.belnenex.client.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnenex.client.CustomApplication;
import com.belnenex.client.Host;
import com.belnenex.client.R;
import com.belnenex.client.view.SlideView;
import com.belnenex.standin.TvBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ControlActivityTest {
	/**
	 * Intent extra that picks the panel: 1 opens the touch pad and 2 the keys; without it the
	 * saved mode applies.
	 */
	private static final String MODE = "com.belnenex.client.extra.SELECT_MODE";
	private TvBox mBox;
	/**
	 * Every activity a test launches, closed in order by tearDown.
	 */
	private final List<ActivityController<?>> mControllers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Each test gets a new box and a connected phone before any activity opens.
		mBox = Host.startBox();
		Host.connect();
	}

	@After
	public void tearDown() {
		for (ActivityController<?> controller : mControllers) {
			controller.pause().stop().destroy();
		}
		mBox.stop();
	}

	private <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup() runs create, start and resume; Host.idle then runs work the activity posted
		// while starting.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		mControllers.add(controller);
		Host.idle();
		return controller.get();
	}

	/**
	 * Passing null leaves the extra out, so the activity falls back to the saved or default mode.
	 */
	private ControlActivity control(Integer mode) {
		Intent intent = new Intent(Host.app(), ControlActivity.class);
		return launch(ControlActivity.class, mode == null ? intent : intent.putExtra(MODE, mode));
	}

	/**
	 * One single-pointer event with no meta state; down is the gesture's start time and time this
	 * event's time.
	 */
	private static void touch(View view, int action, long down, long time, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, y, 0));
	}

	private String line(String text) throws Exception {
		// Waits up to five seconds and fails with the expected text when the box never logs it.
		String line = mBox.waitForLine(text, 5000);
		assertNotNull("the box got " + text, line);
		return line;
	}

	private View popupItem(ControlActivity activity, int id) {
		// Each call opens the more popup again and takes the latest popup window from the shadow
		// application.
		activity.findViewById(R.id.iv_control_more).performClick();
		PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup.getContentView().findViewById(id);
	}

	private static int currentDot(View indicator) throws Exception {
		// getDeclaredField looks only in the indicator's own runtime class, so the field must be
		// declared there.
		Field field = indicator.getClass().getDeclaredField("mCurrent");
		field.setAccessible(true);
		return field.getInt(indicator);
	}

	@Test
	public void remoteControlReachesTheBox() throws Exception {
		// The gyroscope is registered before the activity starts so that the activity finds it.
		SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		shadowOf(sensors).addSensor(gyroscope);
		ControlActivity activity = control(null);
		// With no extra and no saved mode the mouse panel is shown.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_control_mouse).getVisibility());

		// air mouse: held pad + a turn to the right moves the pointer, a short press clicks
		View mouse = activity.findViewById(R.id.iv_control_mouse);
		long now = SystemClock.uptimeMillis();
		// The pad is held down while the turn arrives; movement is sent only during the hold.
		touch(mouse, MotionEvent.ACTION_DOWN, now, now, 100, 100);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(gyroscope).setValues(new float[]{0, 0, -1}).setTimestamp(1).build());
		// The box reports where the pointer now sits after the turn.
		assertTrue(line("MOVE").endsWith("pointer at (963, 540)"));
		// Lifting 50 ms after the press counts as a short press, which the box logs as a left
		// click at the same spot.
		touch(mouse, MotionEvent.ACTION_UP, now, now + 50, 100, 100);
		line("left click at (963, 540)");

		View strip = activity.findViewById(R.id.iv_control_mouse_slide);
		touch(strip, MotionEvent.ACTION_DOWN, now, now, 10, 100);
		// A drag of a quarter of the strip's height is reported as 25%; for a height of 400 that
		// is 100 pixels.
		touch(strip, MotionEvent.ACTION_MOVE, now, now + 20, 10, 100 + strip.getHeight() / 4f);
		line("scrolled by 25%");
		// the strip's band fades in steps after the lift, and then its timer stops
		touch(strip, MotionEvent.ACTION_UP, now, now + 40, 10, 100);
		// One second of main-looper time lets every fade step run.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Handler band = ReflectionHelpers.getField(strip, "mHandler");
		// Once the band has faded no removal message is left queued.
		assertFalse(band.hasMessages(SlideView.MSG_REMOVE_POINT));

		// typing composes at once and commits after a second without typing
		EditText text = (EditText) activity.findViewById(R.id.et_control_key);
		// "a" then 600 ms, "b" then 600 ms: the text has existed 1200 ms, but only 600 ms have
		// passed since the last typing, so it is composing and not yet committed.
		text.append("a");
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		text.append("b");
		ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
		line("text composing 'ab' (1 chars");
		activity.findViewById(R.id.iv_control_volume_up).performClick();
		line("VOLUME_UP");
		// A zero timeout only checks lines already received; the volume key must not commit the
		// pending text.
		assertNull(mBox.waitForLine("committed", 0));
		// Another 400 ms brings the pause after "b" to 1000 ms, which commits the text and empties
		// the field.
		ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
		line("text committed 'ab'");
		assertEquals("", text.getText().toString());

		int[] keys = {R.id.iv_control_volume_down, R.id.iv_control_key_menu, R.id.iv_control_key_back,
				R.id.iv_control_key_home};
		for (int key : keys) {
			activity.findViewById(key).performClick();
		}
		// The box logs the four keys in the order they were clicked.
		line("VOLUME_DOWN");
		line("MENU pressed");
		line("BACK pressed");
		line("HOME");

		// more popup: an Android box cannot switch windows; desktop sends HOME
		View window = popupItem(activity, R.id.tv_more_window);
		// For this box the window switch item is not clickable, and the popup shows the
		// control-mode label.
		assertFalse(window.isClickable());
		assertEquals("Control mode", ((TextView) window.getRootView().findViewById(R.id.tv_more_mode)).getText());
		// Cleared so "KEY 3" can only come from the desktop item; 3 is Android's KEYCODE_HOME.
		mBox.clearLines();
		window.getRootView().findViewById(R.id.tv_more_desktop).performClick();
		line("KEY 3");
		// Choosing an item closes the popup.
		assertFalse(shadowOf(Host.app()).getLatestPopupWindow().isShowing());

		// touch pad (as the documents screen opens it): a drag moves by 1.5 times the finger
		View pad = control(1).findViewById(R.id.iv_control_touch);
		assertTrue(pad.isShown());
		touch(pad, MotionEvent.ACTION_DOWN, now, now, 50, 50);
		touch(pad, MotionEvent.ACTION_MOVE, now, now + 20, 60, 70);
		// The finger moved (10, 20); times 1.5 gives the logged (15.0, 30.0).
		line("MOVE 15.0 30.0");
	}

	@Test
	public void modeChoiceShowsAndKeepsThePanel() throws Exception {
		ControlActivity control = control(null);
		// The mode item starts ModeActivity for a result; its intent is launched here as a real
		// activity.
		popupItem(control, R.id.tv_more_mode).performClick();
		Intent request = shadowOf(control).getNextStartedActivityForResult().intent;
		ModeActivity mode = launch(ModeActivity.class, request);
		TextView title = (TextView) mode.findViewById(R.id.tv_mode);
		// The page title starts at the current mode, the air mouse.
		assertEquals("Air mouse", title.getText().toString());

		ViewPager pager = (ViewPager) mode.findViewById(R.id.vp_mode);
		pager.setCurrentItem(2);
		// Idling lets the pager's page-change callback update the title and the dot indicator.
		Host.idle();
		assertEquals("Keys", title.getText().toString());
		assertEquals(2, currentDot(mode.findViewById(R.id.idc_control_mode)));

		// Choosing the touch pad finishes ModeActivity with RESULT_OK and mode 1 in the result.
		mode.findViewById(R.id.iv_mode_touch).performClick();
		assertTrue(mode.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mode).getResultCode());
		Intent result = shadowOf(mode).getResultIntent();
		assertEquals(1, result.getIntExtra(MODE, -1));

		// The result is handed back to ControlActivity by hand, as Robolectric does not route it.
		shadowOf(control).receiveResult(request, Activity.RESULT_OK, result);
		assertEquals(View.VISIBLE, control.findViewById(R.id.rl_control_touch).getVisibility());
		assertEquals(View.GONE, control.findViewById(R.id.rl_control_mouse).getVisibility());
		// The chosen mode is also saved, which the launch without an extra below relies on.
		assertEquals(1, CustomApplication.getInt("com.belnenex.client.key.CONTROL_MODE", -1));
		// a later launch without the extra opens on the kept panel
		assertTrue(control(null).findViewById(R.id.iv_control_touch).isShown());
	}

	@Test
	public void dpadZonesSendTheirKeys() throws Exception {
		// Saved mode 2 opens the keys panel when no extra is given.
		CustomApplication.putInt("com.belnenex.client.key.CONTROL_MODE", 2);
		ControlActivity activity = control(null);
		View keys = activity.findViewById(R.id.kb_control_keys);
		assertTrue(keys.isShown());
		// The width scales both coordinates, so the presses assume a square view.
		float w = keys.getWidth();
		// Centre, top, left, right, bottom and a far corner, each pressed and lifted in place.
		float[][] presses = {{.5f, .5f}, {.5f, .15f}, {.15f, .5f}, {.85f, .5f}, {.5f, .85f}, {.02f, .02f}};
		long now = SystemClock.uptimeMillis();
		for (float[] p : presses) {
			touch(keys, MotionEvent.ACTION_DOWN, now, now, p[0] * w, p[1] * w);
			touch(keys, MotionEvent.ACTION_UP, now, now + 30, p[0] * w, p[1] * w);
		}
		// moving from the top zone into the centre cancels the press
		touch(keys, MotionEvent.ACTION_DOWN, now, now, w / 2, w * .15f);
		// While the top zone is held the drawable's level is 1; after the cancelled press it
		// returns to 0.
		assertEquals(1, ((ImageView) keys).getDrawable().getLevel());
		touch(keys, MotionEvent.ACTION_MOVE, now, now + 10, w / 2, w / 2);
		touch(keys, MotionEvent.ACTION_UP, now, now + 20, w / 2, w / 2);
		assertEquals(0, ((ImageView) keys).getDrawable().getLevel());
		// The volume key's line marks the end, so every earlier KEY line has already arrived.
		activity.findViewById(R.id.iv_control_volume_up).performClick();
		line("VOLUME_UP");
		List<String> sent = new ArrayList<>();
		for (String line : mBox.lines()) {
			if (line.startsWith("KEY ")) {
				sent.add(line.split(" ")[1]);
			}
		}
		// Android key codes: 66 ENTER, 19 UP, 21 LEFT, 22 RIGHT, 20 DOWN, 24 VOLUME_UP; the corner
		// press and the cancelled press sent nothing.
		assertEquals(Arrays.asList("66", "19", "21", "22", "20", "24"), sent);
	}

	@Test
	public void windowsBoxGetsBothButtonsAndWindowSwitch() throws Exception {
		// The default box is replaced by one built with no password, the flag set to true and the
		// name "Test PC", and the phone connects to it again.
		mBox.stop();
		File folder = Files.createTempDirectory("tvbox").toFile();
		mBox = new TvBox(Host.BOX_ADDRESS, null, true, folder, "Test PC");
		mBox.start();
		Host.connect();
		ControlActivity activity = control(1);
		// With this box the single button is hidden and a right button is shown.
		assertEquals(View.GONE, activity.findViewById(R.id.tv_control_touch_single).getVisibility());
		activity.findViewById(R.id.tv_control_touch_right).performClick();
		line("CLICK right");
		View window = popupItem(activity, R.id.tv_more_window);
		// With this box the window item is clickable and switches windows.
		assertTrue(window.isClickable());
		window.performClick();
		line("switched window");
	}

	@Test
	public void deleteGoesToTheBoxOnlyFromAnEmptyField() throws Exception {
		ControlActivity activity = control(null);
		KeyEvent delete = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL);
		// With the field empty, DEL goes to the box.
		activity.onKeyUp(KeyEvent.KEYCODE_DEL, delete);
		line("DEL pressed");
		mBox.clearLines();
		((EditText) activity.findViewById(R.id.et_control_key)).setText("x");
		activity.onKeyUp(KeyEvent.KEYCODE_DEL, delete);
		// ENTER is sent after the second DEL, so once its line arrives any DEL line would already
		// be there.
		activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		line("ENTER pressed");
		assertNull(mBox.waitForLine("DEL", 0));
	}
}
