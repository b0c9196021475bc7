/*
 * Remote-control screen that turns the phone into a mouse, a touch panel, or a D-pad and keyboard
 * for a connected device, using the BelneNexAPI event, sensor and device managers. One of three
 * panels is shown according to mMode. That mode comes from the stored preference, may be
 * overridden by the launching intent, and changes when ModeActivity returns a result. Key, text
 * and click sends go through a single-thread executor, so they leave the UI thread in order, while
 * mouse and slide motion is forwarded directly from touch listeners. Typed text is streamed as
 * composing text and committed after a quiet period through mHandler, and the motion sensor
 * listens only in mouse mode while the screen is resumed.
 */
package com.belnenex.client.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.api.IEvent;
import com.belnenex.api.ISensor;
import com.belnenex.api.callback.TouchCallback;
import com.belnenex.client.Consts;
import com.belnenex.client.CustomApplication;
import com.belnenex.client.R;
import com.belnenex.client.view.KeysButton;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 远程控制
public class ControlActivity extends BaseActivity {

    /**
     * Modes passed to IEvent.sendInputText: composing text is sent on every edit, and commit text
     * is sent when MSG_CLEAR_TEXT flushes the field.
     */
    public static final int MODE_SEND_COMPOSING_TEXT = 0;
    public static final int MODE_SEND_COMMIT_TEXT = 1;

    /**
     * The what code of the delayed message that commits and clears etKey; it is cancelled before
     * each edit and in onDestroy.
     */
    public static final int MSG_CLEAR_TEXT = 1;

    /**
     * Current panel, one of ModeActivity.MODE_MOUSE, MODE_TOUCH or MODE_KEY; it also decides
     * whether setSensorWatch touches the sensor at all.
     */
    private int mMode;
    private InputMethodManager mInputMethodManager;

    /**
     * A single worker thread, so key, text and click sends run off the UI thread and reach the
     * device in submission order; it is shut down in onDestroy.
     */
    private ExecutorService mExecutorService;
    private IEvent mEventManager;
    private ISensor mSensorManager;
    private IDevice mDeviceManager;
    private Vibrator mVibrator;

    private ImageView ivMore;
    /**
     * Built lazily by showMorePopup and set back to null by cancelMorePopup, so after a cancel it
     * is rebuilt with the current device type.
     */
    private PopupWindow mMorePopup;

    // 模式 鼠标
    private RelativeLayout rlMouse;
    private ImageView ivMouse;
    private ImageView ivMouseSlide;
    private TextView tvMouseTip;

    // 模式 触屏
    private RelativeLayout rlTouch;
    private ImageView ivTouch;
    private ImageView ivTouchSlide;
    private TextView btnLeft;
    private TextView btnRight;
    private TextView btnSingle;

    // 模式 DPAD
    private RelativeLayout rlKey;
    private KeysButton kbKeys;
    private EditText etKey;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CLEAR_TEXT:
                    sendInputText(MODE_SEND_COMMIT_TEXT, 0, etKey.getText().toString());
                    etKey.setText(null);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContent() {
        return R.layout.activity_control;
    }

    @Override
    protected void findView() {
        ivMore = (ImageView) findViewById(R.id.iv_control_more);
        rlMouse = (RelativeLayout) findViewById(R.id.rl_control_mouse);
        rlTouch = (RelativeLayout) findViewById(R.id.rl_control_touch);
        rlKey = (RelativeLayout) findViewById(R.id.rl_control_key);
        ivMouse = (ImageView) findViewById(R.id.iv_control_mouse);
        ivMouseSlide = (ImageView) findViewById(R.id.iv_control_mouse_slide);
        tvMouseTip = (TextView) findViewById(R.id.tv_control_mouse_tip);
        ivTouch = (ImageView) findViewById(R.id.iv_control_touch);
        ivTouchSlide = (ImageView) findViewById(R.id.iv_control_touch_slide);
        btnSingle = (TextView) findViewById(R.id.tv_control_touch_single);
        btnLeft = (TextView) findViewById(R.id.tv_control_touch_left);
        btnRight = (TextView) findViewById(R.id.tv_control_touch_right);
        kbKeys = (KeysButton) findViewById(R.id.kb_control_keys);
        etKey = (EditText) findViewById(R.id.et_control_key);
        findViewById(R.id.iv_control_back).setOnClickListener(this);
        findViewById(R.id.iv_control_keyboard).setOnClickListener(this);
        findViewById(R.id.iv_control_volume_down).setOnClickListener(this);
        findViewById(R.id.iv_control_volume_up).setOnClickListener(this);
        findViewById(R.id.iv_control_key_menu).setOnClickListener(this);
        findViewById(R.id.iv_control_key_home).setOnClickListener(this);
        findViewById(R.id.iv_control_key_back).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // The saved mode is the default, and an EXTRA_SELECT_MODE in the launching intent
        // overrides it, as DocumentActivity does to open the touch panel.
        mMode = CustomApplication.getInt(Consts.KEY_CONTROL_MODE, ModeActivity.MODE_MOUSE);
        mMode = getIntent().getIntExtra(Consts.EXTRA_SELECT_MODE, mMode);
        // This only toggles panel visibility, so it can run before the API managers below exist,
        // but it needs the views looked up in findView.
        setControlMode();

        mEventManager = BelneNexAPI.init(this).event();
        mSensorManager = BelneNexAPI.init(this).sensor();
        mDeviceManager = BelneNexAPI.init(this).device();
        mSensorManager.setSensitivity(0.05f);
        mExecutorService = Executors.newSingleThreadExecutor();

        mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    protected void initView() {
        // Any device not reported as Windows gets the Android layout: one click button instead of
        // left and right buttons.
        setDeviceType(!mDeviceManager.isDeviceWindows());

        // The sensor manager itself receives the pad's touches; the callback below only adds UI
        // feedback around them.
        ivMouse.setOnTouchListener(mSensorManager);
        mSensorManager.setTouchCallback(new TouchCallback() {
            @Override
            public void onTouchEvent(MotionEvent event) {
                switch (event.getAction()) {
                    // A press hides the keyboard and highlights the pad; a release or cancel gives
                    // a short vibration and removes the highlight.
                    case MotionEvent.ACTION_DOWN:
                        setSoftInput(false);
                        ivMouse.setSelected(true);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        vibrate();
                        ivMouse.setSelected(false);
                        break;
                    default:
                        break;
                }
            }
        });
        ivMore.setOnClickListener(this);

        ivTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSoftInput(false);
                // Motion is forwarded directly on the UI thread, not through the executor,
                // together with the pad's measured size; returning false leaves the event to the
                // view's own handling.
                sendMouseEvent(event, ivTouch.getMeasuredWidth(), ivTouch.getMeasuredHeight());
                return false;
            }
        });

        ivMouseSlide.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSoftInput(false);
                // Both slide strips share sendSlideEvent, and each passes its own measured size.
                sendSlideEvent(event, ivMouseSlide.getMeasuredWidth(), ivMouseSlide.getMeasuredHeight());
                return false;
            }
        });
        ivTouchSlide.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                setSoftInput(false);
                sendSlideEvent(event, ivTouchSlide.getMeasuredWidth(), ivTouchSlide.getMeasuredHeight());
                return false;
            }
        });

        btnSingle.setOnClickListener(this);
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
        kbKeys.setButtonClickListener(new KeysButton.ButtonClickListener() {
            @Override
            public void onButtonClick(int index) {
                // Every key press hides the keyboard first; indexes other than the five known ones
                // send nothing.
                setSoftInput(false);
                // 1-5: 上、下、左、右、确定
                switch (index) {
                    case KeysButton.INDEX_TOP:
                        vibrate();
                        sendKeyEvent(KeyEvent.KEYCODE_DPAD_UP);
                        break;
                    case KeysButton.INDEX_BOTTOM:
                        vibrate();
                        sendKeyEvent(KeyEvent.KEYCODE_DPAD_DOWN);
                        break;
                    case KeysButton.INDEX_LEFT:
                        vibrate();
                        sendKeyEvent(KeyEvent.KEYCODE_DPAD_LEFT);
                        break;
                    case KeysButton.INDEX_RIGHT:
                        vibrate();
                        sendKeyEvent(KeyEvent.KEYCODE_DPAD_RIGHT);
                        break;
                    case KeysButton.INDEX_CENTER:
                        vibrate();
                        sendKeyEvent(KeyEvent.KEYCODE_ENTER);
                        break;
                    default:
                        break;
                }
            }
        });
        etKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cancels any pending flush, so the commit only happens once the user has stopped
                // typing for CLEAR_TEXT_TIMEOUT.
                mHandler.removeMessages(MSG_CLEAR_TEXT);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends the whole current field as composing text, with s.length() - count as the
                // length argument. For example, typing c after ab gives s of abc and count 1, so
                // the length is 2.
                sendInputText(MODE_SEND_COMPOSING_TEXT, s.length() - count, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only a non-empty field schedules the flush, which keeps the clear done by the
                // handler from rescheduling itself.
                if (s.length() > 0) {
                    mHandler.sendEmptyMessageDelayed(MSG_CLEAR_TEXT, Consts.CLEAR_TEXT_TIMEOUT);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sensor listening follows the visible lifecycle. Android delivers onActivityResult before
        // onResume, so a mode picked in ModeActivity is already in mMode here.
        setSensorWatch(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This unregisters only while in mouse mode. A switch away from mouse happens in
        // onActivityResult, after this pause, so the listener is not left registered.
        setSensorWatch(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending flush so the handler cannot read etKey or submit to the executor after
        // shutdown; shutdown still lets sends that are already queued finish.
        mHandler.removeMessages(MSG_CLEAR_TEXT);
        mExecutorService.shutdown();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Consts.REQUEST_SELECT_MODE && resultCode == RESULT_OK && data != null) {
            mMode = data.getIntExtra(Consts.EXTRA_SELECT_MODE, ModeActivity.MODE_MOUSE);
            setControlMode();
            CustomApplication.putInt(Consts.KEY_CONTROL_MODE, mMode);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true consumes the key, so the system does not also act on it.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
                sendKeyEvent(KeyEvent.KEYCODE_ENTER);
                setSoftInput(false);
                break;
            case KeyEvent.KEYCODE_DEL:
                // With an empty field, delete goes to the remote device; otherwise it falls
                // through to the default, so the field edits locally and the TextWatcher streams
                // the change.
                if (etKey.getText().length() <= 0) {
                    sendKeyEvent(KeyEvent.KEYCODE_DEL);
                    break;
                }
                // 输入框有内容时交给系统处理
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Every click except the keyboard button hides the soft keyboard, including clicks on
        // popup items, which are routed here as well.
        if (id != R.id.iv_control_keyboard) {
            setSoftInput(false);
        }
        switch (id) {
            case R.id.iv_control_more:
                showMorePopup(!mDeviceManager.isDeviceWindows());
                break;
            case R.id.iv_control_volume_down:
                vibrate();
                sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
                break;
            case R.id.iv_control_volume_up:
                vibrate();
                sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
                break;
            case R.id.iv_control_key_menu:
                vibrate();
                sendKeyEvent(KeyEvent.KEYCODE_MENU);
                break;
            case R.id.iv_control_key_home:
                vibrate();
                sendKeyEvent(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.iv_control_key_back:
                vibrate();
                sendKeyEvent(KeyEvent.KEYCODE_BACK);
                break;
            // The single Android button and the Windows left button both send a plain click.
            case R.id.tv_control_touch_single:
            case R.id.tv_control_touch_left:
                vibrate();
                sendClickEvent();
                break;
            case R.id.tv_control_touch_right:
                vibrate();
                sendRightClickEvent();
                break;
            // Switch window leaves the popup open, while the mode and desktop items close it.
            case R.id.tv_more_window:
                vibrate();
                sendSwitchWindow();
                break;
            case R.id.tv_more_mode:
                cancelMorePopup();
                // The current mode goes along as EXTRA_SELECT_MODE, and the choice comes back
                // through onActivityResult under REQUEST_SELECT_MODE.
                Intent modeIntent = new Intent(this, ModeActivity.class);
                modeIntent.putExtra(Consts.EXTRA_SELECT_MODE, mMode);
                startActivityForResult(modeIntent, Consts.REQUEST_SELECT_MODE);
                break;
            case R.id.tv_more_desktop:
                cancelMorePopup();
                sendKeyEvent(KeyEvent.KEYCODE_HOME);
                break;
            case R.id.iv_control_keyboard:
                setSoftInput(true);
                break;
            case R.id.iv_control_back:
                finish();
                break;
            default:
                break;
        }
    }

    // 设置设备类型
    private void setDeviceType(boolean isAndroid) {
        // Each branch sets all three buttons plus the image and tip, so calling it again switches
        // cleanly between the one-button and two-button layouts.
        if (isAndroid) {
            ivMouse.setImageResource(R.drawable.ic_mouse1);
            tvMouseTip.setText(R.string.control_mouse_tip_03);
            btnLeft.setVisibility(View.GONE);
            btnRight.setVisibility(View.GONE);
            btnSingle.setVisibility(View.VISIBLE);
        } else {
            ivMouse.setImageResource(R.drawable.ic_mouse2);
            tvMouseTip.setText(R.string.control_mouse_tip_02);
            btnSingle.setVisibility(View.GONE);
            btnLeft.setVisibility(View.VISIBLE);
            btnRight.setVisibility(View.VISIBLE);
        }
    }

    // 显示弹窗
    private void showMorePopup(boolean isAndroid) {
        // The popup is built once and reused, so the state of the switch-window item reflects
        // isAndroid at build time until cancelMorePopup discards it. On Android that item is
        // dimmed to half opacity and made unclickable.
        if (mMorePopup == null) {
            View popupView = View.inflate(this, R.layout.popup_more, null);
            TextView tvMoreWindow = (TextView) popupView.findViewById(R.id.tv_more_window);
            tvMoreWindow.setOnClickListener(this);
            tvMoreWindow.setClickable(!isAndroid);
            tvMoreWindow.setAlpha(isAndroid ? 0.5f : 1.0f);
            popupView.findViewById(R.id.tv_more_mode).setOnClickListener(this);
            popupView.findViewById(R.id.tv_more_desktop).setOnClickListener(this);
            mMorePopup = new PopupWindow(this);
            mMorePopup.setContentView(popupView);
            mMorePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            mMorePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable, together with a non-null background, lets a touch outside the popup or
            // the back key dismiss it.
            mMorePopup.setFocusable(true);
            mMorePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Placed from the top-right corner of the window that holds ivMore, offset by 20 and 200
        // pixels.
        mMorePopup.showAtLocation(ivMore, Gravity.TOP | Gravity.RIGHT, 20, 200);
    }

    private void cancelMorePopup(){
        if (mMorePopup != null) {
            mMorePopup.dismiss();
            mMorePopup = null;
        }
    }

    // 初始化控制模式
    private void setControlMode() {
        // Shows exactly one of the three panels; an unknown mode leaves visibility as it was.
        switch (mMode) {
            case ModeActivity.MODE_MOUSE:
                rlTouch.setVisibility(View.GONE);
                rlKey.setVisibility(View.GONE);
                rlMouse.setVisibility(View.VISIBLE);
                break;
            case ModeActivity.MODE_TOUCH:
                rlMouse.setVisibility(View.GONE);
                rlKey.setVisibility(View.GONE);
                rlTouch.setVisibility(View.VISIBLE);
                break;
            case ModeActivity.MODE_KEY:
                rlMouse.setVisibility(View.GONE);
                rlTouch.setVisibility(View.GONE);
                rlKey.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    // 发送鼠标移动事件
    private void sendMouseEvent(MotionEvent event, int width, int height) {
        // Runs on the calling UI thread, unlike the executor-based sends below.
        mEventManager.sendMouseEvent(event, width, height, 1.5f);
    }

    // 发送滑动事件
    private void sendSlideEvent(MotionEvent event, int width, int height) {
        mEventManager.sendSlideEvent(event, true, width, height);
    }

    // 发送按键值
    private void sendKeyEvent(final int keyCode) {
        // Queued on the single worker, so rapid presses reach the device in press order.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                mEventManager.sendKeyEvent(keyCode);
            }
        });
    }

    // 设置SoftInput
    private void setSoftInput(boolean show) {
        if (show) {
            // Showing targets etKey, so typed text reaches its TextWatcher; hiding goes through
            // etKey's window token.
            mInputMethodManager.showSoftInput(etKey, 0);
        } else {
            mInputMethodManager.hideSoftInputFromWindow(etKey.getWindowToken(), 0);
        }
    }

    // 发送输入信息
    private void sendInputText(final int mode, final int length, final String content) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                mEventManager.sendInputText(mode, length, content);
            }
        });
    }

    // 监听摇动事件
    private void setSensorWatch(boolean start) {
        // Only mouse mode uses the sensor; in the other modes both start and stop do nothing.
        if (mMode == ModeActivity.MODE_MOUSE) {
            if (start) {
                mSensorManager.registerListener();
            } else {
                mSensorManager.unregisterListener();
            }
        }
    }

    // 点击
    private void sendClickEvent() {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                mEventManager.sendClickEvent();
            }
        });
    }

    // 右击
    private void sendRightClickEvent() {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                mEventManager.sendRightClickEvent();
            }
        });
    }

    // 切换窗口
    private void sendSwitchWindow() {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                mEventManager.sendSwitchWindow();
            }
        });
    }

    // 震动
    private void vibrate() {
        // A 100 ms buzz as feedback for presses and pad releases.
        mVibrator.vibrate(100L);
    }
}
