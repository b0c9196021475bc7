/*
 * Shows a non-cancelable progress circle while one file uploads through the media API. startUpload
 * shows the dialog and starts the upload on the given executor. Each progress poll then runs on
 * that executor and posts the next poll, a success or a failure back to the handler. The handler
 * drops all messages once the dialog is closed, so closing it ends the loop.
 */
package com.belnenex.client.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IMedia;
import com.belnenex.client.CustomApplication;
import com.belnenex.client.R;
import com.belnenex.client.util.LogHelper;
import com.belnenex.client.util.Loggable;
import com.belnenex.client.view.ProgressCircle;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class UploadDialog extends Dialog implements View.OnClickListener, Loggable {

    public static final int MSG_UPDATE_PROGRESS = 2;

    public static final int MSG_UPLOAD_SUCCESS = 3;

    public static final int MSG_UPLOAD_FAILED = 1;

    /**
     * Delay in milliseconds between progress polls, so a running upload is polled at most about
     * ten times a second.
     */
    public static final long UPDATE_PROGRESS_PERIOD = 100;

    private ExecutorService mExecutorService;

    private IMedia mMediaManager;

    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        // Returns true without queuing when the dialog is not showing, so polls, successes and
        // failures sent after cancel() are dropped; show() must therefore come before any message
        // is sent.
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            return !isShowing() || super.sendMessageAtTime(msg, uptimeMillis);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    mExecutorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            int progress = mMediaManager.getUploadProgress();
                            D("getUploadProgress", progress);
                            // Each result leads to exactly one next step: -103 and -104 fail, and
                            // -102 succeeds. -105 polls again without touching the circle, 0 or
                            // more updates the circle and polls again, and any other negative
                            // value fails. Example: 40 sets the circle to 40 and schedules the
                            // next poll 100 ms later.
                            switch (progress) {
                                case -104:
                                case -103:
                                    Message errorMsg = mHandler.obtainMessage(MSG_UPLOAD_FAILED);
                                    mHandler.sendMessage(errorMsg);
                                    break;
                                case -102:
                                    Message successfulMsg = mHandler.obtainMessage(MSG_UPLOAD_SUCCESS);
                                    mHandler.sendMessage(successfulMsg);
                                    break;
                                case -105:
                                    // obtainMessage here resolves to the enclosing Handler, so it
                                    // is the same as mHandler.obtainMessage.
                                    Message message = obtainMessage(MSG_UPDATE_PROGRESS);
                                    mHandler.sendMessageDelayed(message, UPDATE_PROGRESS_PERIOD);
                                    break;
                                default:
                                    if (progress >= 0) {
                                        pcProgress.setProgress(progress);
                                        Message progressMsg = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
                                        mHandler.sendMessageDelayed(progressMsg, UPDATE_PROGRESS_PERIOD);
                                    } else {
                                        Message failedMsg = mHandler.obtainMessage(MSG_UPLOAD_FAILED);
                                        mHandler.sendMessage(failedMsg);
                                    }
                            }
                        }
                    });
                    break;
                case MSG_UPLOAD_FAILED:
                    // Cancelling first closes the send gate, so a poll still running on the
                    // executor cannot restart the loop.
                    UploadDialog.this.cancel();
                    CustomApplication.toast(R.string.document_upload_failed);
                    break;
                case MSG_UPLOAD_SUCCESS:
                    // The circle is set to 100 here because the last poll before -102 may have
                    // reported less.
                    pcProgress.setProgress(100);
                    UploadDialog.this.cancel();
                    if (mCallback != null) {
                        mCallback.onUploadSuccess();
                    }
                    break;
            }
        }
    };

    private ProgressCircle pcProgress;
    private TextView tvCancel;
    private Callback mCallback;

    public UploadDialog(Context context, ExecutorService executorService) {
        super(context, R.style.UploadDialog);
        mExecutorService = executorService;
        mMediaManager = BelneNexAPI.init(context).media();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back presses and outside touches cannot close the dialog; only the cancel text or a
        // final upload result does.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // Resets the circle on every show, so a reused dialog does not start from the previous
        // upload's value.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                pcProgress.setProgress(0);
            }
        });
        setContentView(R.layout.dialog_upload);
        pcProgress = (ProgressCircle) findViewById(R.id.pc_upload);
        tvCancel = (TextView) findViewById(R.id.tv_document_cancel);
        tvCancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_document_cancel:
                // Removes queued polls; cancel() below then closes the send gate for any poll
                // still running on the executor.
                mHandler.removeMessages(MSG_UPDATE_PROGRESS);
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        mMediaManager.cancelUpload();
                    }
                });
                cancel();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the dialog itself, before the worker starts, so the handler accepts the messages the
     * worker sends. A false from uploadFile fails at once; true starts polling 100 ms later.
     */
    public void startUpload(final File file) {
        show();
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                boolean isOk = mMediaManager.uploadFile(file);
                if (!isOk) {
                    Message msg = mHandler.obtainMessage(MSG_UPLOAD_FAILED);
                    mHandler.sendMessage(msg);
                } else {
                    Message message = mHandler.obtainMessage(MSG_UPDATE_PROGRESS);
                    mHandler.sendMessageDelayed(message, UPDATE_PROGRESS_PERIOD);
                }
            }
        });
    }

    public interface Callback {
        void onUploadSuccess();
    }

    @Override
    public void D(Object... msgs) {
        LogHelper.D(msgs);
    }

    @Override
    public void E(Object... msgs) {
        LogHelper.E(msgs);
    }

    /**
     * A null callback is allowed; success then only closes the dialog.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
