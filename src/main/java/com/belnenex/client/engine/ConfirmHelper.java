/*
 * Asks a device at a given IP, over a TCP socket on port 53000, to confirm a connection of one
 * Type, and reports the outcome with dialogs. startRequest posts to a main-looper handler, which
 * shows a progress dialog and starts the single request thread. That thread sends the start
 * command, reads one reply and posts a result code back. The handler closes the progress dialog,
 * calls onSuccess on allow, and shows an error dialog only if it closed the progress dialog
 * itself. The dialog's cancel button sends a disconnect command from a separate thread and posts
 * RESULT_CANCEL.
 */
package com.belnenex.client.engine;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belnenex.client.R;
import com.belnenex.client.util.ConfigUtils;
import com.belnenex.client.util.DialogFactory;
import com.belnenex.client.util.LogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ConfirmHelper {

    public static final int REQUEST_PORT = 53000;

    /**
     * Read timeout in milliseconds, 12 seconds; it does not bound the connect.
     */
    public static final int REQUEST_TIMEOUT = 12000;

    public static final int MSG_SHOW_REQUEST_LOADING = 1;

    public static final int MSG_CANCEL_REQUEST_LOADING = 2;

    public static final String MESSAGE_ALLOW = "allowed";

    public static final String MESSAGE_DENY = "Denyed";

    public static final String MESSAGE_TIMEOUT = "timeout";

    /**
     * Arguments are the device name and the Type number. For CAST with name Room the command is
     * the lines Connected, Room and 1, each ended by CRLF.
     */
    public static final String CMD_START_REQUEST = "Connected\r\n%1$s\r\n%2$d\r\n";

    public static final String CMD_CANCEL_REQUEST = "disConnected\r\n%1$s\r\n%2$d\r\n";

    public static final int READ_BYTE_COUNT = 1024;

    public static final int RESULT_ALLOW = 1;

    public static final int RESULT_DENY = 2;

    public static final int RESULT_TIMEOUT = 3;

    public static final int RESULT_CANCEL = 4;

    public static final int RESULT_ERROR = 5;

    private ProgressDialog mConfirmDialog;

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_REQUEST_LOADING:
                    showConfirmDialog();
                    // mRequestThread is one Thread object, and a Thread can be started only once,
                    // so a ConfirmHelper supports a single startRequest.
                    mRequestThread.start();
                    break;
                case MSG_CANCEL_REQUEST_LOADING:
                    // isCancel is false only when this call closed a visible dialog. After the
                    // cancel button the dialog is already gone, so no error dialog follows.
                    boolean isCancel = cancelConfirmDialog();
                    int result = (Integer) msg.obj;
                    // onSuccess depends only on the result, not on whether the dialog was still
                    // open.
                    if (result == RESULT_ALLOW && mCallback != null) {
                        mCallback.onSuccess();
                    }
                    if (!isCancel) {
                        showErrorDialog(result);
                    }
                    break;
            }
        }
    };

    private Context mContext;
    private Callback mCallback;
    private String mIpAddress;

    /**
     * Replaced by the type passed to startRequest before any command is sent.
     */
    private int mType = Type.CAST;

    public ConfirmHelper(Context context) {
        mContext = context;
    }

    /**
     * Stores the target and callback, then hands the dialog and the thread start to the main
     * thread.
     */
    public void startRequest(String ip, int type, Callback callback) {
        mIpAddress = ip;
        mType = type;
        mCallback = callback;
        mHandler.sendEmptyMessage(MSG_SHOW_REQUEST_LOADING);
    }

    private Thread mRequestThread = new Thread("[RequestThread]") {
        @Override
        public void run() {
            LOG_V("threadBegin");
            // Obtained up front; its obj stays null unless a branch below fills it in, and a null
            // obj means nothing is posted.
            Message msg = mHandler.obtainMessage(MSG_CANCEL_REQUEST_LOADING);
            Socket socket = null;
            try {
                // The constructor connects right away; a failure leaves socket null and the result
                // RESULT_ERROR.
                socket = new Socket(mIpAddress, REQUEST_PORT);
                socket.setSoTimeout(REQUEST_TIMEOUT);
            } catch (IOException e) {
                LOG_W("initRequest", e);
                msg.obj = RESULT_ERROR;
            }
            if (socket != null) {
                String cmd = String.format(CMD_START_REQUEST,
                        ConfigUtils.getDeviceName(mContext), mType);
                try {
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(socket.getOutputStream()));
                    writer.write(cmd);
                    writer.flush();
                    BufferedInputStream bis = new BufferedInputStream(
                            socket.getInputStream());
                    byte[] buffer = new byte[READ_BYTE_COUNT];
                    LOG_E("readBegin");
                    // A single read, so only the first chunk received, at most 1024 bytes, is
                    // examined; -1 at end of stream leaves result empty.
                    int length = bis.read(buffer);
                    String result = "";
                    if (length > 0) {
                        result = new String(buffer, 0, length);
                    }
                    LOG_E("readEnd", result, length);
                    // Order matters: allowed is tested first, then Denyed, then timeout, and any
                    // other non-empty text counts as a deny. An empty reply sets nothing, so no
                    // message is posted and the progress dialog stays until the user cancels.
                    if (result.contains(MESSAGE_ALLOW)) {
                        msg.obj = RESULT_ALLOW;
                    } else if (result.contains(MESSAGE_DENY)) {
                        msg.obj = RESULT_DENY;
                    } else if (result.contains(MESSAGE_TIMEOUT)) {
                        msg.obj = RESULT_TIMEOUT;
                    } else if (!TextUtils.isEmpty(result)) {
                        msg.obj = RESULT_DENY;
                    }
                } catch (IOException e) {
                    LOG_W("requestError", e);
                    // The 12-second read timeout surfaces here as SocketTimeoutException and maps
                    // to RESULT_TIMEOUT; other I/O failures map to RESULT_ERROR.
                    if (e instanceof SocketTimeoutException) {
                        msg.obj = RESULT_TIMEOUT;
                    } else {
                        msg.obj = RESULT_ERROR;
                    }
                } finally {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (msg.obj != null) {
                mHandler.sendMessage(msg);
            }
            LOG_V("threadEnd");
        }
    };

    /**
     * interrupt() does not unblock a read on a java.net.Socket, so the request thread may still
     * post its own result later; the handler then finds the dialog closed. The disconnect goes
     * over a new connection, and RESULT_CANCEL is posted whether or not it could be sent.
     */
    private void cancelRequest() {
        LOG_V("cancelBegin");
        mRequestThread.interrupt();
        Socket socket = null;
        try {
            socket = new Socket(mIpAddress, REQUEST_PORT);
            socket.setSoTimeout(REQUEST_TIMEOUT);
        } catch (IOException e) {
            LOG_W("initCancel", e);
        }
        if (socket != null) {
            String cmd = String.format(CMD_CANCEL_REQUEST,
                    ConfigUtils.getDeviceName(mContext), mType);
            try {
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(socket.getOutputStream()));
                writer.write(cmd);
                writer.flush();
            } catch (IOException e) {
                LOG_W("cancelError", e);
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        Message msg = mHandler.obtainMessage(MSG_CANCEL_REQUEST_LOADING);
        msg.obj = RESULT_CANCEL;
        mHandler.sendMessage(msg);
        LOG_V("cancelEnd");
    }

    private void showConfirmDialog() {
        // Builds a new dialog only when none is showing, so a repeated show does not stack
        // dialogs.
        if (mConfirmDialog == null || !mConfirmDialog.isShowing()) {
            mConfirmDialog = DialogFactory.getProgressDialog(mContext,
                    R.string.confirm_loading_title,
                    R.string.confirm_loading_message);
            // The negative button closes the dialog on its own, which is why cancelConfirmDialog
            // later finds it not showing.
            mConfirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    mContext.getString(R.string.confirm_loading_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // cancelRequest connects a socket, which the main thread may not do.
                            new Thread("[CancelThread]") {
                                @Override
                                public void run() {
                                    cancelRequest();
                                }
                            }.start();
                        }
                    });
            mConfirmDialog.show();
        }
    }

    private boolean cancelConfirmDialog() {
        boolean isCancel = true;
        if (mConfirmDialog != null && mConfirmDialog.isShowing()) {
            mConfirmDialog.cancel();
            mConfirmDialog = null;
            isCancel = false;
        }
        return isCancel;
    }

    /**
     * RESULT_ALLOW and RESULT_CANCEL have no case, so they show nothing.
     */
    private void showErrorDialog(int result) {
        switch (result) {
            case RESULT_DENY:
                DialogFactory.showConfirmErrorDialog(mContext,
                        R.string.confirm_error_message_deny);
                break;
            case RESULT_TIMEOUT:
                DialogFactory.showConfirmErrorDialog(mContext,
                        R.string.confirm_error_message_timeout);
                break;
            case RESULT_ERROR:
                DialogFactory.showConfirmErrorDialog(mContext,
                        R.string.confirm_error_message_error);
                break;
        }
    }

    /**
     * Each helper prefixes the message with the current thread's name, so request and cancel
     * threads can be told apart.
     */
    private static void LOG_V(Object... messages) {
        LogHelper.V(Thread.currentThread().getName(), messages);
    }

    private static void LOG_D(Object... messages) {
        LogHelper.D(Thread.currentThread().getName(), messages);
    }

    private static void LOG_W(Object... messages) {
        LogHelper.W(Thread.currentThread().getName(), messages);
    }

    private static void LOG_E(Object... messages) {
        LogHelper.E(Thread.currentThread().getName(), messages);
    }

    public interface Type {
        int CAST = 1;
        int VIDEO = 2;
        int AUDIO = 3;
        int PHOTO = 4;
        int CAMERA = 5;
        int DOCUMENT = 6;
        int CONTROL = 7;
    }

    public interface Callback {
        void onSuccess();
    }
}
