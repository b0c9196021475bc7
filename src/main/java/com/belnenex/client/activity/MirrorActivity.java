/*
 * Mirrors a remote screen over UDP and sends input back to it. A receive thread reads datagrams
 * from one socket and passes those whose leading int is 1 to JpgHelper, and the decodeJpg callback
 * keeps only the newest frame in a small queue. A display thread decodes that frame with
 * BitmapFactory and posts to mHandler, which sets it on the ImageView on the main thread. Until
 * the first datagram arrives, the receive loop calls b.a itself at most every 100 ms; after that,
 * mHandler repeats the call every 100 ms. onStart stops any running mirror before starting a new
 * one, onStop stops it, and touches, volume keys and tool-bar buttons go out through BelneNexAPI's
 * event interface.
 */
package com.belnenex.client.activity;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ecloud.belnenex.JpgHelper;
import com.ecloud.belnenex.JpgHelperCallback;
import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.utils.LogHelper;
import com.belnenex.api.utils.b;
import com.belnenex.client.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class MirrorActivity extends BaseActivity {

    /**
     * Gap in milliseconds between b.a calls. The receive loop uses it for its own check, and the
     * MSG_GET_SCREEN_CAP rescheduling uses it as its delay.
     */
    private static final long MIN_PERFRAME_PERIOD = 100L;

    /** 显示图像 */
    public static final int MSG_DISPLAY_IMAGE = 0;
    /** 请求获取屏幕截图 */
    public static final int MSG_GET_SCREEN_CAP = 2;

    //--------------------------------------初始化的变量-------------------------------

    /** 画面展示视图 */
    private ImageView ivDisplayImage;
    /** 根视图 */
    private RelativeLayout rlRootView;
    /** 展开控制栏按钮 */
    private ImageButton ibToolsOut;
    /** 镜像控制 */
    private LinearLayout llTools;

    //----------------------------------非界面相关变量---------------------------------

    /** 当前的IP地址 */
    private String mIpAddress;
    /** Jpg包处理类 */
    private JpgHelper mJpgHelper = new JpgHelper();
    /** 管理UDP通信 */
    private DatagramSocket mDatagramSocket;
    /** 图像显示线程 */
    private Thread mDisplayImageThread;
    /** 图像接收线程 */
    private Thread mReceiveImageThread;

    /** 图像数据 */
    private BlockingQueue<ByteArrayOutputStream> mBitmapDataQueue;

    /** 图像截图 */
    private Bitmap mScreenBitmap;
    /** 是否停止镜像 */
    private volatile boolean mStopMirror;
    /** 上一帧的时间 */
    private long mLastFrameTime;

    private BelneNexAPI mBelneNexAPI;

    /**
     * The no-argument Handler binds to the Looper of the thread that creates the activity, the
     * main thread. Both worker threads post here, so the ImageView is only touched on the main
     * thread.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_DISPLAY_IMAGE:// 显示图像
                // mScreenBitmap is overwritten by the display thread. This message shows whatever
                // bitmap is current when it is handled, so a frame replaced before then is never
                // shown.
                if (ivDisplayImage != null && mScreenBitmap != null) {
                    ivDisplayImage.setImageBitmap(mScreenBitmap);
                }
                break;

            case MSG_GET_SCREEN_CAP:// 获取截屏
                // Each handling calls b.a and posts itself again 100 ms later, so the chain
                // repeats until stopTVMirror removes the pending message. It also updates
                // mLastFrameTime, which the receive loop reads.
                if (mDatagramSocket != null) {
                    b.a(mDatagramSocket, mIpAddress);
                    mLastFrameTime = System.currentTimeMillis();
                    sendMessageDelayed(obtainMessage(MSG_GET_SCREEN_CAP),
                            MIN_PERFRAME_PERIOD);
                }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mBelneNexAPI and mIpAddress are assigned before super.onCreate so they are already set
        // when the base activity runs.
        mBelneNexAPI = BelneNexAPI.init(this);
        mIpAddress = getIntent().getStringExtra("com.ecloud.belnenex.extra.IP_ADDRESS");

        // The StrictMode thread policy applies to the calling thread, here the main thread.
        // permitAll allows disk and network operations on it, including the b.a calls that
        // mHandler makes with the socket.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        LogHelper.isDebug = true;

        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getContent() {
        return R.layout.belnenex_activity_tv_mirror;
    }

    @Override
    protected void findView() {
        ivDisplayImage = (ImageView) findViewById(R.id.belnenex_iv_tv_mirror);
        rlRootView = (RelativeLayout) findViewById(R.id.belnenex_rl_tv_mirror);
        ibToolsOut = (ImageButton) findViewById(R.id.belnenex_ib_tv_mirror_out);
        llTools = (LinearLayout) findViewById(R.id.belnenex_ll_tv_mirror_tools);

        // The activity itself is the click listener; onClick dispatches all five buttons by view
        // id.
        ibToolsOut.setOnClickListener(this);
        findViewById(R.id.belnenex_ib_tv_mirror_in).setOnClickListener(this);
        findViewById(R.id.belnenex_ib_tv_mirror_close).setOnClickListener(this);
        findViewById(R.id.belnenex_ib_tv_mirror_home).setOnClickListener(this);
        findViewById(R.id.belnenex_ib_tv_mirror_back).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // The capacity is 2, but decodeJpg clears the queue before each offer, so at most one
        // frame waits and old frames never build a backlog.
        mBitmapDataQueue = new ArrayBlockingQueue<ByteArrayOutputStream>(2);
        mJpgHelper.setJpgHelperCallback(new JpgHelperCallback() {

            @Override
            public void sendPacket(byte[] jpgbuffer, SocketAddress socketAddress) {

            }

            @Override
            public void decodeJpg(int rotation, ByteArrayOutputStream bos,
                    boolean needDecode, String ip) {
                if (needDecode) {
                    // bos is copied into a new stream of the same initial size, so the queued
                    // frame is a separate object from the one the caller passed in. When
                    // needDecode is false the buffer is ignored.
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(
                            bos.size());
                    try {
                        bos.writeTo(baos);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Clearing first leaves room for offer, which does not block; the display
                    // thread then always takes the latest frame.
                    mBitmapDataQueue.clear();
                    mBitmapDataQueue.offer(baos);
                }
            }
        });
    }

    @Override
    protected void initView() {
        // Every touch on the root layout is forwarded together with the default display's width
        // and height in pixels. Returning true consumes ACTION_DOWN, which is what makes Android
        // deliver the gesture's later MOVE and UP events to this listener.
        rlRootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                mBelneNexAPI.event().sendTouchEvent(event,
                        wm.getDefaultDisplay().getWidth(),
                        wm.getDefaultDisplay().getHeight());
                return true;
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Stopping first makes a repeated onStart harmless: the previous threads are joined before
        // new ones are created, so at most one pair uses the socket and the queue.
        stopTVMirror();
        startTVMirror();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // While the activity is not visible, both threads and the repeating b.a calls are halted;
        // the socket stays open for the next onStart.
        stopTVMirror();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Later starts reuse the socket, so it is closed only here.
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the two volume keys are forwarded. super.onKeyDown still runs for them, so the
        // phone's own volume handling happens as well.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mBelneNexAPI.event().sendKeyEvent(keyCode);
        }
        return super.onKeyDown(keyCode, event);
    }

    /** 开始接收 */
    private void startReceiveThread() {

        // The socket is created once and reused across restarts. If the constructor throws,
        // mDatagramSocket stays null, and the receive thread started below returns at once.
        if (mDatagramSocket == null) {
            try {
                mDatagramSocket = new DatagramSocket();
                // With no data, receive throws SocketTimeoutException after 100 ms. That is an
                // IOException caught in the loop, so the loop wakes at least that often to check
                // mStopMirror and the timing.
                mDatagramSocket.setSoTimeout(100);
                // 修改接收数据大小为最初的两倍
                mDatagramSocket.setReceiveBufferSize(mDatagramSocket
                        .getReceiveBufferSize() * 2);
                // 请求对方发送镜像
                b.a(mDatagramSocket, mIpAddress);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }
        mReceiveImageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Process.setThreadPriority(Process.myTid(),
                        Process.THREAD_PRIORITY_URGENT_DISPLAY);
                if (mDatagramSocket != null) {
                    boolean isImageMsgSent = false;
                    // One 1450-byte buffer is reused for every datagram; a longer datagram is cut
                    // to 1450 bytes by DatagramSocket.
                    byte[] packet = new byte[1450];
                    while (true) {
                        if (mStopMirror) {
                            return;
                        }
                        DatagramPacket datagramPacket = new DatagramPacket(
                                packet, packet.length);

                        // 表示超过最小的间隔，或者第一次接收镜像
                        if (System.currentTimeMillis() - mLastFrameTime >= MIN_PERFRAME_PERIOD
                                || mLastFrameTime == 0) {
                            if (!isImageMsgSent) {
                                b.a(mDatagramSocket, mIpAddress);
                                mLastFrameTime = System.currentTimeMillis();
                            }
                        }

                        try {
                            mDatagramSocket.receive(datagramPacket);
                            // The int at offset 0 picks the packet type, and only code 1 goes to
                            // unpack. Other datagrams are skipped, but they still count as the
                            // first arrival below.
                            int packetCode = JpgHelper.byteArray2Int(packet, 0);
                            if (packetCode == 1) {
                                mJpgHelper.unpack(null, packet);
                            }
                            // 收到数据后，改由Handler定时请求截屏
                            if (!isImageMsgSent && !mHandler.hasMessages(MSG_GET_SCREEN_CAP)) {
                                mHandler.sendEmptyMessage(MSG_GET_SCREEN_CAP);
                                isImageMsgSent = true;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
        mReceiveImageThread.start();
    }

    /** 结束接收 */
    private void stopReceiveThread() {
        if (mReceiveImageThread != null) {
            mStopMirror = true;
            // interrupt does not unblock DatagramSocket.receive; the loop stops on mStopMirror
            // once the 100 ms timeout expires. join waits for that, so a quick restart does not
            // leave two threads reading the socket.
            mReceiveImageThread.interrupt();
            try {
                mReceiveImageThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** 启动图像显示线程 */
    private void startDisplayThread() {
        mDisplayImageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // take blocks until a frame is queued, so decoding stays off the main thread. If
                // decodeByteArray cannot decode the bytes it returns null, and the handler then
                // skips setImageBitmap. Exceptions are caught inside the loop, so the thread ends
                // only through mStopMirror.
                Process.setThreadPriority(Process.myTid(),
                        Process.THREAD_PRIORITY_URGENT_DISPLAY);
                while (true) {
                    if (mStopMirror) {
                        return;
                    }
                    try {
                        ByteArrayOutputStream baos = mBitmapDataQueue.take();
                        byte[] ba = baos.toByteArray();
                        mScreenBitmap = BitmapFactory.decodeByteArray(ba, 0,
                                ba.length);
                        mHandler.sendEmptyMessage(MSG_DISPLAY_IMAGE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mDisplayImageThread.start();
    }

    /** 结束图像显示 */
    private void stopDisplayThread() {
        if (mDisplayImageThread != null) {
            mStopMirror = true;
            // interrupt wakes a blocked take. The InterruptedException is caught inside the loop,
            // which then sees mStopMirror and returns, letting join finish; otherwise join would
            // wait for another frame.
            mDisplayImageThread.interrupt();
            try {
                mDisplayImageThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /** 开始电视镜像 */
    private void startTVMirror() {
        // Reset before any thread starts, because both loops return as soon as they read true.
        mStopMirror = false;

        startReceiveThread();

        startDisplayThread();
    }

    /** 停止电视镜像 */
    private void stopTVMirror() {
        mStopMirror = true;

        // Removing the pending message ends mHandler's chain of b.a calls.
        mHandler.removeMessages(MSG_GET_SCREEN_CAP);

        stopReceiveThread();
        stopDisplayThread();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.belnenex_ib_tv_mirror_out:
            showToolsAnim(true);
            break;
        case R.id.belnenex_ib_tv_mirror_in:
            showToolsAnim(false);
            break;
        case R.id.belnenex_ib_tv_mirror_close:
            // finish goes on to onStop and onDestroy, which stop the mirror and close the socket.
            finish();
            break;
        case R.id.belnenex_ib_tv_mirror_home:
            // Home and Back are sent to the remote side and are not acted on locally.
            mBelneNexAPI.event().sendKeyEvent(KeyEvent.KEYCODE_HOME);
            break;
        case R.id.belnenex_ib_tv_mirror_back:
            mBelneNexAPI.event().sendKeyEvent(KeyEvent.KEYCODE_BACK);
            break;
        }
    }

 // 显示控制界面
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showToolsAnim(boolean isOut) {
        // Showing animates translationX from the bar's measured width to 0; before the bar has
        // been measured that width is 0, so it appears without sliding. Hiding reverses the slide,
        // and the open button comes back after 250 ms, the animation's duration.
        if (isOut) {
            ibToolsOut.setVisibility(View.GONE);
            ObjectAnimator.ofFloat(llTools, "translationX",
                    llTools.getMeasuredWidth(), 0).setDuration(250)
                    .start();
        } else {
            ObjectAnimator.ofFloat(llTools, "translationX", 0,
                    llTools.getMeasuredWidth()).setDuration(250).start();
            ibToolsOut.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ibToolsOut.setVisibility(View.VISIBLE);
                }
            }, 250);
        }
    }
}
