// Stand-in for the SDK's air mouse: the gyroscope moves the TV box's pointer while the pad is held.
package com.belnenex.api;

import android.view.View;

import com.belnenex.api.callback.TouchCallback;

public interface ISensor extends View.OnTouchListener {
    void setSensitivity(float sensitivity);

    void setTouchCallback(TouchCallback callback);

    void registerListener();

    void unregisterListener();
}
