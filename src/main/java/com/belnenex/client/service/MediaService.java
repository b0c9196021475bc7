package com.belnenex.client.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IMedia;
import com.belnenex.client.Consts;
import com.belnenex.client.bean.AudioItem;
import com.belnenex.client.bean.FileItem;
import com.belnenex.client.bean.VideoItem;
import com.belnenex.client.callback.MediaStateListener;
import com.belnenex.client.util.LogHelper;
import com.belnenex.client.util.Loggable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 媒体服务: holds the file now playing on the box and, while checking, polls the box's play state
 * and progress off the main thread and reports them to every listener on the main thread.
 */
public class MediaService extends Service implements Loggable {
    private final IBinder mBinder = new MediaBinder();
    // Registered, unregistered and called on the main thread only.
    private final List<MediaStateListener> mListeners = new ArrayList<>();
    private FileChangeCallback mFileChangeCallback;
    private FileItem mFileItem;
    private IMedia mMediaManager;
    private HandlerThread mCheckThread;
    private Handler mCheckHandler;
    private Handler mMainHandler;
    private volatile boolean mChecking;

    public class MediaBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    public interface FileChangeCallback {
        void onFileChanged(FileItem item);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mMediaManager = BelneNexAPI.init(this).media();
        mMainHandler = new Handler(Looper.getMainLooper());
        mCheckThread = new HandlerThread("MediaService");
        mCheckThread.start();
        mCheckHandler = new Handler(mCheckThread.getLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopCheckProgress();
        mCheckThread.quit();
    }

    public void registerMediaStateListener(MediaStateListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterMediaStateListener(MediaStateListener listener) {
        mListeners.remove(listener);
    }

    public void setFileChangeCallback(FileChangeCallback callback) {
        mFileChangeCallback = callback;
    }

    public synchronized FileItem getFileItem() {
        return mFileItem;
    }

    /**
     * Called from the main thread and from the players' executors; the callback always runs on the
     * main thread, and only when the item really changes (FileItem.equals: same class and path).
     */
    public synchronized void setFileItem(File file, boolean isVideo) {
        final FileItem item = file == null ? null : isVideo ? new VideoItem(file.getPath()) : new AudioItem(file.getPath());
        if (item == null ? mFileItem == null : item.equals(mFileItem)) {
            return;
        }
        D("setFileItem", item);
        mFileItem = item;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mFileChangeCallback != null) {
                    mFileChangeCallback.onFileChanged(item);
                }
            }
        });
    }

    public synchronized void startCheckProgress() {
        D("startCheckProgress");
        mChecking = true;
        scheduleCheck(0);
    }

    public synchronized void stopCheckProgress() {
        D("stopCheckProgress");
        mChecking = false;
        scheduleCheck(0);
    }

    /**
     * Removing before posting keeps a single polling loop, however start, stop and the loop's own
     * next round interleave.
     */
    private synchronized void scheduleCheck(long delay) {
        mCheckHandler.removeCallbacks(mCheckRunnable);
        if (mChecking) {
            mCheckHandler.postDelayed(mCheckRunnable, delay);
        }
    }

    private final Runnable mCheckRunnable = new Runnable() {
        @Override
        public void run() {
            final int[] status = mMediaManager.getMediaStatus();
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A poll that was under way when checking stopped is dropped.
                    if (!mChecking) {
                        return;
                    }
                    for (MediaStateListener listener : new ArrayList<>(mListeners)) {
                        listener.onProgressChanged(status[1], status[2]);
                        listener.onStateChanged(status[0]);
                    }
                }
            });
            scheduleCheck(Consts.CHECK_PROGRESS_PERIOD);
        }
    };

    @Override
    public void D(Object... msg) {
        LogHelper.D(msg);
    }

    @Override
    public void E(Object... msg) {
        LogHelper.E(msg);
    }
}
