/*
 * Checks how OfflineSettingActivity handles the server address in online mode. An empty field
 * keeps the activity open and shows a hint. Text that is not an address closes it but keeps the
 * stored URL. A valid address is saved. Values are seeded and read through CustomApplication, and
 * each launched controller is kept in a list so that tearDown destroys both activities of the
 * test.
 */
package com.belnenex.client.activity;

import android.widget.EditText;

import com.belnenex.client.CustomApplication;
import com.belnenex.client.Host;
import com.belnenex.client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OfflineSettingActivityTest {
	/**
	 * The stored preference key that both the test and the activity read.
	 */
	private static final String KEY_URL = "belnenex_key_default_server_url";
	private final List<ActivityController<OfflineSettingActivity>> mControllers =
			new ArrayList<ActivityController<OfflineSettingActivity>>();

	@After
	public void tearDown() {
		for (ActivityController<OfflineSettingActivity> controller : mControllers) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void serverAddressEmptyRejectedOrValid() {
		CustomApplication.putString(KEY_URL, "http://old.example");
		OfflineSettingActivity activity = launch();
		// Choosing online shows the server field filled with the stored URL.
		activity.findViewById(R.id.rbtn_online).performClick();
		EditText server = (EditText) activity.findViewById(R.id.edt_server);
		assertEquals("http://old.example", server.getText().toString());

		server.setText("");
		ok(activity);
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.setting_input_valide_server_url), server.getHint().toString());
		// The default passed is true, so a false result means the offline flag was written as
		// false on this click.
		assertFalse(CustomApplication.getBoolean("belnenex_key_mode_offline", true));

		server.setText("not a server!");
		ok(activity);
		// The activity finishes on this input, yet the assertion below shows the old URL is kept.
		assertTrue(activity.isFinishing());
		assertEquals("http://old.example", CustomApplication.getString(KEY_URL, null));

		// online mode was kept, so the editor is open at once
		activity = launch();
		((EditText) activity.findViewById(R.id.edt_server)).setText("http://new.example:8080");
		// A host with a port counts as valid, and it replaces the stored URL.
		ok(activity);
		assertTrue(activity.isFinishing());
		assertEquals("http://new.example:8080", CustomApplication.getString(KEY_URL, null));
	}

	private static void ok(OfflineSettingActivity activity) {
		activity.findViewById(R.id.btn_setting_ok).performClick();
		// ButterKnife takes the next click only after a posted runnable
		Host.idle();
	}

	private OfflineSettingActivity launch() {
		ActivityController<OfflineSettingActivity> controller = Robolectric.buildActivity(OfflineSettingActivity.class).setup();
		mControllers.add(controller);
		return controller.get();
	}
}
