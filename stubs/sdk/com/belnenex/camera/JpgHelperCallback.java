// Stand-in for the camera frame helper's callback of the SDK (not served by any registry).
package com.belnenex.camera;

/**
 * Receives what JpgHelper produces. pack() calls sendPacket once per datagram; decodeJpg is
 * declared for callers that override it and is not called by pack().
 */
public interface JpgHelperCallback {
    void sendPacket(byte[] packet);

    void decodeJpg(int messageId, byte[] buffer, boolean flipX, String version);
}
