// Stand-in for the SDK's camera frame packer (not served by any registry). Pure Java: the TV box
// stand-in uses it too.
package com.belnenex.camera;

/**
 * Cuts one JPEG into datagrams. Each datagram (the length of the buffer given, 1450 bytes for the
 * callers) is a header of little-endian ints code, messageId, rotation, jpegLength, offset,
 * pieceLength, then the long time (little-endian), then the piece itself.
 */
public class JpgHelper {
    public static final int HEADER_LENGTH = 32;

    private JpgHelperCallback mCallback;

    public void setJpgHelperCallback(JpgHelperCallback callback) {
        mCallback = callback;
    }

    /**
     * Fills buffer once for each piece of jpeg and hands it to sendPacket, so buffer is reused
     * and the callback must send it before returning.
     */
    public void pack(int code, long time, int messageId, int rotation, byte[] buffer, byte[] jpeg) {
        int pieceMax = buffer.length - HEADER_LENGTH;
        int offset = 0;
        do {
            int length = Math.min(pieceMax, jpeg.length - offset);
            putInt(buffer, 0, code);
            putInt(buffer, 4, messageId);
            putInt(buffer, 8, rotation);
            putInt(buffer, 12, jpeg.length);
            putInt(buffer, 16, offset);
            putInt(buffer, 20, length);
            putInt(buffer, 24, (int) time);
            putInt(buffer, 28, (int) (time >>> 32));
            System.arraycopy(jpeg, offset, buffer, HEADER_LENGTH, length);
            if (mCallback != null) {
                mCallback.sendPacket(buffer);
            }
            offset += length;
        } while (offset < jpeg.length);
    }

    private static void putInt(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        data[offset + 2] = (byte) (value >> 16);
        data[offset + 3] = (byte) (value >> 24);
    }
}
