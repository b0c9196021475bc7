// Stand-in for the SDK's screen request helper (its obfuscated name is kept, callers use it).
package com.belnenex.api.utils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * a() sends one screen request from the caller's socket to the box's screen port; the box
 * answers with its screen as JPEG pieces (packet code 1) to that socket's address.
 */
public final class b {
    public static final int SCREEN_PORT = 48690;

    private static final byte[] REQUEST = "SCREEN".getBytes();

    private b() {
    }

    public static void a(DatagramSocket socket, String ip) {
        if (socket == null || ip == null) {
            return;
        }
        try {
            socket.send(new DatagramPacket(REQUEST, REQUEST.length, InetAddress.getByName(ip), SCREEN_PORT));
        } catch (IOException e) {
            LogHelper.e("screen request to " + ip, e);
        }
    }
}
