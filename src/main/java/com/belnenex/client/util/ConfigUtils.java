/*
 * Keeps two settings, a device name and a first-cast flag, in static fields backed by FileUtils
 * storage under the Key names. Each getter reads storage lazily and caches the result, with the
 * device name falling back to Build.MODEL. Each setter writes to storage only when the value
 * differs from the cache, then updates the cache.
 */
package com.belnenex.client.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

public final class ConfigUtils {
	public static final int MAX_LENGTH_DEVICE_NAME = 16;

	private static String mDeviceName;
	private static boolean isFirstCast = true;

	private ConfigUtils() { }

	public static String getDeviceName(Context context) {
		if (mDeviceName == null) {
			mDeviceName = FileUtils.getString(context, Key.DEVICE_NAME, Build.MODEL);
		}
		return mDeviceName;
	}

	public static void setDeviceName(Context context, @NonNull String deviceName) {
		if (!deviceName.equals(mDeviceName)) {
			FileUtils.putString(context, Key.DEVICE_NAME, deviceName);
			mDeviceName = deviceName;
		}
	}

	public static boolean isFirstCast(Context context) {
		// While the cached flag is true, storage is read again on every call; once it becomes
		// false, the cache alone answers and storage isn't read.
		if (isFirstCast) {
			isFirstCast = FileUtils.getBoolean(context, Key.FIRST_CAST, true);
		}
		return isFirstCast;
	}

	public static void setFirstCast(Context context, boolean firstCast) {
		if (isFirstCast != firstCast) {
			FileUtils.putBoolean(context, Key.FIRST_CAST, firstCast);
			isFirstCast = firstCast;
		}
	}

	interface Key {
		String DEVICE_NAME = "com.belnenex.client.key.DEVICE_NAME";
		String FIRST_CAST = "com.belnenex.client.key.FIRST_CAST";
	}
}
