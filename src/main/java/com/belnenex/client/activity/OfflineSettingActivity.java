/*
 * Lets the user choose offline or online mode and, for online mode, edit the server URL. Each time
 * the screen resumes, initView reloads the saved mode and URL into the radio buttons, description
 * text and edit row. Toggling the radio group swaps the description and shows or hides the URL
 * row. The OK button writes the mode and, when the URL was changed and passes a URL or IP check,
 * the new URL, then closes the screen.
 */
package com.belnenex.client.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.belnenex.client.CustomApplication;
import com.belnenex.client.R;
import com.belnenex.client.util.CommonUtils;
import com.belnenex.client.util.LogHelper;

public class OfflineSettingActivity extends Activity implements
		RadioGroup.OnCheckedChangeListener {

	@BindView(R.id.edt_server)
	EditText edtServer;
	@BindView(R.id.btn_setting_cancel)
	Button btnCancel;
	@BindView(R.id.btn_setting_ok)
	Button btnOK;
	@BindView(R.id.tv_mode_describe)
	TextView tvDescribe;
	@BindView(R.id.rbtn_online)
	RadioButton onlineBtn;
	@BindView(R.id.rbtn_offline)
	RadioButton offlineBtn;
	@BindView(R.id.rbg_offline_switch)
	RadioGroup rbgSwitch;
	@BindView(R.id.ll_server_edit)
	LinearLayout llServerEdit;

	/**
	 * URL loaded in initView. okBtnClick compares the edited text against it, so an unchanged
	 * value is neither rechecked nor rewritten.
	 */
	private String serverUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_setting);
		ButterKnife.bind(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading here rather than in onCreate makes the screen show the saved settings again
		// every time it returns to the foreground.
		initView();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initView() {
		// The listener is attached before the buttons are checked below, so those setChecked calls
		// also run onCheckedChanged, which applies the same text and visibility.
		rbgSwitch.setOnCheckedChangeListener(this);
		serverUrl = CustomApplication.getString("belnenex_key_default_server_url",
				"http://server.example");
		edtServer.setText(serverUrl);
		// Offline is assumed when no mode has been saved yet.
		if (CustomApplication.getBoolean("belnenex_key_mode_offline", true)) {
			tvDescribe.setText(R.string.setting_offline_describe);
			offlineBtn.setChecked(true);
			onlineBtn.setChecked(false);
			// INVISIBLE rather than GONE keeps the row's space, so the layout does not shift when
			// switching modes.
			llServerEdit.setVisibility(View.INVISIBLE);
		} else {
			tvDescribe.setText(R.string.setting_online_describe);
			offlineBtn.setChecked(false);
			onlineBtn.setChecked(true);
			llServerEdit.setVisibility(View.VISIBLE);
		}
	}

	@OnClick(R.id.btn_setting_cancel)
	void cancelBtnClick() {
		finish();
	}

	@OnClick(R.id.btn_setting_ok)
	void okBtnClick() {
		if (!offlineBtn.isChecked()) {
			CommonUtils.hideSoftInput(this);
			CustomApplication.putBoolean("belnenex_key_mode_offline", false);
			String newServerUrl = edtServer.getText().toString();
			// An empty field keeps the screen open with a hint instead of finishing.
			if (TextUtils.isEmpty(newServerUrl)) {
				edtServer.setHint(R.string.setting_input_valide_server_url);
				return;
			}
			if (!TextUtils.equals(newServerUrl, serverUrl)) {
				LogHelper.D("new server not equal with before");
				String urlWithoutScheme = newServerUrl.replace("https://", "").replace("http://", "");
				if (Patterns.WEB_URL.matcher(newServerUrl).matches() || Patterns.IP_ADDRESS.matcher(urlWithoutScheme).matches()) {
					LogHelper.D("is validate url.....");
					CustomApplication.putString("belnenex_key_default_server_url",
							edtServer.getText().toString());
				} else {
					LogHelper.E("is invalidate url.....");
				}
			}
		} else {
			CustomApplication.putBoolean("belnenex_key_mode_offline", true);
		}
		finish();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.rbtn_offline:
			llServerEdit.setVisibility(View.INVISIBLE);
			// Moves the cursor after the last character of the URL text.
			edtServer.setSelection(edtServer.getText().length());
			tvDescribe.setText(R.string.setting_offline_describe);
			break;
		case R.id.rbtn_online:
			tvDescribe.setText(R.string.setting_online_describe);
			llServerEdit.setVisibility(View.VISIBLE);
			break;
		}
	}

}
