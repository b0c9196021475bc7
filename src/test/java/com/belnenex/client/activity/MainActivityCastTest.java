/*
 * Drives MainActivity's screen cast with a TvBox, MirrorScreenCaptureService and the paint overlay
 * window, checking the state text, the dialogs and toast shown for each way a cast session ends,
 * the service intents sent to start, continue, pause and stop it, and a tile click that waits for
 * a cast to stop. Robolectric has no screen capture, so session ends are produced either by
 * running the service, which stops at once, or by sending the service's cast-state broadcast from
 * castStopped(). startCast() answers the capture permission request by hand, and dialogTitle()
 * dismisses each dialog it reads, so every assert sees only what the last step opened.
 */
package com.belnenex.client.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belnenex.api.IScreen;
import com.belnenex.client.Host;
import com.belnenex.client.R;
import com.belnenex.client.view.MultiPaintView;
import com.belnenex.mirror.MirrorScreenCaptureService;
import com.belnenex.standin.TvBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityCastTest {
	private TvBox mBox;
	private ActivityController<MainActivity> mController;
	/**
	 * Built only in castsThePhoneScreen and set back to null once that test has destroyed it.
	 */
	private ServiceController<MirrorScreenCaptureService> mService;
	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		Host.wifi(true);
		// The media service is bound before the box starts and the activity opens.
		Host.bindMediaService();
		// The overlay needs permission to draw over other apps.
		ShadowSettings.setCanDrawOverlays(true);
		mBox = Host.startBox();
		Host.connect();
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		// Idling lets the activity finish what it posted while starting.
		Host.idle();
		// bindService of the media service counts as started too
		shadowOf(Host.app()).clearStartedServices();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		// Still set only when a test failed before it destroyed the service itself.
		if (mService != null) {
			mService.destroy();
		}
		mBox.stop();
	}

	@Test
	public void castsThePhoneScreen() {
		// With permission granted the screen reads cast and the stop button shows.
		startCast(Activity.RESULT_OK);
		assertEquals(mActivity.getString(R.string.main_casted), text(R.id.tv_main_cast_state));
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.tv_main_cast_stop).getVisibility());

		// The start intent carries the box's address to the service.
		Intent start = shadowOf(Host.app()).getNextStartedService();
		assertEquals(MirrorScreenCaptureService.ACTION_START, start.getAction());
		assertEquals(Host.BOX_ADDRESS, start.getStringExtra(MirrorScreenCaptureService.EXTRA_IP_ADDRESS));
		// The service is built from that intent and started with start id 1.
		mService = Robolectric.buildService(MirrorScreenCaptureService.class, start).create().startCommand(0, 1);
		Host.idle();
		// Robolectric gives no MediaProjection: the session stops at once, an interruption
		assertEquals(mActivity.getString(R.string.dialog_cast_interrupt_title), dialogTitle());
		assertEquals(mActivity.getString(R.string.main_not_cast), text(R.id.tv_main_cast_state));

		View overlay = overlay();
		View paint = overlay.findViewById(R.id.belnenex_view_paint);
		// The pen button shows the paint view inside the overlay.
		overlay.findViewById(R.id.belnenex_btn_paint_pen).performClick();
		assertEquals(View.VISIBLE, paint.getVisibility());
		// the window lays the overlay out (Robolectric does not)
		overlay.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// a translucent stroke shows once in every frame, from its lift on, and stays when the
		// color changes
		MultiPaintView pen = (MultiPaintView) paint;
		// Half-transparent paint, so a stroke drawn twice in one frame would show in the count
		// below.
		pen.setAlpha(128);
		pen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 30, 0));
		pen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 30, 0));
		for (int frame = 0; frame < 4; frame++) {
			Bitmap shown = Bitmap.createBitmap(pen.getMeasuredWidth(), pen.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
			pen.draw(new Canvas(shown));
			// split("Path ").length − 1 counts how often a path was drawn in this frame; it must
			// be exactly one.
			assertEquals(1, shadowOf(shown).getDescription().split("Path ").length - 1);
			// The color changes after the third frame, so the fourth frame checks the stroke
			// survives the change.
			if (frame == 2) {
				overlay.findViewById(R.id.belnenex_btn_paint_blue).performClick();
			}
		}
		// A second press of the pen hides the paint view.
		overlay.findViewById(R.id.belnenex_btn_paint_pen).performClick();
		assertEquals(View.GONE, paint.getVisibility());

		// resume: the service still runs, so start continues it instead of asking again
		shadowOf((ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE)).setServices(
				Collections.singletonList(runningService()));
		mActivity.findViewById(R.id.tv_main_cast_start).performClick();
		assertNull(shadowOf(mActivity).getNextStartedActivityForResult());
		Intent resume = shadowOf(Host.app()).getNextStartedService();
		assertEquals(MirrorScreenCaptureService.ACTION_CONTINUE, resume.getAction());
		// The continue intent is started with start id 2 on the same service.
		mService.withIntent(resume).startCommand(0, 2);
		Host.idle();
		// The continued session also ends at once, and this time the retry dialog shows.
		assertEquals(mActivity.getString(R.string.dialog_cast_retry_title), dialogTitle());

		mController.pause().stop().destroy();
		// Cleared so tearDown does not destroy the activity again.
		mController = null;
		// leaving the app stops the service, which removes the overlay
		Intent stop;
		// Other service intents may have been started before it; they are skipped until the stop.
		do {
			stop = shadowOf(Host.app()).getNextStartedService();
		} while (!MirrorScreenCaptureService.ACTION_STOP.equals(stop.getAction()));
		mService.withIntent(stop).startCommand(0, 3);
		// The stop intent makes the service stop itself.
		assertTrue(shadowOf(mService.get()).isStoppedBySelf());
		mService.destroy();
		mService = null;
		// Destroying the service removed the overlay window.
		assertNull(overlay());
	}

	@Test
	public void castStateDecidesTheDialog() {
		// a refused capture permission offers a retry
		startCast(Activity.RESULT_CANCELED);
		assertEquals(mActivity.getString(R.string.dialog_cast_retry_title), dialogTitle());
		// stopped before casting began (CAST_INIT): retry
		mActivity.findViewById(R.id.tv_main_cast_start).performClick();
		castStopped();
		assertEquals(mActivity.getString(R.string.dialog_cast_retry_title), dialogTitle());
		// stopped by the stop button (CAST_DISCONNECT): nothing
		startCast(Activity.RESULT_OK);
		mActivity.findViewById(R.id.tv_main_cast_stop).performClick();
		castStopped();
		assertNull(dialogTitle());
		// interrupted while the home screen is not in front (CAST_CONNECT): a toast
		startCast(Activity.RESULT_OK);
		// Stopped so the home screen is not in front when the session ends.
		mController.pause().stop();
		castStopped();
		// The toast is shown once the home screen returns.
		mController.start().resume();
		assertNull(dialogTitle());
		assertEquals(mActivity.getString(R.string.main_cast_interrupt), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tileClickWhileCastingWaitsForTheStop() {
		startCast(Activity.RESULT_OK);
		// Cleared so the next started service is the one sent by the dialog.
		shadowOf(Host.app()).clearStartedServices();
		mActivity.findViewById(R.id.rl_main_program).performClick();
		// While casting, the tile opens nothing and asks first.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mActivity.getString(R.string.dialog_cast_cancel_title), shadowOf(dialog).getTitle().toString());
		// Confirming pauses the service.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(MirrorScreenCaptureService.ACTION_PAUSE, shadowOf(Host.app()).getNextStartedService().getAction());
		// Only when the session ends does the program screen open.
		castStopped();
		assertNull(dialogTitle());
		assertEquals(ProgramActivity.class.getName(), shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
		// A further end opens nothing more, so the pending launch is used once.
		castStopped();
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	/** Start cast, then the capture permission's answer. */
	private void startCast(int resultCode) {
		mActivity.findViewById(R.id.tv_main_cast_start).performClick();
		ShadowActivity.IntentForResult request = shadowOf(mActivity).getNextStartedActivityForResult();
		assertEquals(IScreen.REQUEST_SCREEN_MIRROR, request.requestCode);
		// Cleared so the permission request is not mistaken for an activity opened later.
		shadowOf(mActivity).clearNextStartedActivities();
		// The answer carries an empty intent, with only the result code mattering here.
		shadowOf(mActivity).receiveResult(request.intent, resultCode, new Intent());
		Host.idle();
	}

	/** What the cast service broadcasts when a session ends. */
	private void castStopped() {
		// Limited to this app's package and marked as not started, the same shape as the service's
		// own broadcast.
		Host.app().sendBroadcast(new Intent(MirrorScreenCaptureService.ACTION_CAST_STATE)
				.putExtra(MirrorScreenCaptureService.EXTRA_CAST_STARTED, false).setPackage(Host.app().getPackageName()));
		// Idling delivers the broadcast so the activity reacts before the next assert.
		Host.idle();
	}

	/** The title of the dialog showing now (then dismissed), or null. */
	private static String dialogTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		// Dismissed so a later call returns null unless a new dialog has been shown.
		dialog.dismiss();
		return shadowOf(dialog).getTitle().toString();
	}

	/** The paint overlay's window, or null. */
	private static View overlay() {
		WindowManager wm = (WindowManager) Host.app().getSystemService(Context.WINDOW_SERVICE);
		// Each window Robolectric's window manager holds is searched for the pen button, which
		// only the overlay has.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (view.findViewById(R.id.belnenex_btn_paint_pen) != null) {
				return view;
			}
		}
		return null;
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private ActivityManager.RunningServiceInfo runningService() {
		// Only the component is filled in, naming the cast service as running.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(mActivity, MirrorScreenCaptureService.class);
		return info;
	}
}
