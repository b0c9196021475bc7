// Stand-in for the SDK's event interface: keys, touches, mouse, text and paint sent to the TV box.
package com.belnenex.api;

import android.view.MotionEvent;

public interface IEvent {
    void sendKeyEvent(int keyCode);

    void sendTouchEvent(MotionEvent event, int width, int height);

    /** A touch pad: moves go out as deltas times ratio, a tap clicks. */
    void sendMouseEvent(MotionEvent event, int width, int height, float ratio);

    void sendSlideEvent(MotionEvent event, boolean vertical, int width, int height);

    void sendInputText(int mode, int length, String text);

    void sendClickEvent();

    void sendRightClickEvent();

    void sendSwitchWindow();

    void sendPaintEvent(int action, float x, float y, float width);

    void sendUndoAction(boolean clear);
}
