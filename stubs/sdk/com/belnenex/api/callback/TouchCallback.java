// Stand-in for the SDK's touch callback: ISensor hands it every event of the mouse pad.
package com.belnenex.api.callback;

import android.view.MotionEvent;

public interface TouchCallback {
    void onTouchEvent(MotionEvent event);
}
