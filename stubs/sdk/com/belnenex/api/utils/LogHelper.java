// Stand-in for the SDK's log switch: isDebug turns the SDK's own android.util.Log output on.
package com.belnenex.api.utils;

import android.util.Log;

public final class LogHelper {
    public static boolean isDebug;

    private static final String TAG = "BelneNexSDK";

    private LogHelper() {
    }

    public static void d(String message) {
        if (isDebug) {
            Log.d(TAG, message);
        }
    }

    public static void e(String message, Throwable t) {
        if (isDebug) {
            Log.e(TAG, message, t);
        }
    }
}
