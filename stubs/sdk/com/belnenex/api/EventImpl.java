// Part of the SDK stand-in: IEvent, every event posted in order to the TV box over the Link.
package com.belnenex.api;

import android.view.MotionEvent;

final class EventImpl implements IEvent {
    /** A touch that ends sooner than this and moves less than TAP_SLOP px is a tap. */
    static final long TAP_TIME = 300;
    static final float TAP_SLOP = 20;

    private final Link mLink;
    private float mLastX;
    private float mLastY;
    private float mDownX;
    private float mDownY;

    EventImpl(Link link) {
        mLink = link;
    }

    @Override
    public void sendKeyEvent(int keyCode) {
        mLink.post("KEY", keyCode);
    }

    /** Positions go out as fractions of width and height. */
    @Override
    public void sendTouchEvent(MotionEvent event, int width, int height) {
        mLink.post("TOUCH", event.getActionMasked(), fraction(event.getX(), width), fraction(event.getY(), height));
    }

    private static float fraction(float value, int length) {
        return length > 0 ? value / length : 0;
    }

    @Override
    public void sendMouseEvent(MotionEvent event, int width, int height, float ratio) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                mDownY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                move((x - mLastX) * ratio, (y - mLastY) * ratio);
                break;
            case MotionEvent.ACTION_UP:
                if (isTap(event, mDownX, mDownY)) {
                    sendClickEvent();
                }
                break;
            default:
                break;
        }
        mLastX = x;
        mLastY = y;
    }

    void move(float dx, float dy) {
        if (dx != 0 || dy != 0) {
            mLink.post("MOVE", dx, dy);
        }
    }

    static boolean isTap(MotionEvent event, float downX, float downY) {
        return event.getEventTime() - event.getDownTime() < TAP_TIME
                && Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) < TAP_SLOP;
    }

    /** The scroll strip: each move scrolls by its share of the strip's length. */
    @Override
    public void sendSlideEvent(MotionEvent event, boolean vertical, int width, int height) {
        float x = event.getX();
        float y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float share = vertical ? fraction(y - mLastY, height) : fraction(x - mLastX, width);
            if (share != 0) {
                mLink.post("SCROLL", share);
            }
        }
        mLastX = x;
        mLastY = y;
    }

    @Override
    public void sendInputText(int mode, int length, String text) {
        mLink.post("TEXT", mode, length, text);
    }

    @Override
    public void sendClickEvent() {
        mLink.post("CLICK", "left");
    }

    @Override
    public void sendRightClickEvent() {
        mLink.post("CLICK", "right");
    }

    @Override
    public void sendSwitchWindow() {
        mLink.post("SWITCH");
    }

    @Override
    public void sendPaintEvent(int action, float x, float y, float width) {
        mLink.post("PAINT", action, x, y, width);
    }

    @Override
    public void sendUndoAction(boolean clear) {
        mLink.post("UNDO", clear ? "all" : "last");
    }
}
