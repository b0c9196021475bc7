/*
 * Checks the crash handler that CustomApplication.onCreate installs. An uncaught exception on a
 * worker thread is written, with thread name, message and stack, to a Crash_ file in
 * LOG_SAVE_PATH, and is then handed on to the default handler that was in place before onCreate.
 * The test also checks that LogHelper.D writes to a Log_ file while mSaveLog is on. The finally
 * block restores both process-wide settings so that later tests see neither.
 */
package com.belnenex.client.tool;

import com.belnenex.client.Consts;
import com.belnenex.client.CustomApplication;
import com.belnenex.client.Host;
import com.belnenex.client.util.LogHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ExceptionHandlerTest {

	@Test
	public void crashTraceAndLogLandInFiles() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final List<Throwable> handedOn = new CopyOnWriteArrayList<Throwable>();
		try {
			// the handler the process had before the app started
			Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
				@Override
				public void uncaughtException(Thread thread, Throwable ex) {
					handedOn.add(ex);
				}
			});
			((CustomApplication) Host.app()).onCreate();
			// The nanoTime makes the message unique, so read cannot match a crash file left over
			// from an earlier run.
			final RuntimeException crash = new RuntimeException("crash " + System.nanoTime());
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					throw crash;
				}
			}, "crasher");
			thread.start();
			thread.join(5000);
			// The exception must reach the earlier handler exactly once.
			assertEquals(Collections.<Throwable>singletonList(crash), handedOn);
			String log = read("Crash_");
			assertTrue(log, log.contains("[crasher] java.lang.RuntimeException: " + crash.getMessage()));
			// The throwing Runnable is an inner class of this test, so its stack frame starts with
			// the test's class name.
			assertTrue(log, log.contains("at " + getClass().getName()));

			LogHelper.mSaveLog = true;
			LogHelper.D("saved", crash.getMessage());
			assertTrue(read("Log_").contains("[Dev-Cast] saved - " + crash.getMessage()));
		} finally {
			LogHelper.mSaveLog = false;
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}

	/**
	 * Joins the contents of every file in the log folder whose name starts with prefix, read as
	 * UTF-8.
	 */
	private static String read(String prefix) throws Exception {
		StringBuilder text = new StringBuilder();
		for (File file : new File(Consts.LOG_SAVE_PATH).listFiles()) {
			if (file.getName().startsWith(prefix)) {
				text.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
			}
		}
		return text.toString();
	}
}
