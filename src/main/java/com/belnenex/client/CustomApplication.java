/*
 * Application subclass that records itself in a static field on creation, so static helpers can
 * reach a Context without one being passed. onCreate also installs the exception handler, turns
 * off LogHelper debug output and loads the default SharedPreferences. The toast helpers post to a
 * Handler and reuse one shared Toast. The preference helpers do nothing, or return the given
 * default, until onCreate has run.
 */
package com.belnenex.client;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.belnenex.api.utils.LogHelper;
import com.belnenex.client.tool.ExceptionHandler;

public class CustomApplication extends Application {

	private static CustomApplication sInstance;

	private static Toast sToast;

	private SharedPreferences mSharedPreferences;

	/**
	 * Built while the Application is constructed, which Android does on the main thread, so posts
	 * from any thread run the toast code on the main thread.
	 */
	private final Handler mHandler = new Handler();

	public static CustomApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first, so code run by the following steps can already call getInstance().
		sInstance = this;
		ExceptionHandler.getSingleton().initExceptionHandler();
		// 默认不打开GCast的log
		LogHelper.isDebug = false;

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}

	public static void toast(final String msg) {
		// Before onCreate has run, the call is dropped silently.
		if (sInstance != null) {
			sInstance.mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Reusing the one Toast means a new message replaces the text of the one
					// showing instead of queueing a second toast.
					if (sToast == null) {
						sToast = Toast.makeText(sInstance, msg, Toast.LENGTH_SHORT);
					} else {
						sToast.setText(msg);
					}
					sToast.show();
				}
			});
		}
	}

	public static void toast(final int resId) {
		if (sInstance != null) {
			sInstance.mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (sToast == null) {
						sToast = Toast.makeText(sInstance, resId, Toast.LENGTH_SHORT);
					} else {
						sToast.setText(resId);
					}
					sToast.show();
				}
			});
		}
	}

	public static void toast(final int resId, Object... args) {
		if (sInstance != null) {
			// The format string is resolved on the caller's thread, so the Runnable captures only
			// the finished text.
			final String msg = sInstance.getString(resId, args);
			sInstance.mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (sToast == null) {
						sToast = Toast.makeText(sInstance, msg, Toast.LENGTH_SHORT);
					} else {
						sToast.setText(msg);
					}
					sToast.show();
				}
			});
		}
	}

	public static void putBoolean(String key, boolean value) {
		if (sInstance != null && sInstance.mSharedPreferences != null) {
			// apply() writes to disk asynchronously, but a getBoolean right after already sees the
			// new value in memory.
			sInstance.mSharedPreferences.edit().putBoolean(key, value).apply();
		}
	}

	public static boolean getBoolean(String key, boolean defValue) {
		if (sInstance != null && sInstance.mSharedPreferences != null) {
			return sInstance.mSharedPreferences.getBoolean(key, defValue);
		}
		return defValue;
	}

	public static void putInt(String key, int value) {
		if (sInstance != null && sInstance.mSharedPreferences != null) {
			sInstance.mSharedPreferences.edit().putInt(key, value).apply();
		}
	}

	public static int getInt(String key, int defValue) {
		if (sInstance != null && sInstance.mSharedPreferences != null) {
			return sInstance.mSharedPreferences.getInt(key, defValue);
		}
		return defValue;
	}

	public static void putString(String key, String value) {
		if (sInstance != null && sInstance.mSharedPreferences != null) {
			sInstance.mSharedPreferences.edit().putString(key, value).apply();
		}
	}

	public static String getString(String key, String defValue) {
		if (sInstance != null && sInstance.mSharedPreferences != null) {
			return sInstance.mSharedPreferences.getString(key, defValue);
		}
		return defValue;
	}
}
