package com.belnenex.mirror;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.Display;

import com.belnenex.camera.JpgHelper;
import com.belnenex.camera.JpgHelperCallback;
import com.belnenex.client.util.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * One casting run on a MediaProjection: the screen goes through a VirtualDisplay onto an
 * ImageReader, and each frame is sent to the box as a JPEG cut into 1450-byte UDP datagrams
 * (camera.JpgHelper) on CAST_PORT. Capture, encoding and sending run on the session's own thread.
 */
public final class MirrorSession implements ImageReader.OnImageAvailableListener {
    public static final int CAST_PORT = 48688;
    // Packet code of a screen frame, as in the box's screen replies.
    private static final int CODE_FRAME = 1;
    private static final int MAX_SIZE = 1280;
    private static final int JPEG_QUALITY = 60;

    private final Context mContext;
    private final MediaProjection mProjection;
    private final String mIpAddress;
    private final StopCallback mStopCallback = new SessionStopCallback(this);
    private final byte[] mBuffer = new byte[1450];
    private final JpgHelper mJpgHelper = new JpgHelper();
    private HandlerThread mThread;
    private Handler mHandler;
    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay;
    private DatagramSocket mSocket;
    private InetAddress mAddress;
    private Bitmap mBitmap;
    private int mWidth;
    private int mHeight;
    private int mMessageId;
    private boolean mStopped;

    MirrorSession(Context context, MediaProjection projection, String ipAddress) {
        mContext = context;
        mProjection = projection;
        mIpAddress = ipAddress;
        mJpgHelper.setJpgHelperCallback(new JpgHelperCallback() {
            @Override
            public void sendPacket(byte[] packet) {
                if (mSocket != null) {
                    try {
                        mSocket.send(new DatagramPacket(packet, packet.length, mAddress, CAST_PORT));
                    } catch (IOException e) {
                        LogHelper.E("MirrorSession", e);
                    }
                }
            }

            @Override
            public void decodeJpg(int messageId, byte[] buffer, boolean flipX, String version) {
            }
        });
    }

    /**
     * Returns false when there is no projection to capture: the session has then already stopped
     * and reported it.
     */
    boolean start() {
        if (mProjection == null) {
            LogHelper.E("MirrorSession", "no projection");
            stop();
            return false;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        DisplayManager displayManager = (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        displayManager.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics);
        float scale = Math.min(1f, (float) MAX_SIZE / Math.max(metrics.widthPixels, metrics.heightPixels));
        mWidth = Math.round(metrics.widthPixels * scale);
        mHeight = Math.round(metrics.heightPixels * scale);
        LogHelper.D("MirrorSession", "start", mIpAddress, mWidth, mHeight);

        mThread = new HandlerThread("MirrorSession");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        // Runs before the first frame, which comes on the same thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mAddress = InetAddress.getByName(mIpAddress);
                    mSocket = new DatagramSocket();
                } catch (IOException e) {
                    LogHelper.E("MirrorSession", e);
                }
            }
        });
        mImageReader = ImageReader.newInstance(mWidth, mHeight, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(this, mHandler);
        mVirtualDisplay = mProjection.createVirtualDisplay("MirrorSession", mWidth, mHeight, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mImageReader.getSurface(), null, null);
        return true;
    }

    /**
     * Pause, stop, or Android ending the projection; only the first call counts, so each session
     * reports its stop once.
     */
    void stop() {
        if (mStopped) {
            return;
        }
        mStopped = true;
        LogHelper.D("MirrorSession", "stop", mIpAddress);
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
        }
        if (mThread != null) {
            // Closed on the session thread, after any frame it is still sending.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mImageReader.close();
                    if (mSocket != null) {
                        mSocket.close();
                        mSocket = null;
                    }
                }
            });
            mThread.quitSafely();
        }
        mStopCallback.onStopped();
    }

    static void reportMirrorStopped(MirrorSession session) {
        MirrorScreenCaptureService.sendCastState(session.mContext, false);
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            // Rows may be padded: the bitmap takes the padded width and is cut back when encoded.
            Image.Plane plane = image.getPlanes()[0];
            if (mBitmap == null) {
                mBitmap = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), mHeight, Bitmap.Config.ARGB_8888);
            }
            mBitmap.copyPixelsFromBuffer(plane.getBuffer());
            Bitmap frame = mBitmap.getWidth() == mWidth ? mBitmap : Bitmap.createBitmap(mBitmap, 0, 0, mWidth, mHeight);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);
            mJpgHelper.pack(CODE_FRAME, System.currentTimeMillis(), mMessageId++, 0, mBuffer, bos.toByteArray());
        } finally {
            image.close();
        }
    }
}
