// Part of the SDK stand-in: IScreen, which starts and steers the app's cast service
// (com.belnenex.mirror.MirrorScreenCaptureService) with the capture Android granted.
package com.belnenex.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.belnenex.api.bean.Device;
import com.belnenex.api.utils.LogHelper;
import com.belnenex.mirror.MirrorScreenCaptureService;

final class ScreenImpl implements IScreen {
    private final DeviceImpl mDevice;
    /** Set once the service is started, cleared by stop: only then do the other actions go out. */
    private volatile boolean mStarted;

    ScreenImpl(DeviceImpl device) {
        mDevice = device;
    }

    @Override
    public void startScreenMirror(Activity activity, boolean multiWindow) {
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        activity.startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_MIRROR);
    }

    @Override
    public boolean setScreenMirrorData(Activity activity, int requestCode, int resultCode, Intent data, Bundle extras) {
        Device device = mDevice.getCurrentDevice();
        if (requestCode != REQUEST_SCREEN_MIRROR || resultCode != Activity.RESULT_OK || data == null
                || !mDevice.isDeviceConnect() || device == null) {
            return false;
        }
        Intent intent = action(activity, MirrorScreenCaptureService.ACTION_START)
                .putExtra(MirrorScreenCaptureService.EXTRA_RESULT_CODE, resultCode)
                .putExtra(MirrorScreenCaptureService.EXTRA_RESULT_DATA, data)
                .putExtra(MirrorScreenCaptureService.EXTRA_IP_ADDRESS, device.getIpAddress());
        boolean started = activity.startService(intent) != null;
        mStarted |= started;
        LogHelper.d("cast to " + device.getIpAddress() + ": " + started);
        return started;
    }

    @Override
    public void continueScreenMirror(Activity activity) {
        if (mStarted) {
            activity.startService(action(activity, MirrorScreenCaptureService.ACTION_CONTINUE));
        }
    }

    @Override
    public void pauseScreenMirror(Context context) {
        if (mStarted) {
            context.startService(action(context, MirrorScreenCaptureService.ACTION_PAUSE));
        }
    }

    @Override
    public void stopScreenMirror(Context context) {
        if (mStarted) {
            mStarted = false;
            context.startService(action(context, MirrorScreenCaptureService.ACTION_STOP));
        }
    }

    private static Intent action(Context context, String action) {
        return new Intent(context, MirrorScreenCaptureService.class).setAction(action);
    }
}
