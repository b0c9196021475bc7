/*
 * Fetches the device's installed-app list as one binary blob through the BelneNexAPI device
 * interface, caches it in a file, and decodes it into AppItem objects. listApps and loadFromFile
 * both queue work on the same single-thread executor, so parses never overlap, and each path ends
 * in parseApps. parseApps posts exactly one result to the main thread: success false with a null
 * list when data is missing or malformed, otherwise a copy of the parsed items. The callback is
 * read when the posted runnable runs, so call setAppCallback before listing to receive that
 * result.
 */
package com.belnenex.client.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.MainThread;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.client.Consts;
import com.belnenex.client.bean.AppItem;
import com.belnenex.client.util.LogHelper;
import com.belnenex.client.util.Loggable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppManager implements Loggable {
    /**
     * Holder idiom: the singleton is built on the first getSingleton call, and class
     * initialization makes that creation thread-safe without locking.
     */
    private static class Holder {
        private static AppManager sAppManager = new AppManager();
    }

    private AppManager() {
    }

    public static AppManager getSingleton() {
        return Holder.sAppManager;
    }

    public void listApps(final Context context) {
        // Reassigned from the calling thread on every call; the worker reads whichever device
        // interface was set most recently.
        mDeviceManager = BelneNexAPI.init(context).device();
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                // Up to three attempts, stopping at the first non-null blob; if all three return
                // null, data stays null and parseApps reports failure.
                for (int i = 0; i < 3; i++) {
                    data = mDeviceManager.getAppList();
                    if (data != null) {
                        break;
                    }
                }
                // Only a non-null blob is cached; a failed save is just logged and parsing still
                // goes ahead from memory.
                if (data != null) {
                    boolean saveSuccess = saveToFile(data);
                    E("saveToFile", saveSuccess);
                }
                parseApps(data);
            }
        });
    }

    private void parseApps(byte[] data) {
        if (data == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.onAppList(false, null);
                    }
                }
            });
            return;
        }
        // Each parse refills this list in place; the callback receives a copy of it.
        mAppItems.clear();
        try {
            // Layout is a 4-byte little-endian header, then records whose fields each carry a
            // 4-byte length prefix. Because offset already includes the header, contentLength acts
            // as an absolute end offset: a header of 4 yields zero items, and a header larger than
            // the buffer makes checkRange throw.
            int offset = 0;
            checkRange(data, offset, 4);
            int contentLength = getInt(data, offset);
            offset += 4;
            while (offset < contentLength) {
                AppItem item = new AppItem();
                // app name
                checkRange(data, offset, 4);
                int length = getInt(data, offset);
                offset += 4;
                checkRange(data, offset, length);
                byte[] bytes = new byte[length];
                System.arraycopy(data, offset, bytes, 0, length);
                offset += length;
                item.setAppName(new String(bytes));
                // package name
                checkRange(data, offset, 4);
                length = getInt(data, offset);
                offset += 4;
                checkRange(data, offset, length);
                bytes = new byte[length];
                System.arraycopy(data, offset, bytes, 0, length);
                offset += length;
                item.setPackageName(new String(bytes));
                // version name
                checkRange(data, offset, 4);
                length = getInt(data, offset);
                offset += 4;
                checkRange(data, offset, length);
                bytes = new byte[length];
                System.arraycopy(data, offset, bytes, 0, length);
                offset += length;
                item.setVersionName(new String(bytes));
                // version code
                checkRange(data, offset, 4);
                // Version code has its own length prefix, but only the first 4 bytes are read as
                // an int, and the offset then skips the whole declared length. For a prefix of 4
                // followed by bytes 07 00 00 00, the version code is 7 and the offset advances by
                // 4.
                length = getInt(data, offset);
                offset += 4;
                checkRange(data, offset, 4);
                item.setVersionCode(getInt(data, offset));
                checkRange(data, offset, length);
                offset += length;
                // icon
                checkRange(data, offset, 4);
                length = getInt(data, offset);
                offset += 4;
                checkRange(data, offset, length);
                byte[] icon = new byte[length];
                System.arraycopy(data, offset, icon, 0, length);
                offset += length;
                item.setAppIcon(icon);
                mAppItems.add(item);
            }
        } catch (IndexOutOfBoundsException e) {
            E("parseApps", e);
            mAppItems.clear();
            parseApps(null);
            return;
        }
        final List<AppItem> appItems = new ArrayList<AppItem>(mAppItems);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onAppList(true, appItems);
                }
            }
        });
    }

    private static void checkRange(byte[] data, int offset, int length) {
        // Written as offset > size - length so that offset + length cannot overflow. Example:
        // offset 10, length 4, size 12 gives 10 > 8, so it throws.
        if (offset < 0 || length < 0 || offset > data.length - length) {
            throw new IndexOutOfBoundsException("offset " + offset + ", length " + length
                    + ", size " + data.length);
        }
    }

    /**
     * Little-endian decoding; & 0xFF stops sign extension of negative bytes. Bytes 10 00 00 00
     * give 16.
     */
    public static int getInt(byte[] data, int offset) {
        return (data[offset + 3] & 0xFF) << 24
                | (data[offset + 2] & 0xFF) << 16
                | (data[offset + 1] & 0xFF) << 8
                | (data[offset] & 0xFF);
    }

    /**
     * Checks only for the cache file's presence; the content may still fail to parse later.
     */
    public boolean isFileExists() {
        File file = new File(Consts.APP_CACHE_PATH);
        return file.exists();
    }

    private boolean saveToFile(byte[] data) {
        File file = new File(Consts.APP_CACHE_PATH);
        // The mkdirs result is not checked; if the directory cannot be made, FileOutputStream
        // throws FileNotFoundException, an IOException, and the method reports false.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        boolean result = true;
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Removes a partly written cache so that isFileExists does not report a truncated
            // file.
            if (!result && file.exists()) {
                file.delete();
            }
        }
        return result;
    }

    public void loadFromFile() {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                File file = new File(Consts.APP_CACHE_PATH);
                FileInputStream inputStream = null;
                try {
                    // A missing file has length 0, and FileInputStream then throws
                    // FileNotFoundException, so control falls through to parseApps(null).
                    int length = (int) file.length();
                    byte[] data = new byte[length];
                    inputStream = new FileInputStream(file);
                    inputStream.read(data, 0, length);
                    parseApps(data);
                    // The return skips the failure report below, which is reached only after an
                    // IOException.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                parseApps(null);
            }
        });
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread orders listApps and loadFromFile work in submission order.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    private IDevice mDeviceManager;
    private Callback mCallback;
    /**
     * Cleared and refilled only on the executor thread by parseApps.
     */
    private List<AppItem> mAppItems = new ArrayList<AppItem>();

    public void setAppCallback(Callback callback) {
        mCallback = callback;
    }

    public interface Callback {
        /**
         * When success is false, appItems is null.
         */
        @MainThread
        void onAppList(boolean success, List<AppItem> appItems);
    }

    @Override
    public void D(Object... args) {
        LogHelper.D(args);
    }

    @Override
    public void E(Object... args) {
        LogHelper.E(args);
    }
}
