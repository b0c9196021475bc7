package com.belnenex.client;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.client.activity.MainActivity;
import com.belnenex.client.service.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run in its host (Robolectric): the real CustomApplication and MainActivity,
 * with the phone's Wi-Fi on this machine's loopback address. It presses the digits of the code
 * given as -Dcode=NNNNNN, waits until the connect ends and prints the page it ends on. Not a
 * test: the README runs it with -Dtest=ConnectExample against the receiver stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectExample {
	private static final int[] KEYS = {R.id.tv_main_connect_0, R.id.tv_main_connect_1, R.id.tv_main_connect_2,
			R.id.tv_main_connect_3, R.id.tv_main_connect_4, R.id.tv_main_connect_5, R.id.tv_main_connect_6,
			R.id.tv_main_connect_7, R.id.tv_main_connect_8, R.id.tv_main_connect_9};

	@Test
	public void start() throws Exception {
		String code = System.getProperty("code", "000001");
		// The host's part: a connected Wi-Fi network on the loopback address, and the service
		// binding that Robolectric leaves to the test.
		Application app = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wifiInfo).setSSID("LoopbackWifi");
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaService.class),
				Robolectric.setupService(MediaService.class).onBind(new Intent(app, MediaService.class)));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		for (char digit : code.toCharArray()) {
			activity.findViewById(KEYS[digit - '0']).performClick();
		}
		View connecting = activity.findViewById(R.id.vg_main_connecting);
		for (int i = 0; i < 200 && connecting.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (activity.findViewById(R.id.vg_main).getVisibility() == View.VISIBLE) {
			System.out.println("Connected to " + BelneNexAPI.init(app).device().getCurrentDevice().getName());
		} else {
			System.out.println("Not connected: " + ((TextView) activity.findViewById(R.id.tv_main_connect_state)).getText());
		}
	}
}
