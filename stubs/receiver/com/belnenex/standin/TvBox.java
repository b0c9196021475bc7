/*
 * Stand-in for the TV box (the receiver device the phone app casts to and controls). A plain Java
 * program: JDK plus the two JpgHelpers of stubs/sdk, no Android classes. The SDK stand-in
 * (com.belnenex.api) really talks to it over TCP and UDP on this machine.
 *
 * Command line (class path: the test classes and the app's classes, which hold the JpgHelpers):
 *   java -cp target/test-classes:target/classes com.belnenex.standin.TvBox
 *       [--address 127.0.0.1] [--password CODE] [--windows] [--folder ./tvbox-data] [--name "TV Box"]
 * It prints its connect code (the address's 3rd and 4th octets, three digits each: 127.0.0.1 gives
 * 000001), then every command it receives with what it did. Ctrl-C stops it.
 *
 * Ports: TCP 48687 commands (protocol below); UDP 48690 screen requests, answered with a JPEG of
 * its screen packed as code 1 to the requester; UDP 48689 camera frames and UDP 48688 cast frames,
 * counted, the latest kept as camera.jpg and cast.jpg in its folder. Uploads go to folder/uploads.
 *
 * Protocol on 48687: each command is one UTF-8 line "id VERB arg..." with URL-encoded arguments
 * (UPLOAD name size is followed by size bytes); every command gets the answer "id length\n" plus
 * length bytes. Until AUTH succeeds on a connection only CONNECT and AUTH are served.
 *   CONNECT phone -> "boxName\tandroid|windows"   AUTH password -> ok|denied   NAME phone, BYE phone
 *   PING -> "boxName up Ns"   APPS -> the app list (AppManager.parseApps layout)   START pkg, UNINSTALL pkg
 *   PLAY name size, PAUSE 1|0, STOP -> ok|"no media"   SEEK ms, VOLUME up|down   STATUS -> "state posMs durMs"
 *   IMAGE current last next, IMAGE_CLOSE, ZOOM scale dx dy, PAINT action x y width, UNDO all|last
 *   KEY code, TOUCH action fx fy, MOVE dx dy, SCROLL share, CLICK left|right, SWITCH, TEXT mode length text
 *   CAMERA start|stop   UPLOAD name size -> "saved path"
 * Polls are printed only when something changed (STATUS: the state; PING: the first after CONNECT), UDP
 * frames for the first and every 100th, screen requests for each new requester; counters count all.
 *
 * Public API for tests (all thread-safe):
 *   new TvBox(address, password, windows, folder, name)  any null/false = default
 *   start() binds every port (reuse address) or throws IOException; stop() closes every socket
 *   getCode(), getName(), getFolder()
 *   lines() copy of the printed lines; clearLines(); waitForLine(text, timeoutMs) the first line
 *     containing text, or null after the timeout
 *   getMediaState() (MediaStateListener codes), getMediaPosition(), getMediaDuration(),
 *   getVolume(), getRunningApp(), getInstalledPackages(), getShownImage(), getStrokeCount(),
 *   getCameraFrames(), getCastFrames(), getScreenRequests()
 */
package com.belnenex.standin;

import com.belnenex.camera.JpgHelper;
import com.belnenex.camera.JpgHelperCallback;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

public class TvBox {
    public static final int COMMAND_PORT = 48687;
    public static final int CAST_PORT = 48688;
    public static final int CAMERA_PORT = 48689;
    public static final int SCREEN_PORT = 48690;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_PAUSE = 3;
    public static final int STATE_STOP = 4;
    public static final int STATE_NULL = 6;
    private static final int SCREEN_WIDTH = 1920;
    private static final int SCREEN_HEIGHT = 1080;
    private static final int MAX_LINES = 5000;
    private static final String[] DPAD = {"DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT"};
    private static final String[] ACTIONS = {"down", "up", "move", "cancel"};

    static {
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }
    }

    private final InetAddress mAddress;
    private final String mCode;
    private final String mPassword;
    private final boolean mWindows;
    private final File mFolder;
    private final String mName;
    private final long mBootTime = System.currentTimeMillis();

    private final List<String> mLines = new ArrayList<String>();
    private final List<Closeable> mSockets = new ArrayList<Closeable>();
    private final List<Thread> mThreads = new ArrayList<Thread>();
    private volatile boolean mRunning;

    // The box's state, guarded by this.
    private final List<App> mApps = new ArrayList<App>();
    private String mRunningApp;
    private String mPhone;
    private String mMedia;
    private long mDuration;
    private long mPosition;
    private long mMark;
    private boolean mPlaying;
    private int mVolume = 8;
    private String mImage;
    private float mScale = 1;
    private final List<Integer> mStrokes = new ArrayList<Integer>();
    private float mPointerX = SCREEN_WIDTH / 2;
    private float mPointerY = SCREEN_HEIGHT / 2;
    private String mCommitted = "";
    private String mComposing = "";
    private boolean mCamera;
    private int mCameraFrames;
    private int mCastFrames;
    private int mScreenRequests;
    private int mScreenId;
    private String mLastStatus;
    private boolean mPinged;
    private final Set<String> mScreenClients = new HashSet<String>();

    public TvBox(String address, String password, boolean windows, File folder, String name) throws IOException {
        mAddress = InetAddress.getByName(address != null ? address : "127.0.0.1");
        byte[] octets = mAddress.getAddress();
        mCode = String.format("%03d%03d", octets[2] & 0xFF, octets[3] & 0xFF);
        mPassword = password != null ? password : mCode;
        mWindows = windows;
        mFolder = (folder != null ? folder : new File("tvbox-data")).getAbsoluteFile();
        mName = name != null ? name : "TV Box";
        mApps.add(new App("Video Player", "com.standin.video", "2.1.0", 21, new Color(0xE53935)));
        mApps.add(new App("Music", "com.standin.music", "1.4", 14, new Color(0x43A047)));
        mApps.add(new App("Browser", "com.standin.browser", "3.0.2", 302, new Color(0x1E88E5)));
        mApps.add(new App("Settings", "com.standin.settings", "1.0", 1, new Color(0x757575)));
    }

    public static void main(String[] args) throws Exception {
        String address = null;
        String password = null;
        String name = null;
        boolean windows = false;
        File folder = null;
        for (int i = 0; i < args.length; i++) {
            if ("--windows".equals(args[i])) {
                windows = true;
            } else if (i + 1 < args.length && "--address".equals(args[i])) {
                address = args[++i];
            } else if (i + 1 < args.length && "--password".equals(args[i])) {
                password = args[++i];
            } else if (i + 1 < args.length && "--folder".equals(args[i])) {
                folder = new File(args[++i]);
            } else if (i + 1 < args.length && "--name".equals(args[i])) {
                name = args[++i];
            } else {
                System.err.println("usage: TvBox [--address IP] [--password P] [--windows] [--folder DIR] [--name NAME]");
                System.exit(2);
            }
        }
        final TvBox box = new TvBox(address, password, windows, folder, name);
        box.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                box.stop();
            }
        });
        synchronized (box) {
            while (true) {
                box.wait();
            }
        }
    }

    // ---------------------------------------------------------------- life cycle

    public void start() throws IOException {
        mFolder.mkdirs();
        mRunning = true;
        try {
            final ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            register(server);
            server.bind(new InetSocketAddress(mAddress, COMMAND_PORT), 50);
            final DatagramSocket screen = bind(SCREEN_PORT);
            final DatagramSocket camera = bind(CAMERA_PORT);
            final DatagramSocket cast = bind(CAST_PORT);
            spawn("accept", new Runnable() {
                @Override
                public void run() {
                    accept(server);
                }
            });
            spawn("screen", new Runnable() {
                @Override
                public void run() {
                    serveScreen(screen);
                }
            });
            spawn("camera", new Runnable() {
                @Override
                public void run() {
                    receiveFrames(camera, true);
                }
            });
            spawn("cast", new Runnable() {
                @Override
                public void run() {
                    receiveFrames(cast, false);
                }
            });
        } catch (IOException e) {
            stop();
            throw e;
        }
        say("TV box '" + mName + "' on " + mAddress.getHostAddress() + (mWindows ? " (Windows)" : " (Android)")
                + ": connect code " + mCode + ", password " + mPassword + ", folder " + mFolder);
    }

    public void stop() {
        mRunning = false;
        List<Closeable> sockets;
        List<Thread> threads;
        synchronized (mSockets) {
            sockets = new ArrayList<Closeable>(mSockets);
            threads = new ArrayList<Thread>(mThreads);
            mSockets.clear();
            mThreads.clear();
        }
        for (Closeable socket : sockets) {
            closeQuietly(socket);
        }
        for (Thread thread : threads) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!sockets.isEmpty()) {
            say("stopped");
        }
    }

    private DatagramSocket bind(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setReceiveBufferSize(1 << 20);
        register(socket);
        socket.bind(new InetSocketAddress(mAddress, port));
        return socket;
    }

    private void register(Closeable socket) {
        synchronized (mSockets) {
            mSockets.add(socket);
        }
    }

    private void unregister(Closeable socket) {
        synchronized (mSockets) {
            mSockets.remove(socket);
        }
        closeQuietly(socket);
    }

    private void spawn(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, "tvbox-" + name);
        thread.setDaemon(true);
        synchronized (mSockets) {
            mThreads.add(thread);
        }
        thread.start();
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    // ---------------------------------------------------------------- TCP commands

    private void accept(ServerSocket server) {
        while (mRunning) {
            try {
                final Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                register(socket);
                spawn("phone", new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        String from = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        boolean authorised = false;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            OutputStream out = new BufferedOutputStream(socket.getOutputStream());
            String line;
            while ((line = readLine(in)) != null) {
                String[] parts = line.split(" ", -1);
                String verb = parts.length > 1 ? parts[1] : "";
                String[] args = new String[parts.length - Math.min(2, parts.length)];
                for (int i = 0; i < args.length; i++) {
                    args[i] = URLDecoder.decode(parts[i + 2], "UTF-8");
                }
                byte[] answer;
                boolean close = false;
                if ("AUTH".equals(verb)) {
                    authorised = args.length > 0 && mPassword.equals(args[0]);
                    answer = text(authorised ? "ok" : "denied");
                    say("AUTH from " + from + " -> " + (authorised ? "password accepted" : "wrong password, denied"));
                } else if (!authorised && !"CONNECT".equals(verb)) {
                    answer = text("denied");
                    close = "UPLOAD".equals(verb);
                    say(verb + " from " + from + " -> refused: no password given");
                } else if ("UPLOAD".equals(verb)) {
                    answer = upload(in, args);
                    close = answer == null;
                } else {
                    answer = handle(verb, args, from);
                }
                if (answer != null) {
                    ByteArrayOutputStream frame = new ByteArrayOutputStream();
                    frame.write(text(parts[0] + " " + answer.length + "\n"));
                    frame.write(answer);
                    frame.writeTo(out);
                    out.flush();
                }
                if (close) {
                    break;
                }
            }
        } catch (IOException e) {
            // the phone went away or the box stops
        } finally {
            unregister(socket);
            if (mRunning) {
                say("connection from " + from + " closed");
            }
        }
    }

    /** Saves size bytes into folder/uploads; null when the phone broke off (the connection ends). */
    private byte[] upload(InputStream in, String[] args) throws IOException {
        File folder = new File(mFolder, "uploads");
        folder.mkdirs();
        File file = new File(folder, new File(args[0]).getName());
        long size = Long.parseLong(args[1]);
        long got = 0;
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[16 * 1024];
            int n;
            while (got < size && (n = in.read(buffer, 0, (int) Math.min(buffer.length, size - got))) > 0) {
                out.write(buffer, 0, n);
                got += n;
            }
        } catch (IOException e) {
            // the phone cancelled: handled below like an early end
        } finally {
            out.close();
        }
        if (got < size) {
            file.delete();
            say("UPLOAD " + args[0] + " -> broken off after " + got + " of " + size + " bytes, discarded");
            return null;
        }
        say("UPLOAD " + args[0] + " (" + size + " bytes) -> saved to " + file);
        return text("saved " + file);
    }

    private synchronized byte[] handle(String verb, String[] a, String from) {
        String did;
        String answer = "ok";
        if ("CONNECT".equals(verb)) {
            mPhone = arg(a, 0);
            mPinged = false;
            answer = mName + "\t" + (mWindows ? "windows" : "android");
            did = "phone '" + mPhone + "' at " + from + " connected";
        } else if ("NAME".equals(verb)) {
            mPhone = arg(a, 0);
            did = "the phone is called '" + mPhone + "'";
        } else if ("BYE".equals(verb)) {
            did = "the phone disconnects" + (arg(a, 0).isEmpty() ? "" : " ('" + arg(a, 0) + "')");
        } else if ("PING".equals(verb)) {
            answer = mName + " up " + (System.currentTimeMillis() - mBootTime) / 1000 + "s";
            if (!mPinged) {
                mPinged = true;
                say("PING -> " + answer + " (heartbeats from now on answered silently)");
            }
            return text(answer);
        } else if ("APPS".equals(verb)) {
            say("APPS -> sent " + mApps.size() + " apps");
            return appList();
        } else if ("START".equals(verb)) {
            App app = findApp(arg(a, 0));
            mRunningApp = app != null ? app.mName : mRunningApp;
            answer = app != null ? "ok" : "unknown";
            did = app != null ? "now running: " + app.mName : "no such app";
        } else if ("UNINSTALL".equals(verb)) {
            App app = findApp(arg(a, 0));
            if (app != null) {
                mApps.remove(app);
                if (app.mName.equals(mRunningApp)) {
                    mRunningApp = null;
                }
            }
            answer = app != null ? "ok" : "unknown";
            did = app != null ? "uninstalled " + app.mName + ", " + mApps.size() + " apps left" : "no such app";
        } else if ("PLAY".equals(verb)) {
            long size = Long.parseLong(arg(a, 1));
            mMedia = arg(a, 0);
            // one second per 100 KB, at least 5 s
            mDuration = Math.max(5000, size * 1000 / (100 * 1024));
            mPosition = 0;
            mMark = System.currentTimeMillis();
            mPlaying = true;
            did = "playing " + mMedia + " (" + size + " bytes, " + time(mDuration) + ")";
        } else if ("PAUSE".equals(verb) || "STOP".equals(verb) || "SEEK".equals(verb)) {
            if (mMedia == null) {
                answer = "no media";
                did = "nothing is playing";
            } else if ("STOP".equals(verb)) {
                did = "stopped " + mMedia + " at " + time(position());
                mMedia = null;
                mPlaying = false;
            } else {
                mPosition = "SEEK".equals(verb) ? Math.max(0, Math.min(mDuration, Long.parseLong(arg(a, 0)))) : position();
                mMark = System.currentTimeMillis();
                mPlaying = "PAUSE".equals(verb) ? "0".equals(arg(a, 0)) : mPlaying;
                did = (mPlaying ? "playing " : "paused ") + mMedia + " at " + time(mPosition);
            }
        } else if ("VOLUME".equals(verb)) {
            did = volume("up".equals(arg(a, 0)));
        } else if ("STATUS".equals(verb)) {
            int state = mediaState();
            answer = state + " " + (mMedia != null ? position() : 0) + " " + (mMedia != null ? mDuration : 0);
            String status = state + " " + mMedia;
            if (!status.equals(mLastStatus)) {
                mLastStatus = status;
                say("STATUS -> " + answer);
            }
            return text(answer);
        } else if ("IMAGE".equals(verb)) {
            mImage = arg(a, 0);
            mScale = 1;
            mStrokes.clear();
            did = "showing " + mImage + " (previous: " + or(arg(a, 1)) + ", next: " + or(arg(a, 2)) + ")";
        } else if ("IMAGE_CLOSE".equals(verb)) {
            did = "closed " + or(mImage);
            mImage = null;
            mStrokes.clear();
        } else if ("ZOOM".equals(verb)) {
            mScale = Float.parseFloat(arg(a, 0));
            did = or(mImage) + " at scale " + mScale + ", centre moved by " + arg(a, 1) + ", " + arg(a, 2);
        } else if ("PAINT".equals(verb)) {
            int action = Integer.parseInt(arg(a, 0));
            if (action == 0 || mStrokes.isEmpty()) {
                mStrokes.add(0);
            }
            mStrokes.set(mStrokes.size() - 1, mStrokes.get(mStrokes.size() - 1) + 1);
            did = "paint " + action(action) + " at " + arg(a, 1) + ", " + arg(a, 2) + " on width " + arg(a, 3)
                    + " (stroke " + mStrokes.size() + ")";
        } else if ("UNDO".equals(verb)) {
            if ("all".equals(arg(a, 0))) {
                mStrokes.clear();
            } else if (!mStrokes.isEmpty()) {
                mStrokes.remove(mStrokes.size() - 1);
            }
            did = mStrokes.size() + " strokes left";
        } else if ("KEY".equals(verb)) {
            did = key(Integer.parseInt(arg(a, 0)));
        } else if ("TOUCH".equals(verb)) {
            mPointerX = Float.parseFloat(arg(a, 1)) * SCREEN_WIDTH;
            mPointerY = Float.parseFloat(arg(a, 2)) * SCREEN_HEIGHT;
            did = "touch " + action(Integer.parseInt(arg(a, 0))) + " at " + pointer();
        } else if ("MOVE".equals(verb)) {
            mPointerX = Math.max(0, Math.min(SCREEN_WIDTH - 1, mPointerX + Float.parseFloat(arg(a, 0))));
            mPointerY = Math.max(0, Math.min(SCREEN_HEIGHT - 1, mPointerY + Float.parseFloat(arg(a, 1))));
            did = "pointer at " + pointer();
        } else if ("SCROLL".equals(verb)) {
            did = "scrolled by " + Math.round(Float.parseFloat(arg(a, 0)) * 100) + "% of the page";
        } else if ("CLICK".equals(verb)) {
            did = arg(a, 0) + " click at " + pointer();
        } else if ("SWITCH".equals(verb)) {
            int index = (mApps.indexOf(findAppByName(mRunningApp)) + 1) % Math.max(1, mApps.size());
            mRunningApp = mApps.isEmpty() ? null : mApps.get(index).mName;
            did = "switched window, now in front: " + or(mRunningApp);
        } else if ("TEXT".equals(verb)) {
            if ("1".equals(arg(a, 0))) {
                mCommitted += arg(a, 2);
                mComposing = "";
                did = "text committed '" + arg(a, 2) + "', field: '" + mCommitted + "'";
            } else {
                mComposing = arg(a, 2);
                did = "text composing '" + mComposing + "' (" + arg(a, 1) + " chars before the new ones)";
            }
        } else if ("CAMERA".equals(verb)) {
            mCamera = "start".equals(arg(a, 0));
            did = "camera live " + (mCamera ? "started" : "stopped") + ", " + mCameraFrames + " frames so far";
        } else {
            answer = "unknown";
            did = "unknown command";
        }
        say(verb + (a.length > 0 ? " " + join(a) : "") + " -> " + did);
        return text(answer);
    }

    private byte[] appList() {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (App app : mApps) {
            field(body, text(app.mName));
            field(body, text(app.mPackage));
            field(body, text(app.mVersionName));
            putInt(body, 4);
            putInt(body, app.mVersionCode);
            field(body, app.mIcon);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        putInt(all, 4 + body.size());
        all.write(body.toByteArray(), 0, body.size());
        return all.toByteArray();
    }

    private static void field(ByteArrayOutputStream out, byte[] data) {
        putInt(out, data.length);
        out.write(data, 0, data.length);
    }

    private static void putInt(ByteArrayOutputStream out, int value) {
        out.write(value);
        out.write(value >> 8);
        out.write(value >> 16);
        out.write(value >> 24);
    }

    private App findApp(String packageName) {
        for (App app : mApps) {
            if (app.mPackage.equals(packageName)) {
                return app;
            }
        }
        return null;
    }

    private App findAppByName(String name) {
        for (App app : mApps) {
            if (app.mName.equals(name)) {
                return app;
            }
        }
        return null;
    }

    private long position() {
        return mPlaying ? Math.min(mDuration, mPosition + System.currentTimeMillis() - mMark) : mPosition;
    }

    private int mediaState() {
        if (mMedia == null) {
            return STATE_NULL;
        }
        if (position() >= mDuration) {
            return STATE_STOP;
        }
        return mPlaying ? STATE_PLAYING : STATE_PAUSE;
    }

    private String volume(boolean up) {
        mVolume = Math.max(0, Math.min(15, mVolume + (up ? 1 : -1)));
        return "volume " + mVolume + "/15";
    }

    private String key(int code) {
        if (code == 3) {
            mRunningApp = null;
            return "HOME: back on the home screen";
        }
        if (code == 24 || code == 25) {
            return (code == 24 ? "VOLUME_UP: " : "VOLUME_DOWN: ") + volume(code == 24);
        }
        String name = code == 4 ? "BACK" : code >= 19 && code <= 22 ? DPAD[code - 19]
                : code == 23 || code == 66 ? "ENTER" : code == 67 ? "DEL" : code == 82 ? "MENU" : "key " + code;
        return name + " pressed";
    }

    private static String action(int action) {
        return action >= 0 && action < ACTIONS.length ? ACTIONS[action] : "action " + action;
    }

    private String pointer() {
        return "(" + Math.round(mPointerX) + ", " + Math.round(mPointerY) + ")";
    }

    private static String time(long ms) {
        return String.format("%d:%02d", ms / 60000, ms / 1000 % 60);
    }

    private static String or(String value) {
        return value == null || value.isEmpty() ? "none" : value;
    }

    private static String arg(String[] args, int index) {
        return index < args.length ? args[index] : "";
    }

    private static String join(String[] args) {
        StringBuilder builder = new StringBuilder();
        for (String arg : args) {
            builder.append(builder.length() > 0 ? " " : "").append(arg.isEmpty() ? "-" : arg);
        }
        return builder.toString();
    }

    private static byte[] text(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One line without '\n', null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return null;
            }
            bytes.write(c);
        }
        return new String(bytes.toByteArray(), "UTF-8");
    }

    // ---------------------------------------------------------------- UDP

    private void serveScreen(DatagramSocket socket) {
        byte[] request = new byte[64];
        final byte[] buffer = new byte[1450];
        while (mRunning) {
            try {
                DatagramPacket packet = new DatagramPacket(request, request.length);
                socket.receive(packet);
                final SocketAddress to = packet.getSocketAddress();
                byte[] jpeg = drawScreen();
                int id;
                synchronized (this) {
                    mScreenRequests++;
                    id = mScreenId++;
                    if (mScreenClients.add(to.toString())) {
                        say("screen requested by " + to + " -> sending JPEGs of " + jpeg.length + " bytes");
                    }
                }
                final DatagramSocket out = socket;
                JpgHelper helper = new JpgHelper();
                helper.setJpgHelperCallback(new JpgHelperCallback() {
                    @Override
                    public void sendPacket(byte[] piece) {
                        try {
                            out.send(new DatagramPacket(piece, piece.length, to));
                        } catch (IOException ignored) {
                        }
                    }

                    @Override
                    public void decodeJpg(int messageId, byte[] data, boolean flipX, String version) {
                    }
                });
                helper.pack(1, System.currentTimeMillis(), id, 0, buffer, jpeg);
            } catch (IOException e) {
                return;
            }
        }
    }

    private void receiveFrames(DatagramSocket socket, final boolean camera) {
        final String file = camera ? "camera.jpg" : "cast.jpg";
        com.ecloud.belnenex.JpgHelper helper = new com.ecloud.belnenex.JpgHelper();
        helper.setJpgHelperCallback(new com.ecloud.belnenex.JpgHelperCallback() {
            @Override
            public void sendPacket(byte[] packet, SocketAddress address) {
            }

            @Override
            public void decodeJpg(int rotation, ByteArrayOutputStream bos, boolean needDecode, String ip) {
                int count;
                synchronized (TvBox.this) {
                    count = camera ? ++mCameraFrames : ++mCastFrames;
                }
                try {
                    OutputStream out = new FileOutputStream(new File(mFolder, file));
                    bos.writeTo(out);
                    out.close();
                } catch (IOException e) {
                    say("cannot save " + file + ": " + e);
                }
                if (count == 1 || count % 100 == 0) {
                    say((camera ? "camera" : "cast") + " frame " + count + " from " + ip + " (" + bos.size()
                            + " bytes, rotation " + rotation + ") -> latest saved as " + file);
                }
            }
        });
        byte[] packet = new byte[1450];
        while (mRunning) {
            try {
                DatagramPacket datagram = new DatagramPacket(packet, packet.length);
                socket.receive(datagram);
                helper.unpack(datagram.getSocketAddress(), packet);
            } catch (IOException e) {
                return;
            }
        }
    }

    /** The box's screen as a 480x270 JPEG: its name, what it shows and its latest lines. */
    private byte[] drawScreen() {
        BufferedImage image = new BufferedImage(480, 270, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x102030));
        g.fillRect(0, 0, 480, 270);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 16));
        List<String> lines = lines();
        synchronized (this) {
            g.drawString(mName + "  " + mCode + (mWindows ? "  (Windows)" : ""), 10, 22);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
            g.drawString("In front: " + or(mRunningApp) + "   volume " + mVolume + "/15", 10, 44);
            g.drawString("Media: " + (mMedia == null ? "none" : mMedia + " " + time(position()) + " / "
                    + time(mDuration) + (mPlaying ? "" : " (paused)")), 10, 60);
            g.drawString("Image: " + or(mImage) + "  x" + mScale + "  " + mStrokes.size() + " strokes", 10, 76);
            g.drawString("Text: " + mCommitted + mComposing, 10, 92);
            g.setColor(Color.YELLOW);
            g.fillOval(Math.round(mPointerX / 4) - 4, Math.round(mPointerY / 4) - 4, 8, 8);
        }
        g.setColor(new Color(0xB0C4DE));
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 10));
        for (int i = Math.max(0, lines.size() - 12), y = 112; i < lines.size(); i++, y += 13) {
            g.drawString(lines.get(i), 10, y);
        }
        g.dispose();
        return encode(image, "jpg");
    }

    private static byte[] encode(BufferedImage image, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, format, out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- output and getters

    private void say(String line) {
        synchronized (mLines) {
            mLines.add(line);
            if (mLines.size() > MAX_LINES) {
                mLines.remove(0);
            }
            mLines.notifyAll();
        }
        System.out.println("[tvbox] " + line);
    }

    public List<String> lines() {
        synchronized (mLines) {
            return new ArrayList<String>(mLines);
        }
    }

    public void clearLines() {
        synchronized (mLines) {
            mLines.clear();
        }
    }

    /** The first printed line containing text, waiting up to timeoutMs for it; null if none came. */
    public String waitForLine(String text, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (mLines) {
            while (true) {
                for (String line : mLines) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                mLines.wait(left);
            }
        }
    }

    public String getCode() {
        return mCode;
    }

    public String getName() {
        return mName;
    }


    public File getFolder() {
        return mFolder;
    }

    public synchronized int getMediaState() {
        return mediaState();
    }

    public synchronized long getMediaPosition() {
        return mMedia == null ? 0 : position();
    }

    public synchronized long getMediaDuration() {
        return mMedia == null ? 0 : mDuration;
    }


    public synchronized int getVolume() {
        return mVolume;
    }

    public synchronized String getRunningApp() {
        return mRunningApp;
    }

    public synchronized List<String> getInstalledPackages() {
        List<String> packages = new ArrayList<String>();
        for (App app : mApps) {
            packages.add(app.mPackage);
        }
        return packages;
    }

    public synchronized String getShownImage() {
        return mImage;
    }

    public synchronized int getStrokeCount() {
        return mStrokes.size();
    }

    public synchronized int getCameraFrames() {
        return mCameraFrames;
    }

    public synchronized int getCastFrames() {
        return mCastFrames;
    }

    public synchronized int getScreenRequests() {
        return mScreenRequests;
    }

    /** An installed app with a generated 48x48 PNG icon: its colour and first letter. */
    private static final class App {
        final String mName;
        final String mPackage;
        final String mVersionName;
        final int mVersionCode;
        final byte[] mIcon;

        App(String name, String packageName, String versionName, int versionCode, Color color) {
            mName = name;
            mPackage = packageName;
            mVersionName = versionName;
            mVersionCode = versionCode;
            BufferedImage icon = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = icon.createGraphics();
            g.setColor(color);
            g.fillRoundRect(0, 0, 48, 48, 12, 12);
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 28));
            g.drawString(name.substring(0, 1), 15, 34);
            g.dispose();
            mIcon = encode(icon, "png");
        }
    }
}
