/*
 * Shows the apps installed on the current device in a four-column grid; a tap starts an app and a
 * long press uninstalls it. The list comes from the AppManager singleton, which reports back
 * through onAppList. A fresh listing is requested only when the device differs from the one last
 * listed or no cached file exists; otherwise the cached file is loaded. Static fields carry the
 * last listed device and listing time across instances of this screen. Pull-to-refresh is
 * throttled to one listing per LIST_APP_PERIOD, and device commands run on a single background
 * thread.
 */
package com.belnenex.client.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.api.bean.Device;
import com.belnenex.client.CustomApplication;
import com.belnenex.client.R;
import com.belnenex.client.adapter.ProgramAdapter;
import com.belnenex.client.bean.AppItem;
import com.belnenex.client.callback.OnItemClickListener;
import com.belnenex.client.callback.OnItemLongClickListener;
import com.belnenex.client.model.AppManager;
import com.belnenex.client.util.DialogFactory;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ProgramActivity extends BaseActivity implements AppManager.Callback, OnItemClickListener,
        OnItemLongClickListener {

    /**
     * Minimum gap between two listings, 60000 ms.
     */
    public static final long LIST_APP_PERIOD = 60 * 1000L;

    /**
     * Static so they outlive each instance of this screen: the device whose apps were last listed,
     * and when that listing was requested.
     */
    private static Device sListAppsDevice;
    private static long mLastListTime;

    private RecyclerView rvProgram;
    private SwipeRefreshLayout srlProgram;

    private ProgramAdapter mProgramAdapter;
    private IDevice mDeviceManager;
    private ExecutorService mExecutorService;
    private ProgressDialog mLoadingDialog;
    private AppManager mAppManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContent() {
        return R.layout.activity_program;
    }

    @Override
    protected void findView() {
        rvProgram = (RecyclerView) findViewById(R.id.rv_program);
        srlProgram = (SwipeRefreshLayout) findViewById(R.id.srl_program);

        findViewById(R.id.iv_program_back).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        mDeviceManager = BelneNexAPI.init(this).device();
        mExecutorService = Executors.newSingleThreadExecutor();
        mAppManager = AppManager.getSingleton();
        // Registers this activity to receive list results; onDestroy clears it again.
        mAppManager.setAppCallback(this);
        mLoadingDialog = DialogFactory.getLoadingDialog(this);

        // The cache is reused only for an equal device and only if the file exists. mLastListTime
        // is not touched on this path, so the refresh throttle still counts from the last real
        // listing.
        if (sListAppsDevice != null && sListAppsDevice.equals(mDeviceManager.getCurrentDevice())
                && mAppManager.isFileExists()) {
            mAppManager.loadFromFile();
        } else {
            mLastListTime = System.currentTimeMillis();
            mAppManager.listApps(this);
            mLoadingDialog.show();
            // The device is remembered when the listing is requested, not when it succeeds.
            sListAppsDevice = mDeviceManager.getCurrentDevice();
        }
    }

    @Override
    protected void initView() {
        srlProgram.setColorSchemeResources(R.color.colorPrimary);
        srlProgram.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull 30000 ms after the last listing is refused and the spinner is hidden
                // after 1000 ms; a pull at 60000 ms or later lists again, and onAppList stops the
                // spinner.
                if (System.currentTimeMillis() - mLastListTime >= LIST_APP_PERIOD) {
                    D("onRefresh", "listApps");
                    mLastListTime = System.currentTimeMillis();
                    mAppManager.listApps(ProgramActivity.this);
                } else {
                    D("onRefresh", "notList");
                    srlProgram.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            srlProgram.setRefreshing(false);
                        }
                    }, 1000);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches this activity from the shared singleton so it no longer receives list results.
        mAppManager.setAppCallback(null);
        mExecutorService.shutdown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_program_back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(RecyclerView.Adapter adapter, final int position) {
        if (adapter == mProgramAdapter) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // startApp is a device command, so it runs on the executor and not on the UI
                    // thread.
                    mDeviceManager.startApp(mProgramAdapter.getAppItem(position).getPackageName());
                }
            });
        }
    }

    @Override
    public void onItemLongClick(RecyclerView.Adapter adapter, final int position) {
        if (adapter == mProgramAdapter) {
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    // The item is removed from the grid after the uninstall call returns, whatever
                    // its outcome, and the removal is posted to the UI thread because it changes
                    // the adapter.
                    mDeviceManager.uninstallApp(mProgramAdapter.getAppItem(position).getPackageName());
                    removeApp(position);
                }
            });
        }
    }

    @Override
    public void onAppList(boolean success, List<AppItem> appItems) {
        D("onAppList", success, appItems);
        // The dialog and the refresh spinner are cleared on both success and failure.
        mLoadingDialog.cancel();
        srlProgram.setRefreshing(false);
        if (success) {
            // A new adapter and layout manager are built on every successful listing, replacing
            // the previous grid.
            mProgramAdapter = new ProgramAdapter(this, appItems);
            mProgramAdapter.setOnItemClickListener(this);
            mProgramAdapter.setOnItemLongClickListener(this);
            rvProgram.setLayoutManager(new GridLayoutManager(this, 4));
            rvProgram.setAdapter(mProgramAdapter);
        } else {
            CustomApplication.toast(R.string.program_list_failed);
        }
    }

    private void removeApp(final int position) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgramAdapter.removeItem(position);
            }
        });
    }
}
