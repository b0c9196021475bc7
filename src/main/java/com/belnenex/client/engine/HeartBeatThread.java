/*
 * Background thread that calls the device heartbeat about every two seconds and reports the device
 * offline after five consecutive empty replies.
 */
package com.belnenex.client.engine;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.belnenex.api.IDevice;
import com.belnenex.client.util.LogHelper;

public class HeartBeatThread extends Thread {

    public static final int OFFLINE_COUNT = 5;

    public static final long HEART_BEAT_PERIOD = 2000;

    private volatile boolean isRunning;
    private IDevice mDeviceManager;
    private Callback mCallback;

    public HeartBeatThread(IDevice deviceManager, Callback callback) {
        mDeviceManager = deviceManager;
        mCallback = callback;
    }

    /**
     * Sets the flag before start() so the loop's first check passes; like any Thread it can be
     * started only once.
     */
    public void startRunning() {
        isRunning = true;
        start();
    }

    /**
     * Clearing the flag ends the loop at its next check; interrupt() cuts short a pending 100 ms
     * sleep.
     */
    public void stopRunning() {
        isRunning = false;
        interrupt();
    }

    @Override
    public void run() {
        LogHelper.D("HeartBeatThread", "start");
        int timeoutCount = 0;
        long lastCheckTime = System.currentTimeMillis();
        while (isRunning) {
            // Wakes every 100 ms and calls heartBeat once 2000 ms have passed since the previous
            // call began, so the first call comes about two seconds after start.
            if (System.currentTimeMillis() - lastCheckTime >= HEART_BEAT_PERIOD) {
                lastCheckTime = System.currentTimeMillis();
                String result = mDeviceManager.heartBeat();
                if (!TextUtils.isEmpty(result)) {
                    timeoutCount = 0;
                    continue;
                }
                timeoutCount++;
                // Equality, not >=, so the callback fires once per run of failures. Misses at 2,
                // 4, 6, 8 and 10 seconds fire it at the fifth, and it does not fire again until a
                // reply resets the count.
                if (timeoutCount == OFFLINE_COUNT) {
                    if (mCallback != null) {
                        mCallback.onDeviceOffline();
                    }
                }
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        LogHelper.D("HeartBeatThread", "stop");
    }

    public interface Callback {
        @WorkerThread
        void onDeviceOffline();
    }
}
