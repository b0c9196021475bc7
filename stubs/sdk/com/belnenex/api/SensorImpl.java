// Part of the SDK stand-in: ISensor, the air mouse. While the pad is held, the gyroscope's turn
// rates (degrees per second) times the sensitivity move the TV box's pointer.
package com.belnenex.api;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import android.view.View;

import com.belnenex.api.callback.TouchCallback;

final class SensorImpl implements ISensor {
    private final EventImpl mEvent;
    private volatile Context mContext;
    private volatile float mSensitivity = 1;
    private volatile boolean mHeld;
    private TouchCallback mCallback;
    private float mDownX;
    private float mDownY;

    private final SensorEventListener mListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (mHeld) {
                // z: turning left or right, x: tilting up or down (phone held flat, top to the TV)
                mEvent.move((float) -Math.toDegrees(event.values[2]) * mSensitivity,
                        (float) -Math.toDegrees(event.values[0]) * mSensitivity);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    SensorImpl(EventImpl event) {
        mEvent = event;
    }

    void setContext(Context context) {
        mContext = context;
    }

    @Override
    public void setSensitivity(float sensitivity) {
        mSensitivity = sensitivity;
    }

    @Override
    public void setTouchCallback(TouchCallback callback) {
        mCallback = callback;
    }

    @Override
    public void registerListener() {
        SensorManager manager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope != null) {
            manager.registerListener(mListener, gyroscope, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void unregisterListener() {
        SensorManager manager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        manager.unregisterListener(mListener);
    }

    /** Every event goes to the TouchCallback; the pad is held from DOWN to UP; a tap clicks. */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mCallback != null) {
            mCallback.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mHeld = true;
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                mHeld = false;
                if (EventImpl.isTap(event, mDownX, mDownY)) {
                    mEvent.sendClickEvent();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mHeld = false;
                break;
            default:
                break;
        }
        return true;
    }
}
