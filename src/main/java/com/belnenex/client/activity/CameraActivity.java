/*
 * Streams the phone's camera preview to the connected device as JPEG frames over UDP, and offers
 * flash, pinch zoom, tap-to-focus and a quality toggle. The camera is opened in onStart and
 * released in onStop. The surface callbacks start and stop the preview, and each preview frame
 * replaces mYuvImage. When the user starts live and the confirm request succeeds, startCameraLive
 * opens a fresh datagram socket and starts CameraLiveThread, which compresses the newest frame at
 * mQuality and passes it to JpgHelper, whose callback sends 1450-byte packets. mHandler on the UI
 * thread blinks the elapsed-time label while live runs and fades the zoom label.
 */
package com.belnenex.client.activity;

import android.annotation.SuppressLint;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.camera.JpgHelper;
import com.belnenex.camera.JpgHelperCallback;
import com.belnenex.client.Consts;
import com.belnenex.client.CustomApplication;
import com.belnenex.client.R;
import com.belnenex.client.engine.ConfirmHelper;
import com.belnenex.client.util.CommonUtils;
import com.belnenex.client.view.CameraView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;

/**
 * The UI thread writes mYuvImage, mQuality and mRotation, and CameraLiveThread reads them while
 * live runs.
 */
public class CameraActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    public static final int MSG_CAMERA_LIVE = 1;
    public static final int MSG_HIDE_ZOOM = 2;
    public static final int QUALITY_HIGH = 90;
    public static final int QUALITY_NORMAL = 60;

    /**
     * Static, so it outlives this activity instance. It is set true only after live starts and
     * false only when the user stops it, and surfaceCreated uses it to resume live.
     */
    private static boolean isLiveStarted;

    private CameraView svPreview;
    private ImageView ivFlash;
    private ImageView ivControl;
    private TextView tvZoom;
    private TextView btnQuality;
    private TextView tvDuration;
    private IDevice mDeviceManager;
    private ViewGroup vgMultiSingle;

    private YuvImage mYuvImage;
    private byte[] mJpgBuffer;
    private Camera mCamera;
    private JpgHelper mJpgHelper;
    private DatagramSocket mDatagramSocket;
    private CameraLiveThread mCameraLiveThread;
    private InetAddress mInetAddress;

    /**
     * These are requested sizes until setPreviewSize replaces them with the nearest supported
     * size. They then size each YuvImage and the JPEG crop rect, so they must match the real
     * preview size.
     */
    private int mPreviewWidth = 1280;
    private int mPreviewHeight = 720;

    /**
     * JPEG quality from 0 to 100, passed to compressToJpeg for every frame; the quality button
     * switches it between 90 and 60.
     */
    private int mQuality = QUALITY_HIGH;
    /**
     * Rotation in degrees sent with every frame; startPreview sets it.
     */
    private int mRotation;
    private long mStartTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected int getContent() {
        return R.layout.activity_camera;
    }

    @Override
    protected void findView() {
        svPreview = (CameraView) findViewById(R.id.sv_camera);
        ivFlash = (ImageView) findViewById(R.id.iv_camera_flash);
        ivControl = (ImageView) findViewById(R.id.iv_camera_control);
        tvDuration = (TextView) findViewById(R.id.tv_camera_duration);
        tvZoom = (TextView) findViewById(R.id.tv_camera_zoom);
        btnQuality = (TextView) findViewById(R.id.tv_camera_quality);
        vgMultiSingle = (ViewGroup) findViewById(R.id.vg_camera_multi);

        findViewById(R.id.tv_camera_cancel).setOnClickListener(this);
        findViewById(R.id.iv_camera_multi_close).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // Registers this activity for surface events, so surfaceCreated and surfaceDestroyed drive
        // the preview.
        mDeviceManager = BelneNexAPI.init(this).device();
        svPreview.getHolder().addCallback(this);

        // Scratch buffer for JpgHelper, the same size as the fixed 1450-byte datagrams sent below.
        mJpgBuffer = new byte[1450];
        mJpgHelper = new JpgHelper();
        mJpgHelper.setJpgHelperCallback(new JpgHelperCallback() {

            @Override
            public void sendPacket(byte[] packet) {
                // Both fields are null until startCameraLive succeeds for the first time. Until
                // then, packets are dropped silently.
                if (mDatagramSocket != null && mInetAddress != null) {
                    // The length is always 1450 whatever the packet holds. A send failure,
                    // including one on a socket closed by stopCameraLive, is only printed.
                    DatagramPacket sendPacket = new DatagramPacket(packet, 1450, mInetAddress, 48689);
                    try {
                        mDatagramSocket.send(sendPacket);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void decodeJpg(int messageId, byte[] buffer, boolean flipX, String version) {

            }
        });
    }

    @Override
    protected void initView() {
        ivFlash.setOnClickListener(this);
        ivControl.setOnClickListener(this);
        btnQuality.setOnClickListener(this);
        svPreview.setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        E("CameraActivity", "onStart");
        initCamera();
        // Runs after initCamera. If opening the camera failed, mCamera is null and this does
        // nothing.
        setPreviewSize(mPreviewWidth, mPreviewHeight);
    }

    @Override
    protected void onStop() {
        super.onStop();
        E("CameraActivity", "onStop");
        // Stops live before the camera is released. isLiveStarted is left as it is so a later
        // surfaceCreated can resume; that restart also starts the blinking again.
        stopCameraLive();
        mHandler.removeMessages(MSG_CAMERA_LIVE);
        // Guarded because initCamera may have failed and left mCamera null.
        if (checkCamera()) {
            stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_camera_cancel:
                finish();
                break;
            case R.id.iv_camera_multi_close:
                vgMultiSingle.setVisibility(View.GONE);
                break;
            case R.id.iv_camera_flash:
                setFlashLight(!ivFlash.isSelected());
                break;
            case R.id.tv_camera_quality:
                // Selected means normal quality (60). Unselected means high quality (90), the
                // default.
                if (btnQuality.isSelected()) {
                    mQuality = QUALITY_HIGH;
                    btnQuality.setSelected(false);
                    btnQuality.setText(R.string.camera_quality_high);
                } else {
                    mQuality = QUALITY_NORMAL;
                    btnQuality.setSelected(true);
                    btnQuality.setText(R.string.camera_quality_normal);
                }
                break;
            case R.id.sv_camera:
                autoFocus();
                break;
            case R.id.iv_camera_control:
                if (!mDeviceManager.isDeviceConnect()) {
                    CustomApplication.toast(R.string.device_not_connected);
                }
                // A selected control button means live is running. This branch stops it, clears
                // the resume flag, ends the blinking and resets the duration label.
                if (ivControl.isSelected()) {
                    isLiveStarted = false;
                    stopCameraLive();
                    mHandler.removeMessages(MSG_CAMERA_LIVE);
                    btnQuality.setVisibility(View.GONE);
                    ivControl.setSelected(false);
                    tvDuration.setSelected(false);
                    tvDuration.setText(R.string.camera_zero);
                } else {
                    startConfirmRequest(ConfirmHelper.Type.CAMERA, new ConfirmHelper.Callback() {
                        @Override
                        public void onSuccess() {
                            // Live state and the UI change only if the socket, address and thread
                            // all started. On failure the button stays unselected.
                            if (startCameraLive()) {
                                mStartTime = System.currentTimeMillis();
                                mHandler.sendEmptyMessage(MSG_CAMERA_LIVE);
                                btnQuality.setVisibility(View.VISIBLE);
                                ivControl.setSelected(true);
                                isLiveStarted = true;
                            }
                        }
                    });
                }
                break;
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CAMERA_LIVE:
                    // Toggling selection every 500 ms makes the label blink. The message re-posts
                    // itself until removeMessages stops it, and the text shows the time elapsed
                    // since mStartTime.
                    tvDuration.setSelected(!tvDuration.isSelected());
                    tvDuration.setText(CommonUtils.formatDuration("HH:mm:ss", System.currentTimeMillis() - mStartTime));
                    sendEmptyMessageDelayed(MSG_CAMERA_LIVE, 500);
                    break;
                case MSG_HIDE_ZOOM:
                    // Fades the zoom label out over 800 ms. fillAfter keeps it invisible until
                    // showZoom clears the animation.
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(800);
                    animation.setFillAfter(true);
                    tvZoom.startAnimation(animation);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        E("CameraActivity", "surfaceCreated");
        if (checkCamera()) {
            try {
                mCamera.setPreviewDisplay(holder);
                startPreview();
                // Goes through the same click handler, so the confirm request runs again before
                // live restarts. The button is unselected first, so the click starts live; it
                // stays selected when this instance comes back from the background.
                if (isLiveStarted) {
                    ivControl.setSelected(false);
                    onClick(ivControl);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        E("CameraActivity", "surfaceChanged");
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        E("CameraActivity", "surfaceDestroyed");
        // Turns the torch off and clears the last frame. getImageData then returns null, and the
        // live thread skips packing until new frames arrive.
        setFlashLight(false);
        stopPreview();
        mYuvImage = null;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Keeps only the newest frame; the live thread reads this field from its own thread. Width
        // and height are the preview size setPreviewSize chose.
        mYuvImage = new YuvImage(data, ImageFormat.NV21, mPreviewWidth, mPreviewHeight, null);
    }

    /**
     * 初始化摄像头
     */
    private void initCamera() {
        try {
            // Camera.open() throws when access is denied and returns null when there is no
            // back-facing camera, so both cases are handled.
            mCamera = Camera.open();
        } catch (Exception e) {
            CustomApplication.toast(R.string.camera_permission);
            finish();
            return;
        }
        if (!checkCamera()) {
            CustomApplication.toast(R.string.camera_null);
            finish();
        } else {
            Camera.Parameters parameter = mCamera.getParameters();
            // Passes the zoom limits to the view. Each pinch change then sets the zoom index,
            // shows the ratio and refocuses.
            svPreview.setZoomSupported(parameter.isZoomSupported());
            svPreview.setZoomRatios(parameter.getZoomRatios());
            svPreview.setZoomIndex(parameter.getZoom());
            svPreview.setZoomChangeCallback(new CameraView.ZoomChangeCallback() {
                @Override
                public void onZoomChanged(int index, int ratio) {
                    D("onZoomChanged", index, ratio);
                    setZoomIndex(index);
                    showZoom(ratio);
                    autoFocus();
                }
            });
        }
    }

    /**
     * 开启相机预览
     */
    private void startPreview() {
        if (checkCamera()) {
            // Stopping first lets this be called while a preview is already running, as in a
            // surface re-creation.
            mCamera.stopPreview();
            mCamera.setPreviewCallback(this);
            int degree = getDisplayDegrees();
            // mRotation is (360 - degree) % 360. For example, a display orientation of 90 gives
            // 270, and 0 and 180 map to themselves.
            switch (degree) {
                case 0:
                    mRotation = 0;
                    break;
                case 90:
                    mRotation = 270;
                    break;
                case 180:
                    mRotation = 180;
                    break;
                case 270:
                    mRotation = 90;
                    break;
            }
            mCamera.setDisplayOrientation(degree);
            mCamera.startPreview();
        }
    }

    private int getDisplayDegrees() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        D("getDisplayDegrees", rotation);
        // The degree is (90 - screen rotation) mod 360. For example, ROTATION_0 gives 90, and
        // ROTATION_180 gives 90 - 180 = -90, which becomes 270.
        int degree = 90;
        switch (rotation) {
            case Surface.ROTATION_90:
                degree = 0;
                break;
            case Surface.ROTATION_180:
                degree = 270;
                break;
            case Surface.ROTATION_270:
                degree = 180;
                break;
        }
        return degree;
    }

    /**
     * 停止预览
     */
    private void stopPreview() {
        if (checkCamera()) {
            mCamera.stopPreview();
            mCamera.setPreviewCallback(null);
        }
    }

    /**
     * 设置预览尺寸
     */
    private void setPreviewSize(int width, int height) {
        if (checkCamera()) {
            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
            // Picks the supported size whose pixel count is closest to the request, and on ties
            // keeps the first. For 1280x720 (921600 pixels), 960x720 (diff 230400) beats 1920x1080
            // (diff 1152000).
            int minDiff = Integer.MAX_VALUE;
            Camera.Size select = null;
            for (Camera.Size size : sizes) {
                int diff = Math.abs((size.width * size.height) - (width * height));
                if (diff < minDiff) {
                    minDiff = diff;
                    select = size;
                }
            }
            // select stays null only when the supported list is empty. The fields then keep their
            // requested values.
            if (select != null) {
                parameters.setPreviewSize(select.width, select.height);
                mCamera.setParameters(parameters);
                mPreviewWidth = select.width;
                mPreviewHeight = select.height;
            }
        }
    }

    /**
     * 自动对焦
     */
    private void autoFocus() {
        if (checkCamera()) {
            Camera.Parameters parameters = mCamera.getParameters();
            String mode = parameters.getFocusMode();

            // Only the auto and macro focus modes need an explicit autoFocus call. Continuous or
            // fixed modes are left alone, and the result is ignored.
            if (Camera.Parameters.FOCUS_MODE_AUTO.equals(mode)
                    || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode)) {
                mCamera.autoFocus(null);
            }
        }
    }

    /**
     * 设置缩放级别
     */
    private void setZoomIndex(int index) {
        if (checkCamera()) {
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setZoom(index);
            mCamera.setParameters(parameters);
        }
    }

    /**
     * 显示缩放比例
     */
    private void showZoom(int ratio) {
        mHandler.removeMessages(MSG_HIDE_ZOOM);
        tvZoom.clearAnimation();
        // Zoom ratios come in hundredths, so 150 shows as 1.5. The pending hide is reset, so the
        // label stays up for the full timeout after the last change.
        tvZoom.setText(getString(R.string.camera_zoom, ratio / 100F));
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_ZOOM, Consts.HIDE_ZOOM_TIMEOUT);
    }

    /**
     * 设置闪光灯开关
     */
    private void setFlashLight(boolean open) {
        if (checkCamera()) {
            Camera.Parameters parameters = mCamera.getParameters();
            // Torch mode keeps the flash lit during preview. The icon state follows only when a
            // camera exists.
            parameters.setFlashMode(open ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
            ivFlash.setSelected(open);
        }
    }

    private boolean checkCamera() {
        return mCamera != null;
    }

    private byte[] getImageData() {
        byte[] data = null;
        // Read once: surfaceDestroyed may clear the field on the UI thread meanwhile.
        YuvImage yuvImage = mYuvImage;
        if (yuvImage != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Compresses the whole preview frame. The rect uses the current preview size, which
            // must match the size the frame was built with.
            Rect rect = new Rect(0, 0, mPreviewWidth, mPreviewHeight);
            yuvImage.compressToJpeg(rect, mQuality, baos);
            data = baos.toByteArray();
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;
    }

    private boolean startCameraLive() {
        boolean success = false;
        if (mDeviceManager.isDeviceConnect()) {
            // Closes any socket left from an earlier run before making a new one.
            if (mDatagramSocket != null) {
                mDatagramSocket.disconnect();
                mDatagramSocket.close();
            }
            try {
                mDatagramSocket = new DatagramSocket();
                // 64 KiB send buffer for bursts of packets from one frame.
                mDatagramSocket.setSendBufferSize(65536);
            } catch (SocketException e) {
                e.printStackTrace();
                return success;
            }
            try {
                mInetAddress = InetAddress.getByName(mDeviceManager.getCurrentDevice().getIpAddress());
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return success;
            }
            // The device is told to start before the sending thread begins. An early return above
            // leaves both the device and the thread untouched.
            mDeviceManager.startCameraLive();
            mCameraLiveThread = new CameraLiveThread();
            mCameraLiveThread.start();
            success = true;
        }
        return success;
    }

    private void stopCameraLive() {
        // The device is told only while connected; the thread and socket stop either way.
        if (mDeviceManager.isDeviceConnect()) {
            mDeviceManager.stopCameraLive();
        }
        // The thread ends after finishing its current loop. Any send it makes after the socket is
        // closed fails and is printed.
        if (mCameraLiveThread != null) {
            mCameraLiveThread.setStop();
        }
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
        }
    }

    /**
     * Sender loop. Each pass takes the newest preview frame, compresses it and hands it to
     * JpgHelper with an increasing message id.
     */
    class CameraLiveThread extends Thread {
        /**
         * Volatile so the UI thread's setStop is seen by the loop.
         */
        private volatile boolean isStopped;

        @Override
        public void run() {
            int messageId = 0;
            long lastPackTime = System.currentTimeMillis();
            while (!isStopped) {
                // Frames are paced at about one per 45 ms. If the last pass took 10 ms, it sleeps
                // 35 ms. Once a pass takes over 30 ms there is no sleep, and frames go back to
                // back.
                long interval = System.currentTimeMillis() - lastPackTime;
                if (interval <= 30) {
                    try {
                        sleep(45 - interval);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // The timestamp is taken before compressing, so the next interval includes the
                // time spent on compression and packing.
                lastPackTime = System.currentTimeMillis();
                byte[] imageData = getImageData();
                if (imageData != null) {
                    // Passes the running message id, the rotation and the shared scratch buffer.
                    // The id advances only when a frame was available.
                    mJpgHelper.pack(0, System.currentTimeMillis(), messageId++, mRotation, mJpgBuffer, imageData);
                }
            }
        }

        /**
         * Only sets the flag. A sleep in progress finishes first, and the socket is not closed
         * here.
         */
        public void setStop() {
            this.isStopped = true;
        }
    }

}
