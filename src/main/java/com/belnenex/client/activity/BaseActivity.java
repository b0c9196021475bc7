/*
 * Base class for the app's screens: onCreate sets the layout from getContent, then calls findView,
 * initData and initView in that order, so subclasses can rely on views being found before data and
 * view setup. Each started screen other than MainActivity registers itself with MainActivity as
 * the device-state listener, and onDeviceOffline goes back to MainActivity. It also routes logging
 * through LogHelper, turns on a StrictMode thread policy that logs disk and network access, and
 * offers a dialog for renaming the device.
 */
package com.belnenex.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.client.Consts;
import com.belnenex.client.CustomApplication;
import com.belnenex.client.R;
import com.belnenex.client.callback.DeviceStateListener;
import com.belnenex.client.engine.ConfirmHelper;
import com.belnenex.client.util.ConfigUtils;
import com.belnenex.client.util.LogHelper;
import com.belnenex.client.util.Loggable;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, Loggable, DeviceStateListener {

	/**
	 * True between onStart and onStop, so subclasses can tell whether the screen is currently
	 * started.
	 */
	protected boolean isStarted;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(getContent());
		findView();
		initData();
		initView();
		// Applied after the setup hooks, so disk or network access inside them on the first screen
		// is not reported; the policy applies to the whole thread and stays for later screens.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads()
				.detectDiskWrites()
				.detectNetwork()
				.penaltyLog()
				.build());
	}

	@Override
	protected void onStart() {
		super.onStart();
		isStarted = true;
		MainActivity activity = MainActivity.getInstance();
		// Compares by simple class name, so MainActivity never registers itself; also skipped when
		// no MainActivity instance exists.
		if (!"MainActivity".equals(getClass().getSimpleName()) && activity != null) {
			activity.setDeviceStateListener(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		isStarted = false;
	}

	@Override
	public void onClick(View view) {

	}

	@Override
	public void onDeviceOffline() {
		// Starts MainActivity with a plain intent and no flags; this screen is not finished here.
		startActivity(new Intent(this, MainActivity.class));
	}

	@Override
	public void D(Object... objs) {
		LogHelper.D(objs);
	}

	@Override
	public void E(Object... objs) {
		LogHelper.E(objs);
	}

	/**
	 * With Consts.Switch.mOpenConfirmMode on, asks the current box to accept a request of this
	 * type; ConfirmHelper runs the callback on the main thread once the box allows it. With the
	 * switch off (the default), the callback runs at once, on the caller's thread.
	 */
	protected void startConfirmRequest(int type, ConfirmHelper.Callback callback) {
		if (Consts.Switch.mOpenConfirmMode) {
			// The address is that of whichever device the API reports as current at call time; the
			// task is run directly on this thread, not posted.
			new ConfirmRequestTask(this, new ConfirmHelper(this),
					BelneNexAPI.init(this).device().getCurrentDevice().getIpAddress(), type, callback).run();
		} else {
			callback.onSuccess();
		}
	}

	protected abstract int getContent();

	protected abstract void findView();

	protected abstract void initData();

	protected abstract void initView();

	/**
	 * Prefills the stored device name with the cursor at its end. The runnable runs after a
	 * non-blank name is saved, after Cancel, or after the dialog is dismissed.
	 */
	protected void showRenameDialog(final Runnable runnable) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.setting_rename_title);
		final View dialogView = View.inflate(this, R.layout.dialog_rename, null);
		final EditText etInput = (EditText) dialogView.findViewById(R.id.et_rename);
		String deviceName = ConfigUtils.getDeviceName(this);
		if (!TextUtils.isEmpty(deviceName)) {
			etInput.setText(deviceName);
			etInput.setSelection(deviceName.length());
		}
		builder.setView(dialogView);
		builder.setPositiveButton(R.string.setting_rename_save, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Trimmed, so input made only of spaces counts as empty.
				String deviceName = etInput.getText().toString().trim();
				if (TextUtils.isEmpty(deviceName)) {
					CustomApplication.toast(R.string.input_empty);
					// A blank entry shows a toast and reopens the dialog with the same runnable,
					// so it still runs whichever way the user finally leaves.
					showRenameDialog(runnable);
				} else {
					ConfigUtils.setDeviceName(BaseActivity.this, deviceName);
					if (runnable != null) {
						runnable.run();
					}
				}
			}
		});
		builder.setNegativeButton(R.string.setting_rename_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (runnable != null) {
					runnable.run();
				}
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (runnable != null) {
					runnable.run();
				}
			}
		});
		builder.show();
	}
}
