/*
 * Single-method listener used to report that a device has gone offline.
 */
package com.belnenex.client.callback;

public interface DeviceStateListener {
    void onDeviceOffline();
}
