// Stand-in for the SDK's frame assembler callback (not served by any registry).
package com.ecloud.belnenex;

import java.io.ByteArrayOutputStream;
import java.net.SocketAddress;

/**
 * decodeJpg gets each JPEG once it is whole; sendPacket is declared for callers that override it
 * and is not called by unpack().
 */
public interface JpgHelperCallback {
    void sendPacket(byte[] packet, SocketAddress address);

    void decodeJpg(int rotation, ByteArrayOutputStream bos, boolean needDecode, String ip);
}
