/*
 * Produces thumbnails for video items on a pool of five workers and hands each result to a
 * Callback on the main thread. A stored thumbnail file is decoded when present. Otherwise one is
 * built from the video and written to the item's thumbnail path so later loads can read it. A
 * soft-reference map keyed by the video's path name is checked before any work, and clearCache
 * recycles cached bitmaps and shuts the pool down.
 */
package com.belnenex.client.engine;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.belnenex.client.Consts;
import com.belnenex.client.bean.VideoItem;
import com.belnenex.client.util.FileUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncThumbLoader {
    private final Handler mHandler;
    private Map<String, SoftReference<Bitmap>> mImageCaches;
    private ExecutorService mExecutorService;

    public AsyncThumbLoader() {
        mHandler = new Handler(Looper.getMainLooper());
        mImageCaches = new HashMap<String, SoftReference<Bitmap>>();
        // 5 worker threads
        mExecutorService = Executors.newFixedThreadPool(5);
    }

    public void loadThumb(final VideoItem item, final Callback callback) {
        final String pathName = item.getPathName();
        // A reclaimed or recycled entry counts as a miss and is rebuilt.
        if (mImageCaches.containsKey(pathName)) {
            SoftReference<Bitmap> bitmapRef = mImageCaches.get(pathName);
            Bitmap bitmap = bitmapRef.get();
            if (bitmap != null && !bitmap.isRecycled()) {
                callback.onSuccess(bitmap, pathName);
                return;
            }
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a worker; a null thumbnail is reported through onError on the main
                // thread.
                final Bitmap bitmap = getVideoThumb(item);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap == null) {
                            callback.onError(pathName);
                        } else {
                            callback.onSuccess(bitmap, pathName);
                        }
                    }
                });
            }
        });
    }

    private Bitmap getVideoThumb(VideoItem item) {
        Bitmap bitmap;
        if (item.isThumbExists()) {
            // Decodes the stored file bounded by Consts.THUMB_SIZE on each side.
            bitmap = FileUtils.getSizedBitmap(item.getThumbPath(), Consts.THUMB_SIZE,
                    Consts.THUMB_SIZE);
        } else {
            // Generates a MINI_KIND frame from the video and saves it, so the next call for this
            // item takes the branch above.
            bitmap = ThumbnailUtils.createVideoThumbnail(item.getPathName(),
                    MediaStore.Video.Thumbnails.MINI_KIND);
            FileUtils.saveBitmap(bitmap, new File(item.getThumbPath()));
        }
        return bitmap;
    }

    /**
     * After shutdown a cache miss in loadThumb makes execute throw RejectedExecutionException, so
     * call it last.
     */
    public void clearCache() {
        Set<String> keySet = mImageCaches.keySet();
        for (String key : keySet) {
            SoftReference<Bitmap> reference = mImageCaches.get(key);
            Bitmap bitmap = reference.get();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        mImageCaches.clear();
        if (!mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
        }
    }

    public interface Callback {
        void onSuccess(Bitmap bitmap, String pathName);

        void onError(String pathName);
    }
}
