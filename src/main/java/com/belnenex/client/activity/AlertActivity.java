/*
 * Screen that fills the activity_alert layout and shows a fixed default title and message;
 * initData sets nothing, so those defaults are what appear, and the two buttons are looked up but
 * given no listener here.
 */
package com.belnenex.client.activity;

import android.widget.Button;
import android.widget.TextView;

import com.belnenex.client.R;

public class AlertActivity extends BaseActivity {

	private String mTitle = "请求失败";
	private String mMessage = "网络异常，请重新申请";

	private TextView tvMessage;

	private Button btnPositive;
	private Button btnNegative;

	@Override
	protected int getContent() {
		return R.layout.activity_alert;
	}

	@Override
	protected void findView() {
		tvMessage = (TextView) findViewById(R.id.tv_alert_message);
		btnPositive = (Button) findViewById(R.id.btn_alert_positive);
		btnNegative = (Button) findViewById(R.id.btn_alert_negative);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void initView() {
		setTitle(mTitle);
		tvMessage.setText(mMessage);
	}
}
