/*
 * Robolectric tests that drive MainActivity against a TvBox started through Host. They press the
 * digit keys to enter a code, then check which view group is visible, what the Wi-Fi and state
 * labels read, and which lines the box logs. setUp turns Wi-Fi on, binds the media service and
 * starts the box before it builds the activity, and tearDown destroys the activity before it stops
 * the box. All waits poll a Callable through Host.waitUntil with a limit in milliseconds.
 */
package com.belnenex.client.activity;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.belnenex.client.Host;
import com.belnenex.client.R;
import com.belnenex.standin.TvBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The index is the digit's value, so KEYS[7] is tv_main_connect_7, and enter can index it
	 * straight from a character.
	 */
	private static final int[] KEYS = {R.id.tv_main_connect_0, R.id.tv_main_connect_1, R.id.tv_main_connect_2,
			R.id.tv_main_connect_3, R.id.tv_main_connect_4, R.id.tv_main_connect_5, R.id.tv_main_connect_6,
			R.id.tv_main_connect_7, R.id.tv_main_connect_8, R.id.tv_main_connect_9};
	private TvBox mBox;
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;

	@Before
	public void setUp() throws Exception {
		Host.wifi(true);
		Host.bindMediaService();
		mBox = Host.startBox();
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mActivity = mController.get();
		Host.idle();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			// The activity is torn down before the box stops, so the box is still there while the
			// activity closes.
			mController.pause().stop().destroy();
		}
		mBox.stop();
	}

	@Test
	public void homeShowsWifiNameOrNoNetworkPage() throws Exception {
		assertEquals("TestWifi", text(R.id.tv_main_connect_wifi));
		assertTrue(shows(R.id.vg_main_connect));
		Host.wifi(false);
		// Changing Wi-Fi alone is not asserted on; the page is checked only after the connectivity
		// broadcast is sent and Host.idle has run.
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertTrue(shows(R.id.vg_main_network));
		assertFalse(shows(R.id.vg_main_connect));
		assertEquals(mActivity.getString(R.string.main_no_network), text(R.id.tv_main_connect_wifi));
		Host.wifi(true);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle();
		assertTrue(shows(R.id.vg_main_connect));
		assertEquals("TestWifi", text(R.id.tv_main_connect_wifi));
	}

	@Test
	public void connectsByCode() throws Exception {
		connect();
		assertNotNull(mBox.waitForLine("password accepted", 5000));
		assertNotNull(mBox.waitForLine("the phone is called", 5000));
	}

	@Test
	public void wrongCodeShowsErrorAndCancelReturnsToCodePage() throws Exception {
		// "000002" differs from Host.BOX_CODE, so the error text must appear within 5 s while the
		// code page stays visible.
		enter("000002");
		assertTrue(Host.waitUntil(5000, stateIs(R.string.main_connect_error)));
		assertTrue(shows(R.id.vg_main_connect));
		// a box at 127.0.0.3 that takes the call but never answers keeps the phone connecting
		ServerSocket silentBox = new ServerSocket();
		Socket phone = null;
		try {
			// Reuse is set before bind so the fixed port can be bound again soon after an earlier
			// test closed it.
			silentBox.setReuseAddress(true);
			silentBox.bind(new InetSocketAddress("127.0.0.3", TvBox.COMMAND_PORT));
			// With this time-out, accept throws SocketTimeoutException after 5000 ms rather than
			// blocking the test if the phone never calls.
			silentBox.setSoTimeout(5000);
			enter("000003");
			phone = silentBox.accept();
			// accept has returned, so the phone holds an open call that gets no answer, which is
			// the case where the connecting page must show.
			assertTrue(shows(R.id.vg_main_connecting));
			mActivity.findViewById(R.id.tv_main_connect_cancel).performClick();
			assertTrue(shows(R.id.vg_main_connect));
			assertEquals(mActivity.getString(R.string.main_not_connect), text(R.id.tv_main_connect_state));
			// the dropped attempt (3 s answer time-out) reports no error afterwards
			assertFalse(Host.waitUntil(4500, stateIs(R.string.main_connect_error)));
		} finally {
			// phone is still null if accept threw, so only a socket that was accepted is closed;
			// the ServerSocket is always closed.
			if (phone != null) {
				phone.close();
			}
			silentBox.close();
		}
	}

	@Test
	public void boxGoneDisconnectsWithToast() throws Exception {
		connect();
		mBox.stop();
		// five missed heartbeats 2 s apart, then the one reconnect fails
		assertTrue(Host.waitUntil(20000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Only the latest toast is compared, so an earlier toast with other text does not
				// satisfy the wait.
				return mActivity.getString(R.string.device_offline).equals(ShadowToast.getTextOfLatestToast());
			}
		}));
		assertTrue(shows(R.id.vg_main_connect));
		assertFalse(shows(R.id.vg_main));
	}

	@Test
	public void disconnectSaysByeToTheBox() throws Exception {
		connect();
		mActivity.findViewById(R.id.tv_main_disconnect).performClick();
		assertNotNull(mBox.waitForLine("the phone disconnects", 5000));
		assertTrue(shows(R.id.vg_main_connect));
	}

	private void connect() throws Exception {
		// Enters the box's own code, then waits up to 5 s for the connected page vg_main; the
		// tests that need a live connection start with this.
		enter(Host.BOX_CODE);
		assertTrue(Host.waitUntil(5000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shows(R.id.vg_main);
			}
		}));
	}

	private void enter(String code) {
		for (char digit : code.toCharArray()) {
			// digit - '0' turns the character into its value: '4' (52) minus '0' (48) gives 4. A
			// character that is not a digit gives an index outside KEYS and throws
			// ArrayIndexOutOfBoundsException.
			mActivity.findViewById(KEYS[digit - '0']).performClick();
		}
	}

	private Callable<Boolean> stateIs(final int resId) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The label is read again on each call, so a Callable built before the change
				// still sees the later text.
				return mActivity.getString(resId).equals(text(R.id.tv_main_connect_state));
			}
		};
	}

	private boolean shows(int id) {
		// Only VISIBLE counts; INVISIBLE and GONE both give false.
		return mActivity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}
}
