/*
 * Drives CameraActivity under Robolectric against a TvBox started through Host and checks preview
 * sizing, the live toggle, frame delivery, quality, flash, tap-to-focus, pinch zoom, a pause and
 * restart, and stopping while the box link is gone. The camera's parameters are seeded before the
 * activity opens, and later asserts read that same Parameters object, so the test relies on
 * Robolectric keeping one shared parameter set for the camera. Live frames go from the preview
 * callback through the JPEG shadow below to the box, which counts them.
 */
package com.belnenex.client.activity;

import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.client.Host;
import com.belnenex.client.R;
import com.belnenex.client.view.CameraView;
import com.belnenex.standin.TvBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraActivityTest.ShadowJpegYuvImage.class)
public class CameraActivityTest {
	/** The phone's JPEG encoder, which Robolectric lacks: the frame's luma as a grey JPEG. */
	@Implements(YuvImage.class)
	public static class ShadowJpegYuvImage {
		/**
		 * Robolectric injects the YuvImage being shadowed here, so the method can read the frame
		 * bytes the activity passed in.
		 */
		@RealObject
		private YuvImage mImage;

		@Implementation
		public boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
			// The quality argument is ignored; the output is a plain grey JPEG of the rectangle's
			// size.
			BufferedImage grey = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
			// setDataElements copies only width × height bytes, so for an NV21 frame this takes
			// the Y plane and skips the chroma bytes after it. With 320×240 that is the first
			// 76800 of 115200 bytes.
			grey.getRaster().setDataElements(0, 0, rect.width(), rect.height(), mImage.getYuvData());
			// Returns ImageIO's answer, which is false when no JPEG writer is found.
			return ImageIO.write(grey, "jpg", stream);
		}
	}

	/**
	 * The box is started fresh for each test and stopped in tearDown.
	 */
	private TvBox mBox;
	/**
	 * Stays null until the test builds the activity, which is why tearDown checks it.
	 */
	private ActivityController<CameraActivity> mController;

	@Before
	public void setUp() throws Exception {
		// Wi-Fi is reported as on before the box starts.
		Host.wifi(true);
		mBox = Host.startBox();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			// Runs the rest of the lifecycle so the activity releases the camera and stops any
			// live thread before the box goes down.
			mController.pause().stop().destroy();
		}
		mBox.stop();
	}

	@Test
	public void sendsTheCameraLive() throws Exception {
		// The phone must be connected before the activity opens.
		Host.connect();
		// the phone's back camera: two preview sizes, four zoom steps, auto focus
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// The camera is opened once only to seed its parameters, then released so the activity can
		// open camera 0 itself.
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		// Two sizes are offered; the assert after the surface appears shows that the larger one,
		// 320×240, is chosen.
		parameters.set("preview-size-values", "160x120,320x240");
		parameters.set("zoom-supported", "true");
		// The ratios are hundredths: index 0 is 1.0×, 1 is 1.5×, 2 is 2.0×, 3 is 3.0×, matching
		// max-zoom 3.
		parameters.set("zoom-ratios", "100,150,200,300");
		parameters.set("max-zoom", "3");
		parameters.set("zoom", "0");
		parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
		camera.release();

		mController = Robolectric.buildActivity(CameraActivity.class).setup();
		final CameraActivity activity = mController.get();
		CameraView preview = (CameraView) activity.findViewById(R.id.sv_camera);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		// Robolectric never creates the surface, so each registered callback is told by hand that
		// it exists.
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		assertEquals(320, parameters.getPreviewSize().width);

		activity.findViewById(R.id.iv_camera_control).performClick();
		assertTrue(activity.findViewById(R.id.iv_camera_control).isSelected());
		// The box logs this once the live stream has begun; the wait is capped at five seconds.
		assertNotNull(mBox.waitForLine("camera live started", 5000));
		// The camera the activity actually holds, read by reflection, so its preview callback can
		// be fired.
		Camera used = ReflectionHelpers.getField(activity, "mCamera");
		// One zero-filled NV21 frame: 320 × 240 × 3 / 2 = 115200 bytes, Y plane plus interleaved
		// chroma.
		shadowOf(used).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
		// Frames reach the box on another thread, so the test polls until the box has counted at
		// least one.
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return mBox.getCameraFrames() > 0;
			}
		}));

		TextView quality = (TextView) activity.findViewById(R.id.tv_camera_quality);
		// The first click selects the label and shows the normal-quality text; the second click
		// deselects it and shows the high-quality text.
		quality.performClick();
		assertTrue(quality.isSelected());
		assertEquals(activity.getString(R.string.camera_quality_normal), quality.getText().toString());
		quality.performClick();
		assertFalse(quality.isSelected());
		assertEquals(activity.getString(R.string.camera_quality_high), quality.getText().toString());

		activity.findViewById(R.id.iv_camera_flash).performClick();
		assertTrue(activity.findViewById(R.id.iv_camera_flash).isSelected());
		// Turning the flash on sets torch mode on the shared parameters.
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());

		preview.performClick();
		// A tap on the preview asks the camera to auto focus.
		assertTrue(shadowOf(used).hasRequestedAutoFocus());

		// The preview is used as the gesture's listener, so calling onScale directly feeds it the
		// factor set on the shadow.
		ScaleGestureDetector pinch = new ScaleGestureDetector(activity, preview);
		shadowOf(pinch).setScaleFactor(2f);
		preview.onScale(pinch);
		// A factor of 2 lands on zoom index 2, whose ratio 200 is 2.0×, which the label shows
		// formatted with 2f.
		assertEquals(2, parameters.getZoom());
		assertEquals(activity.getString(R.string.camera_zoom, 2f),
				((TextView) activity.findViewById(R.id.tv_camera_zoom)).getText().toString());

		// the phone leaves the screen and comes back: live stops, the blinking too, then both start again
		mBox.clearLines();
		mController.pause().stop();
		assertNotNull(mBox.waitForLine("camera live stopped", 5000));
		Handler handler = ReflectionHelpers.getField(activity, "mHandler");
		// With the activity stopped no MSG_CAMERA_LIVE may stay queued on its handler.
		assertFalse(handler.hasMessages(CameraActivity.MSG_CAMERA_LIVE));
		// On return the surface is again announced by hand, as Robolectric will not do it.
		mController.restart().resume();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		assertNotNull(mBox.waitForLine("camera live started", 5000));
		assertTrue(activity.findViewById(R.id.iv_camera_control).isSelected());
		// The same handler has MSG_CAMERA_LIVE queued again once live has restarted.
		assertTrue(handler.hasMessages(CameraActivity.MSG_CAMERA_LIVE));

		// Cleared so the wait matches only the stop caused by this click.
		mBox.clearLines();
		activity.findViewById(R.id.iv_camera_control).performClick();
		assertNotNull(mBox.waitForLine("camera live stopped", 5000));

		// the box is gone while live runs: stopping still ends the frames
		activity.findViewById(R.id.iv_camera_control).performClick();
		// Taken while live runs so the thread can be joined after the stop, whatever the field
		// holds by then.
		Thread live = ReflectionHelpers.getField(activity, "mCameraLiveThread");
		// Drops the phone, known to the box as "Test Phone", while frames are still being sent.
		BelneNexAPI.init(activity).device().disconnectDevice("Test Phone");
		activity.findViewById(R.id.iv_camera_control).performClick();
		// The join is bounded to two seconds so a thread that never ends fails the assert instead
		// of hanging.
		live.join(2000);
		assertFalse(live.isAlive());
	}
}
