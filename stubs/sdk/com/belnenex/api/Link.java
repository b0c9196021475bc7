// Part of the SDK stand-in: the TCP link to the TV box stand-in (port 48687).
package com.belnenex.api;

import com.belnenex.api.utils.LogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Protocol: a command is one UTF-8 line "id VERB arg1 arg2...\n", each argument URL-encoded (null
 * as an empty argument); UPLOAD is followed by the file's bytes. The box answers every command
 * with "id length\n" and that many bytes of payload. Calls that return nothing go out in order on
 * the one sender thread and skip their answers; calls that return an answer wait up to TIMEOUT ms
 * for the answer with their id.
 */
final class Link {
    static final int PORT = 48687;
    static final int TIMEOUT = 3000;

    private final Object mLock = new Object();
    private final ExecutorService mSender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BelneNex-sender");
            thread.setDaemon(true);
            return thread;
        }
    });
    private volatile Socket mPending;
    private volatile Socket mSocket;
    private DataInputStream mIn;
    private OutputStream mOut;
    private int mNextId;

    /** Replaces the connection by a new one to ip; false when the box cannot be reached. */
    boolean open(String ip) {
        close();
        Socket socket = connect(ip);
        if (socket == null) {
            return false;
        }
        synchronized (mLock) {
            try {
                mIn = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                mOut = new BufferedOutputStream(socket.getOutputStream());
                mSocket = socket;
                return true;
            } catch (IOException e) {
                closeQuietly(socket);
                return false;
            }
        }
    }

    Socket connect(String ip) {
        Socket socket = new Socket();
        mPending = socket;
        try {
            socket.connect(new InetSocketAddress(ip, PORT), TIMEOUT);
            socket.setTcpNoDelay(true);
            return socket;
        } catch (IOException e) {
            LogHelper.e("connect " + ip, e);
            closeQuietly(socket);
            return null;
        } finally {
            mPending = null;
        }
    }

    /** Aborts a connect in progress. */
    void cancel() {
        closeQuietly(mPending);
    }

    void close() {
        Socket socket = mSocket;
        closeQuietly(socket);
        synchronized (mLock) {
            if (mSocket == socket) {
                mSocket = null;
            }
        }
    }

    /** Closes the present connection after the commands already posted. */
    void postClose() {
        final Socket socket = mSocket;
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                if (socket != null && socket == mSocket) {
                    close();
                }
            }
        });
    }

    /** Sends the command on the sender thread, over the connection present now. */
    void post(final String verb, final Object... args) {
        final Socket socket = mSocket;
        mSender.execute(new Runnable() {
            @Override
            public void run() {
                exchange(socket, false, verb, args);
            }
        });
    }

    /** The box's answer, null when there is no connection or no answer in time. */
    byte[] ask(String verb, Object... args) {
        return exchange(mSocket, true, verb, args);
    }

    String askText(String verb, Object... args) {
        byte[] answer = ask(verb, args);
        return answer == null ? null : text(answer);
    }

    private byte[] exchange(Socket socket, boolean answer, String verb, Object[] args) {
        synchronized (mLock) {
            if (socket == null || socket != mSocket) {
                return null;
            }
            int id = ++mNextId;
            try {
                mOut.write(line(id, verb, args));
                mOut.flush();
                if (!answer) {
                    return null;
                }
                long deadline = System.currentTimeMillis() + TIMEOUT;
                while (true) {
                    int left = (int) (deadline - System.currentTimeMillis());
                    if (left <= 0) {
                        return null;
                    }
                    socket.setSoTimeout(left);
                    String[] head = readLine(mIn).split(" ");
                    byte[] payload = new byte[Integer.parseInt(head[1])];
                    mIn.readFully(payload);
                    if (Integer.parseInt(head[0]) == id) {
                        return payload;
                    }
                }
            } catch (SocketTimeoutException e) {
                LogHelper.d(verb + ": no answer in time");
                return null;
            } catch (IOException e) {
                LogHelper.e(verb + ": connection lost", e);
                closeQuietly(socket);
                mSocket = null;
                return null;
            }
        }
    }

    static byte[] line(int id, String verb, Object... args) {
        StringBuilder builder = new StringBuilder().append(id).append(' ').append(verb);
        try {
            for (Object arg : args) {
                builder.append(' ');
                if (arg != null) {
                    builder.append(URLEncoder.encode(String.valueOf(arg), "UTF-8"));
                }
            }
            return builder.append('\n').toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One line without its '\n'; EOF before it is an IOException. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("closed by the box");
            }
            bytes.write(c);
        }
        return text(bytes.toByteArray());
    }

    static String text(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
