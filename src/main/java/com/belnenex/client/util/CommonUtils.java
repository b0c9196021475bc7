package com.belnenex.client.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.belnenex.client.bean.DeviceInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 通用工具：尺寸换算、Wi-Fi 状态、连接码解码、服务状态、时间格式化和字母索引。
 */
public final class CommonUtils {

	private CommonUtils() { }

	public static int dp2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * True when the active network is a connected Wi-Fi network.
	 */
	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/**
	 * The SSID of the current Wi-Fi network, without the quotes Android puts around it.
	 */
	public static String getCurrentWifi(Context context) {
		WifiManager manager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		String ssid = manager.getConnectionInfo().getSSID();
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * 连接码解码: the first two octets come from this phone's Wi-Fi address, the third and fourth
	 * from the code's digits 1-3 and 4-6. Example: phone 192.168.1.20 and code "001105" give
	 * 192.168.1.105. Returns null when an octet of the code is over 255.
	 */
	public static String ipDecode(Context context, String code) {
		int third = Integer.parseInt(code.substring(0, 3));
		int fourth = Integer.parseInt(code.substring(3, 6));
		if (third > 255 || fourth > 255) {
			return null;
		}
		String[] local = DeviceInfo.getWifiLocalIpAddress(context).split("\\.");
		return local[0] + "." + local[1] + "." + third + "." + fourth;
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (className.equals(info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Milliseconds as m:ss or mm:ss, and h:mm:ss from an hour on. Example: 65000 gives "1:05".
	 */
	public static String formatDuration(long ms) {
		long seconds = ms / 1000;
		long hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	/**
	 * An elapsed time in the given pattern. Formatted in UTC, so the time zone does not shift it:
	 * 3661000 with "HH:mm:ss" gives "01:01:01".
	 */
	public static String formatDuration(String pattern, long ms) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(ms));
	}

	public static String getFormatCurrentTime(String pattern) {
		return getFormatTime(pattern, System.currentTimeMillis());
	}

	public static String getFormatTime(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	public static boolean isToday(long time) {
		return isSameDay(Calendar.getInstance(), time);
	}

	public static boolean isYesterday(long time) {
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		return isSameDay(yesterday, time);
	}

	private static boolean isSameDay(Calendar day, long time) {
		Calendar other = Calendar.getInstance();
		other.setTimeInMillis(time);
		return day.get(Calendar.YEAR) == other.get(Calendar.YEAR)
				&& day.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * The letter after the given one in the index A..Z, #: "B" after "A", "#" after "Z", and null
	 * after "#" (or for anything else).
	 */
	public static String getNextLetter(String letter) {
		if ("Z".equals(letter)) {
			return "#";
		}
		if (letter != null && letter.length() == 1 && letter.charAt(0) >= 'A' && letter.charAt(0) < 'Z') {
			return String.valueOf((char) (letter.charAt(0) + 1));
		}
		return null;
	}

	public static void hideSoftInput(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
