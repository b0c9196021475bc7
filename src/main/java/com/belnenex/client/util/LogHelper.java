/*
 * Turns varargs messages into one line, joining the parts with " - ". Arrays print their elements
 * and throwables print their full stack trace. The line goes to logcat when isDebug is set, and is
 * appended to a file when mSaveLog is set. Both flags start false, so nothing is written until a
 * caller turns one on.
 */
package com.belnenex.client.util;

import android.graphics.Matrix;
import android.util.Log;

import java.util.Arrays;

public final class LogHelper {
	public static final String mTag = "Dev-Cast";
	public static final String LOG_FILE_NAME = "%s_%s.txt";

	public static boolean isDebug = false;
	public static boolean mSaveLog = false;

	private LogHelper() { }

	public static void V(Object... msg) {
		println(Log.VERBOSE, msg);
	}

	public static void D(Object... msg) {
		println(Log.DEBUG, msg);
	}

	public static void I(Object... msg) {
		println(Log.INFO, msg);
	}

	public static void W(Object... msg) {
		println(Log.WARN, msg);
	}

	public static void E(Object... msg) {
		println(Log.ERROR, msg);
	}

	/**
	 * Log.println is skipped unless isDebug is set, so the two outputs are independent.
	 */
	private static void println(int priority, String tag, String msg) {
		if (isDebug) {
			Log.println(priority, tag, msg);
		}
		if (mSaveLog) {
			String time = CommonUtils.getFormatCurrentTime("yyyyMMdd_HHmmss_SSS");
			msg = time + " [" + tag + "] " + msg;
			// The timestamp has the form yyyyMMdd_HHmmss_SSS, and its first 11 characters are
			// yyyyMMdd_HH, so each hour's lines go to their own file named like
			// Log_yyyyMMdd_HH.txt.
			String fileName = String.format(LOG_FILE_NAME, "Log", time.substring(0, 11));
			saveLog(msg, fileName, true);
		}
	}

	/**
	 * A caller that passes one array as the whole varargs has its elements joined as separate
	 * parts.
	 */
	private static void println(int priority, Object... msgs) {
		if (msgs != null && msgs.length != 0) {
			StringBuilder sb = new StringBuilder();
			sb.append(getString(msgs[0]));
			for (int i = 1; i < msgs.length; i++) {
				Object msg = msgs[i];
				sb.append(" - ").append(getString(msg));
			}
			println(priority, mTag, sb.toString());
		} else {
			// With no arguments, msgs is an empty Object[] and prints as "[]"; a null array prints
			// as "null".
			println(priority, mTag, getString(msgs));
		}
	}

	/**
	 * The Object[] case also covers String[] and other reference arrays, but it is shallow, so
	 * nested arrays print as references.
	 */
	private static String getString(Object msg) {
		if (msg instanceof Object[]) {
			return Arrays.toString((Object[]) msg);
		} else if (msg instanceof int[]) {
			return Arrays.toString((int[]) msg);
		} else if (msg instanceof float[]) {
			return Arrays.toString((float[]) msg);
		} else if (msg instanceof byte[]) {
			return Arrays.toString((byte[]) msg);
		} else if (msg instanceof char[]) {
			return Arrays.toString((char[]) msg);
		} else if (msg instanceof boolean[]) {
			return Arrays.toString((boolean[]) msg);
		} else if (msg instanceof long[]) {
			return Arrays.toString((long[]) msg);
		} else if (msg instanceof double[]) {
			return Arrays.toString((double[]) msg);
		} else if (msg instanceof short[]) {
			return Arrays.toString((short[]) msg);
		} else if (msg instanceof Throwable) {
			return Log.getStackTraceString((Throwable) msg);
		} else {
			return String.valueOf(msg);
		}
	}

	public static void saveLog(String content, String fileName, boolean append) {
		FileUtils.saveString(content, fileName, append);
	}

	public static void printCallers() {
		final StackTraceElement[] ste = new Throwable().getStackTrace();

		// Frame 0 is printCallers itself, so the loop starts at 1 and prints at most ten callers.
		for (int i = 1; i < ste.length && i < 11; i++) {
			D("---------->" + ste[i].getClassName() + "." + ste[i].getMethodName() + "()");
		}
	}

	public static void printMatrix(Matrix matrix) {
		// An android Matrix is 3x3, so getValues fills nine floats in row order.
		float[] values = new float[9];
		matrix.getValues(values);
		D("printMatrix", Arrays.toString(values));
	}
}
