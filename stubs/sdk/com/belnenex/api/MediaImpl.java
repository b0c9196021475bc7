// Part of the SDK stand-in: IMedia over the Link; uploads go over a connection of their own.
package com.belnenex.api;

import com.belnenex.api.bean.Device;
import com.belnenex.api.utils.LogHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class MediaImpl implements IMedia {
    static final int UPLOAD_DONE = -102;
    static final int UPLOAD_FAILED = -103;
    static final int UPLOAD_REFUSED = -104;
    static final int UPLOAD_UNKNOWN = -105;
    private static final int STATE_NULL = 6;

    private final Link mLink;
    private final DeviceImpl mDevice;
    private volatile int mUploadProgress = UPLOAD_UNKNOWN;
    private volatile Socket mUploadSocket;

    MediaImpl(Link link, DeviceImpl device) {
        mLink = link;
        mDevice = device;
    }

    @Override
    public boolean openMedia(File file) {
        return file != null && "ok".equals(mLink.askText("PLAY", file.getName(), file.length()));
    }

    @Override
    public boolean pauseMedia(boolean pause) {
        return "ok".equals(mLink.askText("PAUSE", pause ? 1 : 0));
    }

    @Override
    public boolean stopMedia() {
        return "ok".equals(mLink.askText("STOP"));
    }

    @Override
    public void setProgress(int ms) {
        mLink.post("SEEK", ms);
    }

    @Override
    public void changeVolume(boolean up) {
        mLink.post("VOLUME", up ? "up" : "down");
    }

    @Override
    public void openImages(File current, File last, File next) {
        mLink.post("IMAGE", name(current), name(last), name(next));
    }

    private static String name(File file) {
        return file == null ? null : file.getName();
    }

    @Override
    public void closeImage() {
        mLink.post("IMAGE_CLOSE");
    }

    @Override
    public void scaleTranslate(float scale, float dx, float dy) {
        mLink.post("ZOOM", scale, dx, dy);
    }

    /**
     * Connects to the box, then sends the file on a thread of its own; false when the box or the
     * file cannot be reached.
     */
    @Override
    public boolean uploadFile(final File file) {
        Device device = mDevice.getCurrentDevice();
        if (file == null || !file.canRead() || !mDevice.isDeviceConnect() || device == null) {
            return false;
        }
        cancelUpload();
        final Socket socket = mLink.connect(device.getIpAddress());
        if (socket == null) {
            return false;
        }
        mUploadSocket = socket;
        mUploadProgress = UPLOAD_UNKNOWN;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mUploadProgress = send(socket, file);
                LogHelper.d("upload " + file.getName() + ": " + mUploadProgress);
                Link.closeQuietly(socket);
            }
        }, "BelneNex-upload");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private int send(Socket socket, File file) {
        InputStream in = null;
        try {
            OutputStream out = socket.getOutputStream();
            out.write(Link.line(1, "AUTH", mDevice.getPassword()));
            long size = file.length();
            out.write(Link.line(2, "UPLOAD", file.getName(), size));
            in = new BufferedInputStream(new FileInputStream(file));
            byte[] buffer = new byte[16 * 1024];
            long sent = 0;
            mUploadProgress = 0;
            int n;
            while (sent < size && (n = in.read(buffer, 0, (int) Math.min(buffer.length, size - sent))) > 0) {
                out.write(buffer, 0, n);
                sent += n;
                mUploadProgress = (int) (sent * 100 / size);
            }
            out.flush();
            if (sent < size) {
                return UPLOAD_FAILED;
            }
            mUploadProgress = 100;
            socket.setSoTimeout(Link.TIMEOUT);
            InputStream answers = socket.getInputStream();
            while (true) {
                String[] head = Link.readLine(answers).split(" ");
                byte[] payload = new byte[Integer.parseInt(head[1])];
                new DataInputStream(answers).readFully(payload);
                if ("2".equals(head[0])) {
                    return Link.text(payload).startsWith("saved") ? UPLOAD_DONE : UPLOAD_REFUSED;
                }
            }
        } catch (IOException e) {
            LogHelper.e("upload " + file.getName(), e);
            return UPLOAD_FAILED;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public int getUploadProgress() {
        return mUploadProgress;
    }

    @Override
    public void cancelUpload() {
        Link.closeQuietly(mUploadSocket);
    }

    /** The box answers "state positionMs durationMs". */
    @Override
    public int[] getMediaStatus() {
        String answer = mLink.askText("STATUS");
        if (answer == null) {
            return new int[]{STATE_NULL, -1, -1};
        }
        String[] status = answer.split(" ");
        return new int[]{Integer.parseInt(status[0]), Integer.parseInt(status[1]), Integer.parseInt(status[2])};
    }
}
