/*
 * Queries the Android MediaStore on one background thread for videos, audio, documents and image
 * folders, keeps each result in a manager-owned list, and posts copies to main-thread callbacks.
 * Each public list method captures a ContentResolver the first time one is needed and then queues
 * a task. The synchronized private list methods clear and refill their own list: they skip files
 * that no longer exist and media with non-positive duration, drop duplicates as judged by each
 * item's equals, sort, and then mark group boundaries. Each callback is read when its posted
 * runnable runs, so a callback cleared before then drops that result. scanFile separately asks the
 * media scanner to index one path.
 */
package com.belnenex.client.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.annotation.MainThread;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IMedia;
import com.belnenex.client.CustomApplication;
import com.belnenex.client.bean.AlbumItem;
import com.belnenex.client.bean.AudioItem;
import com.belnenex.client.bean.DocumentItem;
import com.belnenex.client.bean.VideoItem;
import com.belnenex.client.tool.AlbumComparator;
import com.belnenex.client.tool.AudioComparator;
import com.belnenex.client.tool.FileComparator;
import com.belnenex.client.util.LogHelper;
import com.belnenex.client.util.Loggable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MediaManager implements Loggable {
    /**
     * Public static switch gating D and E logging for every instance.
     */
    public static boolean isDebug = true;

    private static class Holder {
        private static MediaManager sMediaManager = new MediaManager();
    }

    private MediaManager() {
    }

    public static MediaManager getSingleton() {
        return Holder.sMediaManager;
    }

    @MainThread
    public void listMedias(final Context context) {
        // The resolver comes from the first caller's context; later contexts are used only for
        // per-item date parsing or API access.
        if (mContentResolver == null) {
            mContentResolver = context.getContentResolver();
        }
        // Videos are posted before audio listing starts, so onVideoList can arrive while audio is
        // still being read. The lists handed over are copies taken on this thread, so the next
        // listing refills only the manager's own.
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.uptimeMillis();
                // video
                listVideos(context);
                final List<VideoItem> videoItems = new ArrayList<VideoItem>(mVideoItems);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaCallback != null) {
                            mMediaCallback.onVideoList(videoItems);
                        }
                    }
                });
                // audio
                listAudios();
                final List<AudioItem> audioItems = new ArrayList<AudioItem>(mAudioItems);
                final List<String> letters = new ArrayList<String>(mLetters);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaCallback != null) {
                            mMediaCallback.onAudioList(audioItems, letters);
                        }
                    }
                });
                // Elapsed time covers both queries and the posting, not callback delivery.
                long end = SystemClock.uptimeMillis();
                D("listMedias", end - start, Thread.currentThread().getName());
            }
        });
    }

    @MainThread
    public void listDocuments(final Context context) {
        if (mContentResolver == null) {
            mContentResolver = context.getContentResolver();
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.uptimeMillis();
                listDocuments();
                final List<DocumentItem> documentItems = new ArrayList<DocumentItem>(mDocumentItems);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDocumentCallback != null) {
                            mDocumentCallback.onDocumentList(documentItems);
                        }
                    }
                });
                long end = SystemClock.uptimeMillis();
                D("listDocuments", end - start, Thread.currentThread().getName());
            }
        });
    }

    @MainThread
    public void listAlbums(final Context context) {
        if (mContentResolver == null) {
            mContentResolver = context.getContentResolver();
        }
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                long start = SystemClock.uptimeMillis();
                // A media accessor is obtained on every run and passed to listAlbums.
                IMedia accessor = BelneNexAPI.init(context).media();
                listAlbums(accessor);
                final List<AlbumItem> albumItems = new ArrayList<AlbumItem>(mAlbumItems);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mAlbumCallback != null) {
                            mAlbumCallback.onAlbumList(albumItems);
                        }
                    }
                });
                long end = SystemClock.uptimeMillis();
                D("listAlbums", end - start, Thread.currentThread().getName());
            }
        });
    }

    private synchronized void listVideos(Context context) {
        Cursor cursor = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        // On a null cursor the previous list is kept, and the caller still posts a copy of those
        // old contents.
        if (cursor == null) {
            return;
        }
        mVideoItems.clear();
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
            VideoItem item = new VideoItem(path);
            if (!item.isExists()) {
                continue;
            }
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DURATION));
            // Rows with unknown or zero duration are left out along with missing files.
            if (duration <= 0) {
                continue;
            }
            item.setDuration(duration);
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DISPLAY_NAME));
            item.setTitle(title);
            item.parseDate(context);
            // contains is a linear scan using VideoItem.equals, so each row costs time
            // proportional to the list size.
            if (!mVideoItems.contains(item)) {
                mVideoItems.add(item);
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // Sorting must come before getVideoDate, because grouping compares only neighbouring
        // items.
        Collections.sort(mVideoItems, new FileComparator());
        getVideoDate();
        D("listVideos", mVideoItems.size(), mVideoItems);
    }

    private synchronized void listAudios() {
        Cursor cursor = mContentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor == null) {
            return;
        }
        mAudioItems.clear();
        mLetters.clear();
        while (cursor.moveToNext()) {
            String path = cursor
                    .getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
            AudioItem item = new AudioItem(path);
            if (!item.isExists()) {
                continue;
            }
            long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION));
            if (duration <= 0) {
                continue;
            }
            item.setDuration(duration);
            String title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
            item.setTitle(title);
            // Letters are collected in cursor order of first appearance, not in the sorted audio
            // order.
            if (!mLetters.contains(item.getLetter())) {
                mLetters.add(item.getLetter());
            }
            if (!mAudioItems.contains(item)) {
                mAudioItems.add(item);
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        Collections.sort(mAudioItems, new AudioComparator());
        getAudioHeader();
        D("listAudios", mAudioItems.size(), mAudioItems);
    }

    private synchronized void listDocuments() {
        // The selection joins eight MIME equality clauses with OR, for example
        // mime_type='text/plain' OR mime_type='application/pdf' ..., so only those document types
        // are returned.
        Uri uri = MediaStore.Files.getContentUri("external");
        StringBuilder selection = new StringBuilder();
        selection.append(getTypeSelection("text/plain"));
        selection.append(" OR ");
        selection.append(getTypeSelection("application/msword"));
        selection.append(" OR ");
        selection.append(getTypeSelection("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
        selection.append(" OR ");
        selection.append(getTypeSelection("application/vnd.ms-powerpoint"));
        selection.append(" OR ");
        selection.append(getTypeSelection("application/vnd.openxmlformats-officedocument.presentationml.presentation"));
        selection.append(" OR ");
        selection.append(getTypeSelection("application/vnd.ms-excel"));
        selection.append(" OR ");
        selection.append(getTypeSelection("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        selection.append(" OR ");
        selection.append(getTypeSelection("application/pdf"));
        Cursor cursor = mContentResolver.query(uri, null, selection.toString(), null, null);
        if (cursor == null) {
            return;
        }
        mDocumentItems.clear();
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Files.FileColumns.DATA));
            DocumentItem item = new DocumentItem(path);
            if (!item.isExists()) {
                continue;
            }
            // Dates use the application instance rather than a caller's context.
            item.parseDate(CustomApplication.getInstance());
            if (!mDocumentItems.contains(item)) {
                mDocumentItems.add(item);
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        Collections.sort(mDocumentItems, new FileComparator());
        getDocumentDate();
        D("listDocuments", mDocumentItems.size(), mDocumentItems);
    }

    private String getTypeSelection(String mimeType) {
        // Example: "application/pdf" becomes mime_type='application/pdf'.
        return String.format("%1$s='%2$s'",
                MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
    }

    private synchronized void listAlbums(IMedia accessor) {
        Cursor cursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null);
        if (cursor == null) {
            return;
        }
        mAlbumItems.clear();
        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Files.FileColumns.DATA));
            File file = new File(path);
            if (!file.exists()) {
                continue;
            }
            // Each image contributes only its parent folder, and contains drops any folder already
            // added as far as AlbumItem.equals decides.
            AlbumItem albumItem = new AlbumItem(file.getParentFile());
            if (!mAlbumItems.contains(albumItem)) {
                mAlbumItems.add(albumItem);
            }
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // Albums get no date or header pass, only sorting.
        Collections.sort(mAlbumItems, new AlbumComparator());
        D("listAlbums", mAlbumItems.size(), mAlbumItems);
    }

    private List<VideoItem> mVideoItems = new ArrayList<VideoItem>();
    private List<AudioItem> mAudioItems = new ArrayList<AudioItem>();
    private List<String> mLetters = new ArrayList<String>();
    private List<DocumentItem> mDocumentItems = new ArrayList<DocumentItem>();
    private List<AlbumItem> mAlbumItems = new ArrayList<AlbumItem>();

    /**
     * Groups the sorted videos into runs of equal dates. The first item of a run gets first=true
     * and index 1; each later item gets the previous index plus one and clears the previous item's
     * last flag. For dates A, A, B: item0 is first with index 1, item1 has index 2 and sets
     * item0's last to false, and item2 is first with index 1.
     */
    private void getVideoDate() {
        String date = null;
        for (int i = 0; i < mVideoItems.size(); i++) {
            VideoItem item = mVideoItems.get(i);
            String itemDate = item.getDate();
            if (!itemDate.equals(date)) {
                item.setFirst(true);
                item.setIndex(1);
                date = itemDate;
            } else {
                VideoItem preItem = mVideoItems.get(i - 1);
                preItem.setLast(false);
                item.setIndex(preItem.getIndex() + 1);
            }
        }
    }

    /**
     * Marks only the first item of each run of equal letters; no index or last flag is set.
     */
    private void getAudioHeader() {
        String letter = null;
        for (int i = 0; i < mAudioItems.size(); i++) {
            AudioItem item = mAudioItems.get(i);
            String itemLetter = item.getLetter();
            if (!itemLetter.equals(letter)) {
                item.setFirst(true);
                letter = itemLetter;
            }
        }
    }

    /**
     * Same run grouping as getVideoDate, applied to the sorted documents.
     */
    private void getDocumentDate() {
        String date = null;
        for (int i = 0; i < mDocumentItems.size(); i++) {
            DocumentItem item = mDocumentItems.get(i);
            String itemDate = item.getDate();
            if (!itemDate.equals(date)) {
                item.setFirst(true);
                item.setIndex(1);
                date = itemDate;
            } else {
                DocumentItem preItem = mDocumentItems.get(i - 1);
                preItem.setLast(false);
                item.setIndex(preItem.getIndex() + 1);
            }
        }
    }

    private ContentResolver mContentResolver;
    /**
     * Bound to the main looper so every callback runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by all three list methods, so a documents or albums request waits behind any pending
     * media listing.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private MediaCallback mMediaCallback;
    private DocumentCallback mDocumentCallback;
    private AlbumCallback mAlbumCallback;

    @Override
    public void D(Object... args) {
        if (isDebug) {
            LogHelper.D(args);
        }
    }

    @Override
    public void E(Object... args) {
        if (isDebug) {
            LogHelper.E(args);
        }
    }

    /**
     * onVideoList arrives before onAudioList for each listMedias call.
     */
    public interface MediaCallback {
        @MainThread
        void onVideoList(List<VideoItem> videoItems);

        @MainThread
        void onAudioList(List<AudioItem> audioItems, List<String> letters);
    }

    public void setMediaCallback(MediaCallback callback) {
        this.mMediaCallback = callback;
    }

    public interface DocumentCallback {
        @MainThread
        void onDocumentList(List<DocumentItem> documentItems);
    }

    public void setDocumentCallback(DocumentCallback callback) {
        this.mDocumentCallback = callback;
    }

    public interface AlbumCallback {
        @MainThread
        void onAlbumList(List<AlbumItem> albumItems);
    }

    public void setAlbumCallback(AlbumCallback callback) {
        this.mAlbumCallback = callback;
    }

    private MediaScannerConnection mConnection;

    /**
     * Connects to the media scanner and scans the one path once connected. A null MIME type lets
     * the scanner infer the type from the extension. The connection disconnects after the scan
     * completes. mConnection is replaced on each call, so the callbacks use their own call's
     * connection.
     */
    public void scanFile(final Context context, final String pathName) {
        // A one-element array lets the anonymous client reach the connection while it is still
        // being constructed, which a plain local variable in its own initializer could not.
        final MediaScannerConnection[] connection = new MediaScannerConnection[1];
        mConnection = connection[0] = new MediaScannerConnection(context,
                new MediaScannerConnection.MediaScannerConnectionClient() {
            @Override
            public void onMediaScannerConnected() {
                E("onMediaScannerConnected");
                // Scanning can only start once the service is connected, so it is issued from this
                // callback.
                connection[0].scanFile(pathName, null);
            }
            @Override
            public void onScanCompleted(String path, Uri uri) {
                E("onScanCompleted");
                // Only one path is scanned, so the first completion ends the connection.
                connection[0].disconnect();
            }
        });
        mConnection.connect();
    }
}
