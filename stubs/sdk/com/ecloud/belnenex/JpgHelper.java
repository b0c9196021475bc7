// Stand-in for the SDK's frame assembler (not served by any registry). Pure Java: the TV box
// stand-in uses it too. Reads the datagrams com.belnenex.camera.JpgHelper writes.
package com.ecloud.belnenex;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

/**
 * Gathers the pieces of one message (header: little-endian ints code, messageId, rotation,
 * jpegLength, offset, pieceLength, then the long time; 32 bytes) and calls decodeJpg once the JPEG
 * is whole. A piece of another message id drops the unfinished one.
 */
public class JpgHelper {
    private static final int HEADER_LENGTH = 32;

    private JpgHelperCallback mCallback;
    private int mMessageId;
    private byte[] mJpeg;
    private int mReceived;

    public void setJpgHelperCallback(JpgHelperCallback callback) {
        mCallback = callback;
    }

    public void unpack(SocketAddress from, byte[] packet) {
        int messageId = byteArray2Int(packet, 4);
        int rotation = byteArray2Int(packet, 8);
        int jpegLength = byteArray2Int(packet, 12);
        int offset = byteArray2Int(packet, 16);
        int length = byteArray2Int(packet, 20);
        if (jpegLength <= 0 || offset < 0 || length <= 0 || offset > jpegLength - length
                || length > packet.length - HEADER_LENGTH) {
            return;
        }
        if (mJpeg == null || messageId != mMessageId || mJpeg.length != jpegLength) {
            mMessageId = messageId;
            mJpeg = new byte[jpegLength];
            mReceived = 0;
        }
        System.arraycopy(packet, HEADER_LENGTH, mJpeg, offset, length);
        mReceived += length;
        if (mReceived >= jpegLength) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(jpegLength);
            bos.write(mJpeg, 0, jpegLength);
            mJpeg = null;
            if (mCallback != null) {
                String ip = from instanceof InetSocketAddress
                        ? ((InetSocketAddress) from).getAddress().getHostAddress() : null;
                mCallback.decodeJpg(rotation, bos, true, ip);
            }
        }
    }

    /** Little-endian int at offset. */
    public static int byteArray2Int(byte[] data, int offset) {
        return (data[offset + 3] & 0xFF) << 24
                | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 1] & 0xFF) << 8
                | (data[offset] & 0xFF);
    }
}
