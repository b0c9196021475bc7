package com.belnenex.client;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.api.bean.Device;
import com.belnenex.api.callback.ConnectDeviceCallback;
import com.belnenex.api.utils.BelneNexException;
import com.belnenex.client.service.MediaService;
import com.belnenex.standin.TvBox;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the tests: what the phone (Wi-Fi, the service binding Robolectric leaves to
 * the test) and the TV box stand-in give the app, and waiting while the app works.
 */
public final class Host {
	public static final String BOX_ADDRESS = "127.0.0.1";
	public static final String BOX_CODE = "000001";

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The phone's Wi-Fi network "TestWifi" on this machine's loopback address, or no network. */
	public static void wifi(boolean connected) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(!connected ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(BOX_ADDRESS));
		shadowOf(wifiInfo).setSSID("TestWifi");
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
	}

	/** Robolectric leaves bindService's binder to the test: every bind gets this real service. */
	public static MediaService bindMediaService() {
		MediaService service = Robolectric.setupService(MediaService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MediaService.class),
				service.onBind(new Intent(app(), MediaService.class)));
		return service;
	}

	/** A file in the folder (made if missing) holding the data, last modified at the time (ms). */
	public static File file(File folder, String name, byte[] data, long modified) throws Exception {
		File file = new File(folder, name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
		assertTrue(file.setLastModified(modified));
		return file;
	}

	/**
	 * The phone's MediaStore: a row (_data, duration 61 s, _display_name, mime_type by the name) for
	 * each file. The video, audio and images tables answer their kind, the files table the rows
	 * whose mime_type its selection names.
	 */
	public static void mediaStore(final File... files) {
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
			@Override
			public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
				MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "duration", "_display_name", "mime_type"});
				String table = uri.getPathSegments().get(1);
				for (File file : files) {
					String mime = URLConnection.guessContentTypeFromName(file.getName());
					if (table.startsWith(mime.substring(0, 5)) || selection != null && selection.contains("'" + mime + "'")) {
						cursor.addRow(new Object[]{file.getAbsolutePath(), 61000, file.getName(), mime});
					}
				}
				return cursor;
			}

			@Override
			public boolean onCreate() {
				return true;
			}

			@Override
			public String getType(Uri uri) {
				return null;
			}

			@Override
			public Uri insert(Uri uri, ContentValues values) {
				return null;
			}

			@Override
			public int delete(Uri uri, String selection, String[] args) {
				return 0;
			}

			@Override
			public int update(Uri uri, ContentValues values, String selection, String[] args) {
				return 0;
			}
		});
	}

	/** A TV box stand-in on 127.0.0.1 with a fresh folder; stop it when done. */
	public static TvBox startBox() throws Exception {
		File folder = Files.createTempDirectory("tvbox").toFile();
		TvBox box = new TvBox(BOX_ADDRESS, null, false, folder, "Test Box");
		box.start();
		return box;
	}

	/** Connects the SDK to the box as MainActivity does: the address, then the code as password. */
	public static IDevice connect() {
		IDevice device = BelneNexAPI.init(app()).device();
		device.connectDevice(BOX_ADDRESS, "Test Phone", new ConnectDeviceCallback() {
			@Override
			public void onSuccess(Device device) {
			}

			@Override
			public void onError(BelneNexException e) {
			}
		});
		assertTrue("the box accepts the code", device.authPassword(BOX_CODE));
		idle();
		return device;
	}

	/** Runs what is due on the main looper now. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Lets the app work until the condition holds: background threads run in real time while the
	 * main looper's clock moves on in steps of 50 ms. False after the timeout.
	 */
	public static boolean waitUntil(long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		}
		return true;
	}
}
