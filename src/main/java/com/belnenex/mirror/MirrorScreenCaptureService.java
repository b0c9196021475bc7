/*
 * The start intents arrive in onStartCommand and take one of four paths: START builds a fresh
 * projection and session, CONTINUE starts a new session on the projection and address START kept,
 * PAUSE stops only the session and keeps the projection, and STOP lets onDestroy release
 * everything. Sessions are always stopped before the projection they capture from is released. The
 * overlay, once made, lasts through pauses and restarts until onDestroy.
 */
package com.belnenex.mirror;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;

import com.belnenex.client.R;
import com.belnenex.client.util.LogHelper;

/**
 * Foreground service that casts the phone's screen to the box: it holds the MediaProjection, runs
 * one MirrorSession at a time on it and shows the PaintOverlay. IScreen drives it with the ACTION_*
 * intents below; the cast state goes out as the ACTION_CAST_STATE broadcast.
 */
public class MirrorScreenCaptureService extends Service {
    public static final String ACTION_START = "com.belnenex.mirror.action.START";
    public static final String ACTION_CONTINUE = "com.belnenex.mirror.action.CONTINUE";
    public static final String ACTION_PAUSE = "com.belnenex.mirror.action.PAUSE";
    public static final String ACTION_STOP = "com.belnenex.mirror.action.STOP";
    public static final String EXTRA_RESULT_CODE = "com.belnenex.mirror.extra.RESULT_CODE";
    public static final String EXTRA_RESULT_DATA = "com.belnenex.mirror.extra.RESULT_DATA";
    public static final String EXTRA_IP_ADDRESS = "com.belnenex.mirror.extra.IP_ADDRESS";
    public static final String ACTION_CAST_STATE = "com.belnenex.mirror.action.CAST_STATE";
    public static final String EXTRA_CAST_STARTED = "com.belnenex.mirror.extra.CAST_STARTED";

    private static final int NOTIFICATION_ID = 0x4d52;
    private static final String CHANNEL_ID = "cast";

    private MediaProjection mProjection;
    private MirrorSession mSession;
    private PaintOverlay mPaintOverlay;
    private String mIpAddress;

    /**
     * Android (or the user, from the system UI) ended the projection: the session reports its stop,
     * and the service goes, so the next start asks for a new projection.
     */
    private final MediaProjection.Callback mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
            // Once the service stops, onDestroy still calls releaseProjection, which unregisters
            // the callback and stops the projection again.
            LogHelper.D("MirrorScreenCaptureService", "projection stopped");
            stopSession();
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Only started with intents, never bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        LogHelper.D("MirrorScreenCaptureService", action);
        if (ACTION_START.equals(action)) {
            startCasting(intent);
        } else if (ACTION_CONTINUE.equals(action)) {
            startSession();
        } else if (ACTION_PAUSE.equals(action)) {
            stopSession();
        } else if (ACTION_STOP.equals(action)) {
            // onDestroy ends the session and the projection and dismisses the overlay.
            stopSelf();
        }
        // A killed service is not re-created, since a projection cannot come back without the user
        // granting it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopSession();
        releaseProjection();
        if (mPaintOverlay != null) {
            mPaintOverlay.dismiss();
            mPaintOverlay = null;
        }
    }

    private void startCasting(Intent intent) {
        // The service is put in the foreground before the projection is taken, which recent
        // Android versions require for screen capture.
        startForeground(NOTIFICATION_ID, buildNotification());
        // A new start replaces what an earlier one left.
        stopSession();
        releaseProjection();
        mIpAddress = intent.getStringExtra(EXTRA_IP_ADDRESS);
        Intent data = intent.getParcelableExtra(EXTRA_RESULT_DATA);
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // A missing result code reads as 0; without a usable grant the projection stays null and
        // startSession reports a stopped cast.
        mProjection = manager.getMediaProjection(intent.getIntExtra(EXTRA_RESULT_CODE, 0), data);
        if (mProjection != null) {
            // With a null handler, Android runs the callback on the calling thread's looper.
            mProjection.registerCallback(mProjectionCallback, null);
        }
        // Before Android M no runtime overlay permission exists, so the overlay is always made
        // there; later it needs the user's grant.
        if (mPaintOverlay == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))) {
            mPaintOverlay = new PaintOverlay(this);
        }
        startSession();
    }

    /**
     * With no projection the new session stops at once and reports that casting stopped.
     */
    private void startSession() {
        // Repeated CONTINUE intents never leave two sessions capturing at once.
        stopSession();
        mSession = new MirrorSession(this, mProjection, mIpAddress);
        // On false no started state goes out; the session has already sent the stopped one.
        if (mSession.start()) {
            sendCastState(this, true);
        }
    }

    private void stopSession() {
        if (mSession != null) {
            mSession.stop();
            mSession = null;
        }
    }

    private void releaseProjection() {
        if (mProjection != null) {
            mProjection.unregisterCallback(mProjectionCallback);
            mProjection.stop();
            mProjection = null;
        }
    }

    private Notification buildNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists only updates it, so each start can repeat
            // this; low importance keeps the notification silent.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.cast_channel_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        return builder.setContentTitle(getString(R.string.cast_notification_title))
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .build();
    }

    static void sendCastState(Context context, boolean started) {
        LogHelper.D("sendCastState", started);
        // setPackage keeps the broadcast inside this app.
        context.sendBroadcast(new Intent(ACTION_CAST_STATE)
                .putExtra(EXTRA_CAST_STARTED, started)
                .setPackage(context.getPackageName()));
    }
}
