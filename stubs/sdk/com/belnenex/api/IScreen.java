// Stand-in for the SDK's screen cast interface; drives com.belnenex.mirror.MirrorScreenCaptureService.
package com.belnenex.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public interface IScreen {
    int REQUEST_SCREEN_MIRROR = 0x4d52;

    /** Asks Android for screen capture; the answer comes to activity.onActivityResult. */
    void startScreenMirror(Activity activity, boolean multiWindow);

    /** Starts the cast service with a granted capture; says whether it did. */
    boolean setScreenMirrorData(Activity activity, int requestCode, int resultCode, Intent data, Bundle extras);

    void continueScreenMirror(Activity activity);

    void pauseScreenMirror(Context context);

    void stopScreenMirror(Context context);
}
