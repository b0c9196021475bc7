/*
 * Holds app-wide constants: feature switches, paths under external storage, intent extra keys,
 * media type indices, timing values, a theme colour, mode codes and preference keys. Every
 * interface field is implicitly public static final, so the Switch flags are compile-time
 * constants and changing one needs a rebuild.
 */
package com.belnenex.client;

import android.os.Environment;

public interface Consts {
	interface Switch {
		boolean mOpenConfirmMode = false; // 确认模式, 默认关闭
		boolean mOpenMultiWindow = false; // 多窗口投屏, 默认关闭
	}
	/**
	 * Resolved once, when the interface is first initialized; the other paths are built from this
	 * value by string concatenation.
	 */
	String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	String DCIM_PATH = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	String VIDEO_THUMB_FOLDER = SDCARD_PATH + "/.esharecache/video";
	/**
	 * Format pattern: String.format(VIDEO_THUMB_PATH, "clip") gives VIDEO_THUMB_FOLDER +
	 * "/clip.png".
	 */
	String VIDEO_THUMB_PATH = VIDEO_THUMB_FOLDER + "/%s.png";
	String APP_CACHE_PATH = SDCARD_PATH + "/.esharecache/appList";

	String EXTRA_MEDIA_PLAYING = "com.belnenex.client.extra.MEDIA_PLAYING";
	String EXTRA_MEDIA_PATH = "com.belnenex.client.extra.MEDIA_PATH";
	String EXTRA_MEDIA_TITLE = "com.belnenex.client.extra.MEDIA_TITLE";
	String EXTRA_MEDIA_IS_VIDEO = "com.belnenex.client.extra.MEDIA_IS_VIDEO";
	String EXTRA_SELECT_MODE = "com.belnenex.client.extra.SELECT_MODE";
	String EXTRA_PHOTO_INDEX = "com.belnenex.client.extra.PHOTO_INDEX";
	String EXTRA_PHOTO_PATH = "com.belnenex.client.extra.PHOTO_PATH";

	String LOG_SAVE_PATH = SDCARD_PATH + "/BelneNex";

	String PKG_NAME = "com.belnenex.client";

	int MEDIA_TYPE_VIDEO = 0;
	int MEDIA_TYPE_AUDIO = 1;
	/**
	 * Matches the number of MEDIA_TYPE_* values above, indices 0 and 1.
	 */
	int COUNT_MEDIA_TYPE = 2;

	int THUMB_SIZE = 150;

	int DEVICE_ANIM_TIME = 300;
	int ALBUM_ANIM_TIME = 150;
	int CLEAR_TEXT_TIMEOUT = 1000;
	int HIDE_ZOOM_TIMEOUT = 1000;
	int CHECK_PROGRESS_PERIOD = 500;

	int COLOR_THEME = 0xFF1782DD;

	/**
	 * Three distinct codes, 1, 2 and 3.
	 */
	int MODE_SHOW = 0x01;
	int MODE_CANCEL = 0x02;
	int MODE_SWITCH = 0x03;

	int REQUEST_SELECT_MODE = 1;

	int SHOW_ITEMS_TIMEOUT = 800;
	int HIDE_LETTER_TIMEOUT = 500;

	int IGNORE_STATE_TIMEOUT = 1000;

	long MIN_DURATION = 0;

	String CAST_SERVICE_NAME = "com.belnenex.mirror.MirrorScreenCaptureService";
	String KEY_CONTROL_MODE = "com.belnenex.client.key.CONTROL_MODE";
	String KEY_VIDEO_DISPLAY = "com.belnenex.client.key.VIDEO_DISPLAY";
	String KEY_PHOTO_DISPLAY = "com.belnenex.client.key.PHOTO_DISPLAY";

}
