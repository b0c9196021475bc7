/*
 * Lists a 300 KB document in DocumentActivity, clicks it and follows the UploadDialog to its end:
 * with a matching box the file lands in the box's uploads folder and ControlActivity opens on the
 * touch pad, while a box with another password logs the attempt and the phone shows a failure
 * toast without opening anything. Each test starts its own box, and upload() does the shared
 * listing and clicking. The list and the upload run off the main thread, so the tests poll with
 * Host.waitUntil.
 */
package com.belnenex.client.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.belnenex.client.Host;
import com.belnenex.client.R;
import com.belnenex.client.dialog.UploadDialog;
import com.belnenex.standin.TvBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest {
	private TvBox mBox;
	/**
	 * Built inside upload(), so it stays null when a test fails before that and tearDown skips it.
	 */
	private ActivityController<DocumentActivity> mController;

	@After
	public void tearDown() {
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		mBox.stop();
	}

	/** Lists report.pdf (300 KB) and clicks it; returns the upload dialog. */
	private Dialog upload() throws Exception {
		// The file is registered in the media store under Documents with its 300000 bytes and the
		// current time.
		Host.mediaStore(Host.file(Environment.getExternalStorageDirectory(), "Documents/report.pdf",
				new byte[300000], System.currentTimeMillis()));
		mController = Robolectric.buildActivity(DocumentActivity.class).setup();
		final RecyclerView list = mController.get().findViewById(R.id.rv_document);
		// The list fills asynchronously, so the test polls up to five seconds for its one row.
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getChildCount() == 1;
			}
		}));
		assertEquals("report.pdf", ((TextView) list.getChildAt(0).findViewById(R.id.tv_item_document_name)).getText().toString());
		// Clicking the row opens the upload dialog.
		list.getChildAt(0).findViewById(R.id.rl_item_document).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof UploadDialog && dialog.isShowing());
		return dialog;
	}

	private void waitUntilClosed(final Dialog dialog) throws Exception {
		// The dialog closes by itself when the upload ends, whether it succeeded or failed.
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return !dialog.isShowing();
			}
		}));
	}

	@Test
	public void uploadsThenOpensTouchControl() throws Exception {
		mBox = Host.startBox();
		Host.connect();
		Dialog dialog = upload();
		// The box logs the byte count and that the file was saved.
		assertNotNull(mBox.waitForLine("(300000 bytes) -> saved", 5000));
		waitUntilClosed(dialog);
		// The stored file has every byte that was sent.
		assertEquals(300000, new File(mBox.getFolder(), "uploads/report.pdf").length());
		Intent intent = shadowOf(mController.get()).getNextStartedActivity();
		assertEquals(ControlActivity.class.getName(), intent.getComponent().getClassName());
		// Mode 1 is the touch pad.
		assertEquals(1, intent.getIntExtra("com.belnenex.client.extra.SELECT_MODE", 0));
	}

	@Test
	public void refusedUploadFails() throws Exception {
		mBox = Host.startBox();
		Host.connect();
		// the box is replaced by one with another password
		mBox.stop();
		mBox = new TvBox(Host.BOX_ADDRESS, "999999", false, Files.createTempDirectory("tvbox").toFile(), null);
		mBox.start();
		Dialog dialog = upload();
		// The box still sees the upload request before it is refused.
		assertNotNull(mBox.waitForLine("UPLOAD from", 5000));
		waitUntilClosed(dialog);
		// Idling lets the toast posted by the failure show.
		Host.idle();
		assertEquals("Upload failed", ShadowToast.getTextOfLatestToast());
		// A failed upload opens no control screen.
		assertNull(shadowOf(mController.get()).getNextStartedActivity());
	}
}
