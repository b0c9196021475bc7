/*
 * Opens SettingActivity the way the app does, from MainActivity's setting button, then renames the
 * phone through the rename dialog twice. A padded name is trimmed, shown in the name row and
 * stored under the DEVICE_NAME default preference. A blank name brings an input_empty toast and a
 * new dialog prefilled with the current name, and the stored name stays as it was. Wi-Fi, the
 * media service binding and the overlay permission are set up before MainActivity is built.
 */
package com.belnenex.client.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.belnenex.client.Host;
import com.belnenex.client.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
	private ActivityController<MainActivity> mMain;
	private ActivityController<SettingActivity> mSetting;

	/**
	 * SettingActivity is torn down before the MainActivity that started it.
	 */
	@After
	public void tearDown() {
		if (mSetting != null) {
			mSetting.pause().stop().destroy();
		}
		if (mMain != null) {
			mMain.pause().stop().destroy();
		}
	}

	@Test
	public void renamesThePhoneAndRefusesAnEmptyName() throws Exception {
		Host.wifi(true);
		Host.bindMediaService();
		ShadowSettings.setCanDrawOverlays(true);
		mMain = Robolectric.buildActivity(MainActivity.class).setup();
		mMain.get().findViewById(R.id.tv_main_setting).performClick();
		// The intent MainActivity started is reused to build SettingActivity, so the activity gets
		// exactly what MainActivity sent.
		Intent intent = shadowOf(mMain.get()).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
		mSetting = Robolectric.buildActivity(SettingActivity.class, intent).setup();
		SettingActivity activity = mSetting.get();
		TextView name = (TextView) activity.findViewById(R.id.tv_setting_name);

		rename(activity, " Living Room ");
		assertEquals("Living Room", name.getText().toString());
		assertEquals("Living Room", PreferenceManager.getDefaultSharedPreferences(activity)
				.getString("com.belnenex.client.key.DEVICE_NAME", null));

		// Three spaces trim to an empty name, which must be refused.
		AlertDialog refused = rename(activity, "   ");
		assertEquals(activity.getString(R.string.input_empty), ShadowToast.getTextOfLatestToast());
		AlertDialog reopened = ShadowAlertDialog.getLatestAlertDialog();
		// The refused dialog is not reused: a new one is shown, prefilled with the name kept.
		assertNotSame(refused, reopened);
		assertTrue(reopened.isShowing());
		assertEquals("Living Room", ((EditText) reopened.findViewById(R.id.et_rename)).getText().toString());
		assertEquals("Living Room", name.getText().toString());
	}

	/**
	 * Opens the dialog from the name row, types text and presses the positive button. Host.idle
	 * runs pending work so the toast and any new dialog exist before the caller checks them.
	 * Returns the dialog that was typed into, not the one shown afterwards.
	 */
	private static AlertDialog rename(SettingActivity activity, String text) {
		activity.findViewById(R.id.rl_setting_name).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.et_rename)).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		return dialog;
	}
}
