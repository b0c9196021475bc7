/*
 * Logs connectivity and Wi-Fi broadcasts and keeps the main screen's network display current.
 * Connectivity changes, Wi-Fi network-state changes and Wi-Fi on/off changes each log their extras
 * and then ask the running MainActivity to refresh its network state. Signal-strength changes are
 * only logged. Logging goes through the Loggable methods D and E, which pass their arguments
 * straight to LogHelper.
 */
package com.belnenex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.belnenex.client.activity.MainActivity;
import com.belnenex.client.util.LogHelper;
import com.belnenex.client.util.Loggable;

public class NetworkReceiver extends BroadcastReceiver implements Loggable {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        D("NetworkReceiver", action);
        switch (action) {
            case ConnectivityManager.CONNECTIVITY_ACTION:
                D(action, intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
                updateNetwork();
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                String bssid = intent.getStringExtra(WifiManager.EXTRA_BSSID);
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                D(action, bssid, wifiInfo);
                updateNetwork();
                break;
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                // Both state extras fall back to 0 when the broadcast lacks them.
                D(action, intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0),
                        intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, 0));
                updateNetwork();
                break;
            case WifiManager.RSSI_CHANGED_ACTION:
                int rssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                // The raw RSSI is mapped onto five buckets, 0 to 4, for the log; no refresh
                // follows, so signal changes alone never update the screen.
                D(action, WifiManager.calculateSignalLevel(rssi, 5));
                break;
            default:
                break;
        }
    }

    private void updateNetwork() {
        // No refresh happens when no MainActivity instance is registered, so broadcasts received
        // without a main screen are only logged.
        if (MainActivity.getInstance() != null) {
            MainActivity.getInstance().updateNetworkState();
        }
    }

    @Override
    public void D(Object... args) {
        LogHelper.D(args);
    }

    @Override
    public void E(Object... args) {
        LogHelper.E(args);
    }
}
