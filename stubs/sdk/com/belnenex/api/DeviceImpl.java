// Part of the SDK stand-in: IDevice over the Link to the TV box.
package com.belnenex.api;

import android.os.Handler;
import android.os.Looper;

import com.belnenex.api.bean.Device;
import com.belnenex.api.callback.ConnectDeviceCallback;
import com.belnenex.api.utils.BelneNexException;
import com.belnenex.api.utils.LogHelper;

/**
 * Connected means: the box accepted the password. That stays so while the box is silent (the
 * heartbeat decides), until disconnectDevice.
 */
final class DeviceImpl implements IDevice {
    private final Link mLink;
    private volatile Device mDevice;
    private volatile boolean mConnected;
    private volatile boolean mWindows;
    private volatile boolean mCancelled;
    private volatile String mPassword;

    DeviceImpl(Link link) {
        mLink = link;
    }

    @Override
    public void connectDevice(String ip, String name, ConnectDeviceCallback callback) {
        mCancelled = false;
        mConnected = false;
        if (ip == null) {
            deliver(callback, null, "no box address for this code");
            return;
        }
        Device device = hello(ip, name);
        if (mCancelled) {
            mLink.close();
            return;
        }
        if (device != null) {
            mDevice = device;
        }
        deliver(callback, device, "cannot reach a box at " + ip);
    }

    @Override
    public void connectDevice(String name, ConnectDeviceCallback callback) {
        Device current = mDevice;
        Device device = current == null ? null : hello(current.getIpAddress(), name);
        if (device != null && !"ok".equals(mLink.askText("AUTH", mPassword))) {
            device = null;
        }
        if (device != null) {
            mDevice = device;
        }
        deliver(callback, device, "the box does not answer");
    }

    /** Opens the link and introduces the phone; the box answers "name\tos". */
    private Device hello(String ip, String name) {
        if (!mLink.open(ip)) {
            return null;
        }
        String answer = mLink.askText("CONNECT", name);
        if (answer == null) {
            mLink.close();
            return null;
        }
        String[] fields = answer.split("\t");
        mWindows = fields.length > 1 && "windows".equals(fields[1]);
        return new Device(ip, fields[0]);
    }

    private void deliver(final ConnectDeviceCallback callback, final Device device, final String error) {
        LogHelper.d("connect: " + (device != null ? device : error));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (device != null) {
                    callback.onSuccess(device);
                } else {
                    callback.onError(new BelneNexException(error));
                }
            }
        });
    }

    @Override
    public void cancelConnect() {
        mCancelled = true;
        mLink.cancel();
    }

    @Override
    public void disconnectDevice(String name) {
        mConnected = false;
        mLink.post("BYE", name);
        mLink.postClose();
    }

    @Override
    public boolean authPassword(String code) {
        boolean ok = "ok".equals(mLink.askText("AUTH", code));
        if (ok) {
            mPassword = code;
        }
        mConnected = ok;
        return ok;
    }

    @Override
    public void sayHello(String name) {
        mLink.post("NAME", name);
    }

    @Override
    public boolean isDeviceConnect() {
        return mConnected;
    }

    @Override
    public Device getCurrentDevice() {
        return mDevice;
    }

    @Override
    public boolean isDeviceWindows() {
        return mWindows;
    }

    @Override
    public void startCameraLive() {
        mLink.post("CAMERA", "start");
    }

    @Override
    public void stopCameraLive() {
        mLink.post("CAMERA", "stop");
    }

    @Override
    public String heartBeat() {
        return mLink.askText("PING");
    }

    @Override
    public byte[] getAppList() {
        return mLink.ask("APPS");
    }

    @Override
    public void startApp(String packageName) {
        mLink.post("START", packageName);
    }

    @Override
    public void uninstallApp(String packageName) {
        mLink.post("UNINSTALL", packageName);
    }

    /** The password the box accepted last (uploads open their own connection with it). */
    String getPassword() {
        return mPassword;
    }
}
