package com.belnenex.client.activity;

import android.view.View;
import android.widget.TextView;

import com.belnenex.client.R;
import com.belnenex.client.util.ConfigUtils;

/**
 * 设置界面: a back button and a row showing this phone's name. The row opens the rename dialog,
 * and the row shows the name again once the dialog closes.
 */
public class SettingActivity extends BaseActivity {

    private TextView tvName;

    @Override
    protected int getContent() {
        return R.layout.activity_setting;
    }

    @Override
    protected void findView() {
        tvName = (TextView) findViewById(R.id.tv_setting_name);
        findViewById(R.id.iv_setting_back).setOnClickListener(this);
        findViewById(R.id.rl_setting_name).setOnClickListener(this);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView() {
        tvName.setText(ConfigUtils.getDeviceName(this));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_setting_back:
                finish();
                break;
            case R.id.rl_setting_name:
                // The runnable runs once the dialog closes; after a save the name is the new one.
                showRenameDialog(new Runnable() {
                    @Override
                    public void run() {
                        tvName.setText(ConfigUtils.getDeviceName(SettingActivity.this));
                    }
                });
                break;
            default:
                break;
        }
    }
}
