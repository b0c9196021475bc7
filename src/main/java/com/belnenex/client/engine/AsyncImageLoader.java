/*
 * Loads bitmaps for photo items off the main thread with a pool of five workers and delivers each
 * result to a Callback on the main thread. A soft-reference map keyed by path name is checked
 * first. clearCache recycles cached bitmaps and shuts the pool down.
 */
package com.belnenex.client.engine;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.belnenex.client.bean.PhotoItem;
import com.belnenex.client.util.FileUtils;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {

    private final Handler mHandler;

    private Map<String, SoftReference<Bitmap>> mImageCaches;

    private ExecutorService mExecutorService;

    /**
     * The handler is tied to the main looper, so results posted from workers run on the main
     * thread.
     */
    public AsyncImageLoader() {
        mHandler = new Handler(Looper.getMainLooper());
        mImageCaches = new HashMap<String, SoftReference<Bitmap>>();
        // 5 worker threads
        mExecutorService = Executors.newFixedThreadPool(5);
    }

    /**
     * On a cache hit the callback runs immediately on the caller's thread. Otherwise the file is
     * decoded to fit within 500 by 500 on a worker, and a null result becomes onError.
     */
    public void loadImage(final PhotoItem item, final Callback callback) {
        final String pathName = item.getPathName();
        // An entry whose bitmap was reclaimed or recycled falls through to a fresh decode.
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
                final Bitmap bitmap = FileUtils.getSizedBitmap(pathName, 500, 500);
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

    /**
     * Call last: after shutdown, a cache miss in loadImage makes execute throw
     * RejectedExecutionException. Tasks already queued still finish.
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
