/*
 * Callbacks hear broadcasts only after initListener has registered the receiver; before that,
 * registerCallback just stores them. The callback list has no lock. It is read in onReceive, which
 * runs on the main thread because registerReceiver is given no handler.
 */
package com.belnenex.client.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belnenex.client.util.LogHelper;
import com.belnenex.client.util.Loggable;
import com.belnenex.mirror.MirrorScreenCaptureService;

import java.util.ArrayList;
import java.util.List;

/**
 * 投屏状态监听: receives the cast-state broadcast of MirrorScreenCaptureService (registered once,
 * on the application context) and hands it to every registered callback on the main thread.
 */
public class CastStateListener extends BroadcastReceiver implements Loggable {
    /**
     * Created lazily under the class lock in getSingleton. The private constructor makes that
     * method the only way to get an instance.
     */
    private static CastStateListener sSingleton;

    private final List<Callback> mCallbacks = new ArrayList<>();
    private Context mContext;

    public interface Callback {
        void onCastStateChanged(boolean start);
    }

    public static synchronized CastStateListener getSingleton() {
        if (sSingleton == null) {
            sSingleton = new CastStateListener();
        }
        return sSingleton;
    }

    private CastStateListener() {
    }

    /**
     * Every MainActivity calls this; it registers once on the application context, so the listener
     * outlives any one activity.
     */
    public void initListener(Context context) {
        Context appContext = context.getApplicationContext();
        // Comparing with the stored context turns repeat calls into no-ops, so the receiver is not
        // registered twice on the same application context.
        if (mContext != appContext) {
            appContext.registerReceiver(this, new IntentFilter(MirrorScreenCaptureService.ACTION_CAST_STATE));
            mContext = appContext;
        }
    }

    public void registerCallback(Callback callback) {
        // Duplicates are ignored. A callback added twice is still called once per broadcast, and
        // one unregisterCallback removes it.
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without the extra counts as stopped.
        boolean start = intent.getBooleanExtra(MirrorScreenCaptureService.EXTRA_CAST_STARTED, false);
        D("onCastStateChanged", start, mCallbacks.size());
        // Looping over a copy lets a callback unregister itself or others during delivery without
        // a ConcurrentModificationException.
        for (Callback callback : new ArrayList<>(mCallbacks)) {
            callback.onCastStateChanged(start);
        }
    }

    @Override
    public void D(Object... msg) {
        LogHelper.D(msg);
    }

    @Override
    public void E(Object... msg) {
        LogHelper.E(msg);
    }
}
