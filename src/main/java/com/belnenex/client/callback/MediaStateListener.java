/*
 * Main-thread listener for playback progress (second against totalTime) and for state changes
 * passed as one of the STATE_ constants below.
 */
package com.belnenex.client.callback;

import android.support.annotation.MainThread;

public interface MediaStateListener {

    int STATE_ERROR = 5;
    int STATE_STOP = 4;
    int STATE_PAUSE = 3;
    int STATE_PLAYING = 2;
    int STATE_LOADING = 1;
    int STATE_INIT = 0;
    int STATE_NULL = 6;

    @MainThread
    void onProgressChanged(int second, int totalTime);

    @MainThread
    void onStateChanged(int state);
}
