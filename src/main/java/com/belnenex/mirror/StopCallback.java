package com.belnenex.mirror;

/**
 * Told once when a mirror session has ended, whatever ended it.
 */
public interface StopCallback {
    void onStopped();
}
