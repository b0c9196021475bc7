/*
 * Drives the client's home screen: entering a numeric code to connect to a receiving device,
 * switching between the connection panels, opening the feature activities, and starting or
 * stopping screen casting. Connection work runs on a single-thread executor in a fixed order
 * (connectDevice, then authPassword, then sayHello). Results come back through mHandler, which
 * sets mConnectState and calls updateConnectPage to choose the visible panel. Cast changes arrive
 * through onCastStateChanged and onActivityResult, and mCastState records whether a stop was
 * expected so the right dialog appears. While connected, a HeartBeatThread runs and tries one
 * reconnect when the device goes offline, disconnecting if that reconnect fails.
 */
package com.belnenex.client.activity;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.api.IMedia;
import com.belnenex.api.IScreen;
import com.belnenex.api.bean.Device;
import com.belnenex.api.callback.ConnectDeviceCallback;
import com.belnenex.api.utils.BelneNexException;
import com.belnenex.client.Consts;
import com.belnenex.client.CustomApplication;
import com.belnenex.client.R;
import com.belnenex.client.callback.DeviceStateListener;
import com.belnenex.client.callback.MediaStateListener;
import com.belnenex.client.engine.ConfirmHelper;
import com.belnenex.client.engine.HeartBeatThread;
import com.belnenex.client.receiver.CastStateListener;
import com.belnenex.client.service.MediaService;
import com.belnenex.client.util.CommonUtils;
import com.belnenex.client.util.ConfigUtils;
import com.belnenex.client.view.CircleBar;
import com.belnenex.client.view.InputView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends BaseActivity implements MediaStateListener, CastStateListener.Callback {
    /**
     * Message codes posted to mHandler from executor threads; either one ends the connecting
     * state.
     */
    public static final int MSG_CONNECT_SUCCESS = 1;
    public static final int MSG_CONNECT_FAILED = 2;
    /**
     * Connection states held in mConnectState; for each one, updateConnectPage shows exactly one
     * of the network, connect, connecting or main panels.
     */
    public static final int STATE_NO_NETWORK = 0;
    public static final int STATE_CONNECT = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECT_ERROR = 3;
    public static final int STATE_CONNECTED = 4;
    /**
     * Cast states held in mCastState: CAST_INIT marks a start just requested, CAST_CONNECT a
     * running cast, and CAST_DISCONNECT a stop the user asked for, so onCastStateChanged shows no
     * dialog for a user-requested stop.
     */
    public static final int CAST_INIT = 0;
    public static final int CAST_CONNECT = 1;
    public static final int CAST_DISCONNECT = 2;

    private ViewGroup vgNetwork;
    private ViewGroup vgConnect;
    private ViewGroup vgConnecting;
    private ViewGroup vgConnected;
    private ViewGroup vgMain;
    private ViewGroup vgMultiSingle;
    private TextView tvConnectWifi;
    private TextView tvConnectState;
    private InputView ivConnectCode;
    private TextView btnConnectCancel;
    private ImageView ivShowItems;
    private CircleBar cbProgress;
    private TextView btnDisconnect;
    private ImageView ivCastState;
    private TextView tvCastState;
    private TextView btnCastStart;
    private TextView btnCastStop;

    private IDevice mDeviceManager;
    private IScreen mScreenManager;
    private IMedia mMediaManager;
    private MediaService mMediaService;
    private DeviceStateListener mDeviceStateListener;
    private Toast mExitToast;

    private AlertDialog mInterruptDialog;
    private CastStateListener mCastStateListener;
    private Vibrator mVibrator;

    private HeartBeatThread mHeartBeatThread;
    /**
     * Full measured height of the connect panel, captured after the first layout pass. It is the
     * open height that vgConnected animates to and from, and it stays 0 until then.
     */
    private int mLayoutHeight;
    /**
     * Starts as STATE_CONNECT, but updateConnectPage forces STATE_NO_NETWORK whenever Wi-Fi is not
     * connected.
     */
    private int mConnectState = STATE_CONNECT;
    private int mCastState = CAST_INIT;
    /**
     * A feature item tapped while casting, kept until the cast stops so onCastStateChanged can
     * replay the tap; it is cleared on cancel and on disconnect.
     */
    private View mClickView;
    /**
     * One worker thread, so the connect, password check and hello requests run strictly one after
     * another.
     */
    private ExecutorService mExecutorService;

    /**
     * Set in onCreate and cleared in onDestroy, so getInstance returns null when no instance is
     * alive.
     */
    private static MainActivity sInstance;

    public static MainActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
    }

    @Override
    protected int getContent() {
        return R.layout.activity_main;
    }

    @Override
    protected void findView() {
        vgNetwork = (ViewGroup) findViewById(R.id.vg_main_network);
        vgConnect = (ViewGroup) findViewById(R.id.vg_main_connect);
        vgConnecting = (ViewGroup) findViewById(R.id.vg_main_connecting);
        vgMain = (ViewGroup) findViewById(R.id.vg_main);
        tvConnectWifi = (TextView) findViewById(R.id.tv_main_connect_wifi);
        tvConnectState = (TextView) findViewById(R.id.tv_main_connect_state);
        ivConnectCode = (InputView) findViewById(R.id.iv_main_connect_code);
        btnConnectCancel = (TextView) findViewById(R.id.tv_main_connect_cancel);
        vgConnected = (ViewGroup) findViewById(R.id.vg_main_connected);
        ivShowItems = (ImageView) findViewById(R.id.iv_main_show_items);
        cbProgress = (CircleBar) findViewById(R.id.cb_main_media);
        btnDisconnect = (TextView) findViewById(R.id.tv_main_disconnect);
        ivCastState = (ImageView) findViewById(R.id.iv_main_cast_state);
        tvCastState = (TextView) findViewById(R.id.tv_main_cast_state);
        btnCastStart = (TextView) findViewById(R.id.tv_main_cast_start);
        btnCastStop = (TextView) findViewById(R.id.tv_main_cast_stop);

        vgMultiSingle = (ViewGroup) findViewById(R.id.vg_main_multi);

        findViewById(R.id.rl_main_media).setOnClickListener(this);
        findViewById(R.id.rl_main_photo).setOnClickListener(this);
        findViewById(R.id.rl_main_document).setOnClickListener(this);
        findViewById(R.id.rl_main_camera).setOnClickListener(this);
        findViewById(R.id.rl_main_control).setOnClickListener(this);
        findViewById(R.id.rl_main_program).setOnClickListener(this);
        findViewById(R.id.rl_main_mirror).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_0).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_1).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_2).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_3).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_4).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_5).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_6).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_7).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_8).setOnClickListener(this);
        findViewById(R.id.tv_main_connect_9).setOnClickListener(this);
        findViewById(R.id.iv_main_connect_delete).setOnClickListener(this);
        findViewById(R.id.iv_main_multi_close).setOnClickListener(this);
        findViewById(R.id.tv_main_setting).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        mExecutorService = Executors.newSingleThreadExecutor();
        // Each manager is fetched through its own BelneNexAPI.init(this) call.
        mDeviceManager = BelneNexAPI.init(this).device();
        mScreenManager = BelneNexAPI.init(this).screen();
        mMediaManager = BelneNexAPI.init(this).media();
        Intent intent = new Intent(this, MediaService.class);
        // The service reference arrives later in mServiceConnection, so mMediaService stays null
        // until then and every use of it checks for null.
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
        mCastStateListener = CastStateListener.getSingleton();
        // The cast listener is a shared singleton; this activity registers as a callback here and
        // unregisters in onDestroy.
        mCastStateListener.initListener(this);
        mCastStateListener.registerCallback(this);
        mExitToast = Toast.makeText(this, R.string.click_to_exit, Toast.LENGTH_SHORT);

        // From Android 6.0, drawing over other apps needs a permission the user grants, so the
        // system settings page for this package is opened when it is missing; if that page cannot
        // be started, the error is only printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
            try {
                Intent overlayIntent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivity(overlayIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initView() {
        btnConnectCancel.setOnClickListener(this);
        btnDisconnect.setOnClickListener(this);
        ivShowItems.setOnClickListener(this);
        btnCastStart.setOnClickListener(this);
        btnCastStop.setOnClickListener(this);
        // Shows the initial panel before measurement, while mLayoutHeight is still 0.
        updateConnectPage();
        // post runs after the view has been laid out, so getMeasuredHeight returns the real
        // height; updateNetworkState then refreshes the Wi-Fi name and the panel.
        vgConnect.post(new Runnable() {
            @Override
            public void run() {
                mLayoutHeight = vgConnect.getMeasuredHeight();
                updateNetworkState();
            }
        });
        // When the InputView reports a finished code, that code goes straight to connectDevice.
        ivConnectCode.setFinishCallback(new InputView.FinishCallback() {
            @Override
            public void onInputFinish(String code) {
                connectDevice(code);
            }
        });

        // Screen casting is not offered below Android 5.0: the start button is dimmed here, and
        // onClick refuses it with a toast.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            btnCastStart.setAlpha(0.5f);
            tvCastState.setText(R.string.main_cast_not_support);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener is removed before unbinding, so the service no longer calls back into this
        // destroyed activity.
        if (mMediaService != null)
            mMediaService.unregisterMediaStateListener(this);
        unbindService(mServiceConnection);
        // disconnectDevice tears down media, mirroring and the heartbeat only if a device is still
        // connected.
        disconnectDevice();
        mScreenManager.stopScreenMirror(this);
        mCastStateListener.unregisterCallback(this);
        mExecutorService.shutdown();
        sInstance = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        D("onActivityResult", resultCode, data);
        // The screen-capture result is handed to the screen manager. True means casting began;
        // false leaves the cast stopped and offers a retry dialog, which only appears while a
        // device is connected.
        if (mScreenManager.setScreenMirrorData(this, requestCode, resultCode, data, null)) {
            setCastState(true);
        } else {
            setCastState(false);
            showCastRetry();
        }
    }

    @Override
    public void onBackPressed() {
        // A selected ivShowItems means the item page is showing, so back goes toward exit;
        // otherwise the first back press brings the item page up.
        if (ivShowItems.isSelected())
            exitApp();
        else
            showItemsPage(true, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_main_setting:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.iv_main_show_items:
                // Toggles between the item page and the connected panel; the selection state of
                // ivShowItems tracks which one is shown.
                showItemsPage(!ivShowItems.isSelected(), false);
                break;
            case R.id.tv_main_disconnect:
                disconnectDevice();
                updateConnectPage();
                break;
            case R.id.tv_main_connect_cancel:
                // Cancels a connection in progress, calling disconnectDevice with null as the
                // device name, and returns the page to code entry.
                mDeviceManager.cancelConnect();
                mDeviceManager.disconnectDevice(null);
                mConnectState = STATE_CONNECT;
                updateConnectPage();
                break;
            case R.id.iv_main_multi_close:
                vgMultiSingle.setVisibility(View.GONE);
                break;
            case R.id.tv_main_cast_start:
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CustomApplication.toast(R.string.main_cast_unsupported, Build.VERSION.SDK_INT);
                    break;
                }
                // Casting starts only after ConfirmHelper reports success. mCastState is reset to
                // CAST_INIT so that a failed start leads onCastStateChanged to offer a retry. If
                // the cast service is already running, the paused mirror is continued instead of
                // started anew.
                startConfirmRequest(ConfirmHelper.Type.CAST, new ConfirmHelper.Callback() {
                    @Override
                    public void onSuccess() {
                        mCastState = CAST_INIT;
                        if (CommonUtils.isServiceRunning(MainActivity.this, Consts.CAST_SERVICE_NAME)) {
                            mScreenManager.continueScreenMirror(MainActivity.this);
                        } else {
                            mScreenManager.startScreenMirror(MainActivity.this, false);
                        }
                    }
                });
                break;
            case R.id.tv_main_cast_stop:
                // Marks the stop as user-requested, so onCastStateChanged shows neither the retry
                // nor the interrupt dialog.
                mCastState = CAST_DISCONNECT;
                mScreenManager.pauseScreenMirror(MainActivity.this);
                break;
            default:
                // Any other id is tried as a keypad key first, then as a feature item.
                if (!onInputClick(v)) {
                    onItemClick(v);
                }
                break;
        }
    }

    /**
     * Returns true when the view is a keypad key, after appending its digit (or deleting the last
     * one) and vibrating. Returning false lets onClick pass the view on to onItemClick.
     */
    public boolean onInputClick(View v) {
        switch (v.getId()) {
            case R.id.tv_main_connect_1:
                ivConnectCode.addNumber(1);
                break;
            case R.id.tv_main_connect_2:
                ivConnectCode.addNumber(2);
                break;
            case R.id.tv_main_connect_3:
                ivConnectCode.addNumber(3);
                break;
            case R.id.tv_main_connect_4:
                ivConnectCode.addNumber(4);
                break;
            case R.id.tv_main_connect_5:
                ivConnectCode.addNumber(5);
                break;
            case R.id.tv_main_connect_6:
                ivConnectCode.addNumber(6);
                break;
            case R.id.tv_main_connect_7:
                ivConnectCode.addNumber(7);
                break;
            case R.id.tv_main_connect_8:
                ivConnectCode.addNumber(8);
                break;
            case R.id.tv_main_connect_9:
                ivConnectCode.addNumber(9);
                break;
            case R.id.tv_main_connect_0:
                ivConnectCode.addNumber(0);
                break;
            case R.id.iv_main_connect_delete:
                ivConnectCode.deleteNumber();
                break;
            default:
                return false;
        }
        // Reached only for handled keys, because the default case returns early.
        vibrate();
        return true;
    }

    private void onItemClick(View v) {
        // While casting, a feature tap is parked in mClickView and the user is asked to stop
        // casting first; the tap is replayed once the cast stops.
        if (ivCastState.isSelected()) {
            mClickView = v;
            showCastCancel();
        } else {
            switch (v.getId()) {
                case R.id.rl_main_media:
                    startActivity(new Intent(this, MediaActivity.class));
                    break;
                case R.id.rl_main_photo:
                    startActivity(new Intent(this, PhotoActivity.class));
                    break;
                case R.id.rl_main_document:
                    startActivity(new Intent(this, DocumentActivity.class));
                    break;
                case R.id.rl_main_camera:
                    startActivity(new Intent(this, CameraActivity.class));
                    break;
                case R.id.rl_main_control:
                    // Remote control opens only after ConfirmHelper confirms.
                    startConfirmRequest(ConfirmHelper.Type.CONTROL, new ConfirmHelper.Callback() {
                        @Override
                        public void onSuccess() {
                            startActivity(new Intent(MainActivity.this, ControlActivity.class));
                        }
                    });
                    break;
                case R.id.rl_main_program:
                    startActivity(new Intent(this, ProgramActivity.class));
                    break;
                case R.id.rl_main_mirror: {
                    // Mirroring needs a connected device, because that device's IP address is
                    // passed to MirrorActivity under the extra key below.
                    if (!mDeviceManager.isDeviceConnect()) {
                        CustomApplication.toast(R.string.device_not_connected);
                        return;
                    }
                    Intent intent = new Intent(this, MirrorActivity.class);
                    intent.putExtra("com.ecloud.belnenex.extra.IP_ADDRESS", mDeviceManager.getCurrentDevice().getIpAddress());
                    startActivity(intent);
                    overridePendingTransition(R.anim.belnenex_zoom_enter, R.anim.belnenex_zoom_exit);
                    break;
                }
            }
        }
    }

    @Override
    public void onStateChanged(int state) {

    }

    @Override
    public void onProgressChanged(int progress, int duration) {
        // Progress is drawn as an angle out of 360. For example, progress 30 of duration 120 gives
        // 30 * 360 / 120 = 90. Zero or negative values hide the bar.
        if (progress > 0 && duration > 0) {
            cbProgress.setVisibility(View.VISIBLE);
            cbProgress.setProgress(progress * 360 / duration);
        } else
            cbProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCastStateChanged(boolean start) {
        // The panel always follows the new state, but setCastState(false) leaves mCastState
        // unchanged, so the switch below can tell why the cast stopped.
        setCastState(start);
        if (!start) {
            switch (mCastState) {
                // A stop while still in CAST_INIT means the start failed, so a retry is offered.
                case CAST_INIT:
                    if (mDeviceManager.isDeviceConnect())
                        showCastRetry();
                    break;
                // A stop during a running cast was not asked for. The interrupt dialog appears
                // when isStarted is true; otherwise only a toast is shown. A CAST_DISCONNECT stop
                // shows nothing.
                case CAST_CONNECT:
                    if (mDeviceManager.isDeviceConnect()) {
                        if (isStarted) {
                            showCastInterrupt();
                        } else {
                            CustomApplication.toast(R.string.main_cast_interrupt);
                        }
                    }
                    break;
            }
        }
        // A parked feature tap is replayed once casting has ended. Because ivCastState is no
        // longer selected, onItemClick now opens the activity.
        if (!start && mClickView != null) {
            onClick(mClickView);
            mClickView = null;
        }
    }

    /**
     * Shows one panel per mConnectState and hides the rest; ivShowItems is visible only once
     * connected.
     */
    private void updateConnectPage() {
        // A missing Wi-Fi connection overrides any stored state, including STATE_CONNECTED.
        if (!CommonUtils.isWifiConnected(this))
            mConnectState = STATE_NO_NETWORK;
        switch (mConnectState) {
            case STATE_NO_NETWORK:
                ivShowItems.setVisibility(View.GONE);
                vgConnect.setVisibility(View.GONE);
                vgConnecting.setVisibility(View.GONE);
                vgMain.setVisibility(View.GONE);
                vgNetwork.setVisibility(View.VISIBLE);
                break;
            case STATE_CONNECT:
                ivShowItems.setVisibility(View.GONE);
                vgNetwork.setVisibility(View.GONE);
                vgConnecting.setVisibility(View.GONE);
                vgMain.setVisibility(View.GONE);
                vgConnect.setVisibility(View.VISIBLE);
                tvConnectState.setTextColor(0xFF525960);
                tvConnectState.setText(R.string.main_not_connect);
                break;
            case STATE_CONNECTING:
                ivShowItems.setVisibility(View.GONE);
                vgNetwork.setVisibility(View.GONE);
                vgConnect.setVisibility(View.GONE);
                vgMain.setVisibility(View.GONE);
                vgConnecting.setVisibility(View.VISIBLE);
                break;
            case STATE_CONNECT_ERROR:
                ivShowItems.setVisibility(View.GONE);
                vgNetwork.setVisibility(View.GONE);
                vgConnecting.setVisibility(View.GONE);
                vgMain.setVisibility(View.GONE);
                vgConnect.setVisibility(View.VISIBLE);
                tvConnectState.setTextColor(Color.RED);
                tvConnectState.setText(R.string.main_connect_error);
                break;
            case STATE_CONNECTED:
                ivShowItems.setVisibility(View.VISIBLE);
                vgNetwork.setVisibility(View.GONE);
                vgConnect.setVisibility(View.GONE);
                vgConnecting.setVisibility(View.GONE);
                vgMain.setVisibility(View.VISIBLE);
                // On connection the connected panel opens and, through autoJump, collapses again
                // after SHOW_ITEMS_TIMEOUT to reveal the items.
                showItemsPage(false, true);
                break;
        }
    }

    /**
     * With show true, vgConnected collapses from mLayoutHeight to 0 and ivShowItems is marked
     * selected; with show false, it expands from 0 to mLayoutHeight. Both animate over
     * DEVICE_ANIM_TIME by rewriting the layout height on each frame.
     */
    private void showItemsPage(boolean show, boolean autoJump) {
        if (show) {
            ivShowItems.setSelected(true);
            ValueAnimator animator = ValueAnimator.ofInt(mLayoutHeight, 0);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The height is set on the existing layout params, and requestLayout is needed
                    // for the new height to be applied.
                    vgConnected.getLayoutParams().height = (int) animation.getAnimatedValue();
                    vgConnected.requestLayout();
                }
            });
            animator.setDuration(Consts.DEVICE_ANIM_TIME).start();
        } else {

            ivShowItems.setSelected(false);
            ValueAnimator animator = ValueAnimator.ofInt(0, mLayoutHeight);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    vgConnected.getLayoutParams().height = (int) animation.getAnimatedValue();
                    vgConnected.requestLayout();
                }
            });
            animator.setDuration(Consts.DEVICE_ANIM_TIME).start();
            // The delayed collapse is posted on ivShowItems and runs once SHOW_ITEMS_TIMEOUT has
            // passed.
            if (autoJump) {
                ivShowItems.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showItemsPage(true, false);
                    }
                }, Consts.SHOW_ITEMS_TIMEOUT);
            }
        }
    }

    /**
     * The null check skips calls made before findView has bound the views. Either branch resets
     * mConnectState, so a call returns the page to code entry or to the no-network panel.
     */
    public void updateNetworkState() {
        if (tvConnectWifi != null) {
            if (CommonUtils.isWifiConnected(this)) {
                tvConnectWifi.setText(CommonUtils.getCurrentWifi(this));
                mConnectState = STATE_CONNECT;
                updateConnectPage();
            } else {
                tvConnectWifi.setText(R.string.main_no_network);
                mConnectState = STATE_NO_NETWORK;
                updateConnectPage();
            }
        }
    }

    /**
     * Switches to the connecting panel at once, then connects on the executor. The connect call
     * gets the address that CommonUtils.ipDecode derives from the entered code, plus this device's
     * configured name.
     */
    private void connectDevice(final String code) {
        D("connectDevice", code);
        mConnectState = STATE_CONNECTING;
        updateConnectPage();
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                mDeviceManager.connectDevice(CommonUtils.ipDecode(MainActivity.this, code), ConfigUtils.getDeviceName(MainActivity.this), new ConnectDeviceCallback() {
                    @Override
                    public void onSuccess(Device device) {
                        D("connectDeviceSuccess", device);
                        // The same code is then checked as a password. authPassword queues on the
                        // same single-thread executor, so it runs after this task ends.
                        authPassword(code);
                    }

                    @Override
                    public void onError(BelneNexException e) {
                        D("connectDeviceError", e);
                        // Failures are posted to mHandler, which updates the views on the main
                        // thread.
                        mHandler.sendEmptyMessage(MSG_CONNECT_FAILED);
                    }
                });
            }
        });

    }

    /**
     * Both outcomes go through mHandler; only a true result from authPassword counts as a
     * connected device.
     */
    private void authPassword(final String code) {
        D("authPassword", code);
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean result = mDeviceManager.authPassword(code);
                D("authPassword", result);
                if (result) {
                    mHandler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(MSG_CONNECT_FAILED);
                }
            }
        });
    }

    /**
     * Queued after a successful password check, on the same executor.
     */
    private void sayHello() {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                mDeviceManager.sayHello(ConfigUtils.getDeviceName(MainActivity.this));
            }
        });
    }

    /**
     * Even when no device is connected, the UI returns to code entry and any parked tap is
     * dropped; the teardown below runs only for a live connection.
     */
    private void disconnectDevice() {
        mConnectState = STATE_CONNECT;
        updateConnectPage();
        mClickView = null;
        if (mDeviceManager.isDeviceConnect()) {
            mScreenManager.pauseScreenMirror(this);
            mMediaManager.stopMedia();
            cbProgress.setVisibility(View.INVISIBLE);
            // Clears the service's current item, with true as the second argument.
            if (mMediaService != null)
                mMediaService.setFileItem(null, true);
            stopHeartBeatCheck();
            mDeviceManager.disconnectDevice(ConfigUtils.getDeviceName(this));
        }
    }

    /**
     * onItemClick checks the selection state of ivCastState to decide whether a tap must wait for
     * the cast to stop. Only the true branch changes mCastState.
     */
    private void setCastState(boolean isCasting) {
        ivCastState.setSelected(isCasting);
        if (isCasting) {
            mCastState = CAST_CONNECT;
            tvCastState.setText(R.string.main_casted);
            btnCastStart.setVisibility(View.GONE);
            btnCastStop.setVisibility(View.VISIBLE);
        } else {
            tvCastState.setText(R.string.main_not_cast);
            btnCastStop.setVisibility(View.GONE);
            btnCastStart.setVisibility(View.VISIBLE);
        }
    }

    private void showCastCancel() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialog_cast_cancel_title);
        builder.setMessage(R.string.dialog_cast_cancel_message);
        // Confirming stops the cast through the same path as the stop button; the parked tap then
        // replays from onCastStateChanged.
        builder.setPositiveButton(R.string.dialog_cast_cancel_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.onClick(btnCastStop);
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining forgets the parked tap, so a later stop does not open it.
                mClickView = null;
            }
        });
        builder.show();
    }

    private void showCastRetry() {
        // Offered only while a device is connected; a retry goes through the normal start path,
        // confirmation included.
        if (mDeviceManager.isDeviceConnect()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_cast_retry_title);
            builder.setMessage(R.string.dialog_cast_retry_message);
            builder.setPositiveButton(R.string.dialog_cast_retry_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.onClick(btnCastStart);
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.show();
        }
    }

    private void showCastInterrupt() {
        // The dialog is built once and reused, and the isShowing check keeps repeated interrupts
        // from opening it twice.
        if (mInterruptDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.dialog_cast_interrupt_title);
            builder.setMessage(R.string.dialog_cast_interrupt_message);
            builder.setPositiveButton(R.string.dialog_cast_interrupt_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MainActivity.this.onClick(btnCastStart);
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            mInterruptDialog = builder.create();
        }
        if (!mInterruptDialog.isShowing()) {
            mInterruptDialog.show();
        }
    }

    /**
     * Binding delivers the MediaService through its binder, and this activity then registers for
     * the progress updates that drive cbProgress.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            D("MainActivity", "onServiceConnected");
            mMediaService = ((MediaService.MediaBinder) service).getService();
            mMediaService.registerMediaStateListener(MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            D("MainActivity", "onServiceDisconnected");
            // Cleared so that later calls skip the service while it is gone.
            mMediaService = null;
        }
    };

    /**
     * This listener is told when a reconnect after a heartbeat failure fails.
     */
    public void setDeviceStateListener(DeviceStateListener listener) {
        mDeviceStateListener = listener;
    }

    /**
     * While the exit toast is on screen its view has a parent, so a second back press in that time
     * finishes the activity; otherwise the toast is shown first.
     */
    private void exitApp() {
        if (mExitToast.getView().getParent() == null)
            mExitToast.show();
        else
            finish();
    }

    /**
     * Created with the no-argument constructor while the activity is constructed, so it handles
     * messages on the main thread's looper and can touch views.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CONNECT_SUCCESS:
                    // The entered digits are cleared on both outcomes, so the next attempt starts
                    // empty.
                    ivConnectCode.clearNumbers();
                    mConnectState = STATE_CONNECTED;
                    updateConnectPage();
                    // After connecting, a hello is queued and the heartbeat begins.
                    sayHello();
                    startHeartBeatCheck();
                    break;
                case MSG_CONNECT_FAILED:
                    ivConnectCode.clearNumbers();
                    mConnectState = STATE_CONNECT_ERROR;
                    updateConnectPage();
                    break;
            }
        }
    };

    /**
     * Any running heartbeat is stopped first, so at most one heartbeat thread runs; synchronized
     * keeps start and stop from interleaving across threads.
     */
    private synchronized void startHeartBeatCheck() {
        stopHeartBeatCheck();
        mHeartBeatThread = new HeartBeatThread(mDeviceManager, new HeartBeatThread.Callback() {
            @Override
            public void onDeviceOffline() {
                E("onDeviceOffline", mDeviceManager.isDeviceConnect());
                // A reconnect is tried only while the manager still reports a connection. If that
                // reconnect fails, the code acts like the disconnect button, shows a toast and
                // notifies mDeviceStateListener.
                if (mDeviceManager.isDeviceConnect()) {
                    mDeviceManager.connectDevice(ConfigUtils.getDeviceName(MainActivity.this), new ConnectDeviceCallback() {
                        @Override
                        public void onSuccess(Device device) {
                            D("connectDeviceSuccess", device);
                        }

                        @Override
                        public void onError(BelneNexException e) {
                            D("connectDeviceError", e);
                            onClick(btnDisconnect);
                            CustomApplication.toast(R.string.device_offline);
                            if (mDeviceStateListener != null) {
                                mDeviceStateListener.onDeviceOffline();
                            }
                        }
                    });
                }
            }
        });
        mHeartBeatThread.startRunning();
    }

    private synchronized void stopHeartBeatCheck() {
        if (mHeartBeatThread != null) {
            mHeartBeatThread.stopRunning();
            mHeartBeatThread = null;
        }
    }

    private void vibrate() {
        // Vibrates for 100 milliseconds as keypad feedback.
        mVibrator.vibrate(100);
    }

}
