// Stand-in for the SDK's device interface: the connection to the TV box and its apps.
package com.belnenex.api;

import com.belnenex.api.bean.Device;
import com.belnenex.api.callback.ConnectDeviceCallback;

public interface IDevice {
    /** Connects to the box at ip (null ends in onError); the callback runs on the main looper. */
    void connectDevice(String ip, String name, ConnectDeviceCallback callback);

    /** Reconnects to the current box with the password that was accepted last. */
    void connectDevice(String name, ConnectDeviceCallback callback);

    void cancelConnect();

    void disconnectDevice(String name);

    boolean authPassword(String code);

    void sayHello(String name);

    boolean isDeviceConnect();

    Device getCurrentDevice();

    boolean isDeviceWindows();

    void startCameraLive();

    void stopCameraLive();

    /** The box's answer, or null when it does not answer. */
    String heartBeat();

    /** The installed apps in AppManager.parseApps' layout, or null on failure. */
    byte[] getAppList();

    void startApp(String packageName);

    void uninstallApp(String packageName);
}
