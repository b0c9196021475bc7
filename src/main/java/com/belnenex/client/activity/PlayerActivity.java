/*
 * Drives a remote media player screen. It reads the file, title, video flag and playing flag from
 * the launching Intent and binds to MediaService; unless the media is already playing, it then
 * opens the file through the BelneNex media API on a single background thread. MediaService sends
 * state and progress reports back through the MediaStateListener callbacks, which update the
 * status text, the play/pause button and the seek bar. User actions (volume, pause toggle, seek,
 * stop) go to the same media API. Two short-lived volatile flags drop incoming reports right after
 * a user action so that stale reports do not undo it.
 */
package com.belnenex.client.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IMedia;
import com.belnenex.client.Consts;
import com.belnenex.client.CustomApplication;
import com.belnenex.client.R;
import com.belnenex.client.callback.MediaStateListener;
import com.belnenex.client.service.MediaService;
import com.belnenex.client.util.CommonUtils;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerActivity extends BaseActivity implements MediaStateListener {

    /**
     * Screen-level states kept in mState, separate from the media state codes passed to
     * onStateChanged; setPlayerState renders LOADING, PLAYING and ERROR, while INIT is only the
     * starting value and the reset after a stop.
     */
    public static final int PLAYER_STATE_INIT = 0;
    public static final int PLAYER_STATE_LOADING = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_ERROR = 5;

    private TextView tvTitle;
    private TextView tvState;
    private TextView tvName;
    private TextView tvProgress;
    private TextView tvDuration;
    private ImageView ivState;
    private ImageView ivVolumeUp;
    private ImageView ivVolumeDown;
    private ImageView ivPlay;
    private SeekBar sbProgress;

    private IMedia mMediaManager;
    private ExecutorService mExecutorService;
    private Vibrator mVibrator;

    private MediaService mMediaService;
    private File mFile;
    private String mTitle;
    /**
     * Uptime at creation, used by onStateChanged to ignore stop reports during the first 5000 ms
     * on this screen.
     */
    private long mEnterTime;

    /**
     * Written from the executor thread and cleared by delayed posts on the UI thread, hence
     * volatile; while true, incoming play/pause reports (mIgnoreState) or progress reports
     * (mIgnoreProgress) are dropped.
     */
    private volatile boolean mIgnoreState;
    private volatile boolean mIgnoreProgress;

    private int mState = PLAYER_STATE_INIT;
    private boolean isVideo;
    /**
     * Taken from the launching Intent; true means the media was already playing, so the service
     * connection skips openMedia and only attaches to it.
     */
    private boolean isPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mEnterTime = SystemClock.uptimeMillis();
    }

    @Override
    protected int getContent() {
        return R.layout.activity_player;
    }

    @Override
    protected void findView() {
        tvTitle = (TextView) findViewById(R.id.tv_player_title);
        tvState = (TextView) findViewById(R.id.tv_player_state);
        tvName = (TextView) findViewById(R.id.tv_player_name);
        tvProgress = (TextView) findViewById(R.id.tv_player_progress);
        tvDuration = (TextView) findViewById(R.id.tv_player_duration);
        ivState = (ImageView) findViewById(R.id.iv_player_state);
        ivVolumeUp = (ImageView) findViewById(R.id.iv_player_volume_up);
        ivVolumeDown = (ImageView) findViewById(R.id.iv_player_volume_down);
        ivPlay = (ImageView) findViewById(R.id.iv_player_play);
        sbProgress = (SeekBar) findViewById(R.id.sb_player);
        findViewById(R.id.iv_player_back).setOnClickListener(this);
        findViewById(R.id.tv_player_stop).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // setVideoAudio below writes tvTitle and ivState, so findView must already have run.
        mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        isVideo = getIntent().getBooleanExtra(Consts.EXTRA_MEDIA_IS_VIDEO, true);
        setVideoAudio();
        // The path extra is required: new File throws NullPointerException when getStringExtra
        // returns null.
        mFile = new File(getIntent().getStringExtra(Consts.EXTRA_MEDIA_PATH));
        mTitle = getIntent().getStringExtra(Consts.EXTRA_MEDIA_TITLE);
        isPlaying = getIntent().getBooleanExtra(Consts.EXTRA_MEDIA_PLAYING, false);
        // Shows PLAYING straight away when the caller says the media is already running; otherwise
        // the screen shows LOADING until a state or progress report moves it on.
        setPlayerState(isPlaying ? PLAYER_STATE_PLAYING : PLAYER_STATE_LOADING);

        // A single thread keeps open, pause and stop commands in submission order and off the UI
        // thread.
        mExecutorService = Executors.newSingleThreadExecutor();
        mMediaManager = BelneNexAPI.init(this).media();

        Intent startServiceIntent = new Intent(this, MediaService.class);
        // Everything that needs the service waits for onServiceConnected; until then mMediaService
        // stays null.
        bindService(startServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void initView() {
        ivVolumeUp.setOnClickListener(this);
        ivVolumeDown.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        tvName.setText(mTitle);
        sbProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The seek is sent once, when the finger lifts, and progress reports are then
                // ignored for 1000 ms so an older position from the service does not jump the bar
                // back.
                mMediaManager.setProgress(seekBar.getProgress());
                ignoreProgress();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mMediaService != null) {
            // The listener is removed only if the connection completed; unbindService is still
            // called because bindService was issued in initData.
            mMediaService.unregisterMediaStateListener(this);
        }
        unbindService(mServiceConnection);
        // shutdown lets already queued commands finish but rejects new ones.
        mExecutorService.shutdown();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_player_back:
                finish();
                break;
            case R.id.iv_player_volume_down:
                vibrate();
                mMediaManager.changeVolume(false);
                break;
            case R.id.iv_player_play:
                vibrate();
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // When the button shows paused this calls pauseMedia(false) to resume, and
                        // otherwise pauseMedia(true); the button flips only if the command
                        // succeeds.
                        if (mMediaManager.pauseMedia(!isPause())) {
                            // Drops play/pause reports for Consts.IGNORE_STATE_TIMEOUT so that a
                            // report sent before the toggle took effect cannot flip the button
                            // back.
                            ignoreState();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setPause(!isPause());
                                }
                            });
                        } else {
                            CustomApplication.toast(R.string.player_control_failed);
                        }
                    }
                });
                break;
            case R.id.iv_player_volume_up:
                vibrate();
                mMediaManager.changeVolume(true);
                break;
            case R.id.tv_player_stop:
                // On success, playOver clears the service's file, stops progress polling and
                // closes the screen.
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaManager.stopMedia()) {
                            playOver();
                        } else {
                            CustomApplication.toast(R.string.player_control_failed);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys are consumed here by returning true, so they change the remote volume and
        // not the handset's; other keys get the default handling.
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mMediaManager.changeVolume(true);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mMediaManager.changeVolume(false);
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    @Override
    public void onStateChanged(int state) {
        // media state codes reported by MediaService
        switch (state) {
            // Both early states show LOADING regardless of mIgnoreState.
            case STATE_INIT:
            case STATE_LOADING:
                setPlayerState(PLAYER_STATE_LOADING);
                break;
            case STATE_PLAYING:
                // PLAYING and PAUSE both map to the PLAYING screen state; they differ only in the
                // button, which is changed only when it disagrees with the report.
                if (!mIgnoreState) {
                    setPlayerState(PLAYER_STATE_PLAYING);
                    if (isPause()) {
                        setPause(false);
                    }
                }
                break;
            case STATE_PAUSE:
                if (!mIgnoreState) {
                    setPlayerState(PLAYER_STATE_PLAYING);
                    if (!isPause()) {
                        setPause(true);
                    }
                }
                break;
            case STATE_ERROR:
                setPlayerState(PLAYER_STATE_ERROR);
                break;
            case STATE_STOP:
            case STATE_NULL:
                // A stop ends the screen only after playback was shown and more than 5000 ms have
                // passed since creation. For example, a STOP 3000 ms after entering is ignored,
                // one at 6000 ms closes the screen, and a STOP while still LOADING is ignored.
                if (mState == PLAYER_STATE_PLAYING && SystemClock.uptimeMillis() - mEnterTime > 5000) {
                    playOver();
                    // Resetting to INIT makes a repeated STOP or NULL report a no-op, because the
                    // check above needs PLAYING.
                    mState = PLAYER_STATE_INIT;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(int progress, int duration) {
        if (!mIgnoreProgress) {
            // Max is set first because SeekBar clamps progress to the current max: progress 90000
            // against an old max of 60000 would be cut to 60000.
            sbProgress.setMax(duration);
            tvDuration.setText(CommonUtils.formatDuration(duration));
            sbProgress.setProgress(progress);
            tvProgress.setText(CommonUtils.formatDuration(progress));
            // Any positive position moves the screen from LOADING to PLAYING even before a PLAYING
            // state report arrives.
            if (progress > 0) {
                setPlayerState(PLAYER_STATE_PLAYING);
            }
        }
    }

    /**
     * On connect, the activity registers for reports. It then either opens the file or, when the
     * file is already playing, only tells the service which file it is and starts progress
     * polling.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            D("PlayerActivity", "onServiceConnected");
            mMediaService = ((MediaService.MediaBinder) service).getService();
            mMediaService.registerMediaStateListener(PlayerActivity.this);
            if (!isPlaying) {
                mExecutorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        // openMedia runs on the executor, and the service is told about the file
                        // only after the open succeeded.
                        if (mMediaManager.openMedia(mFile)) {
                            mMediaService.setFileItem(mFile, isVideo);
                            mMediaService.startCheckProgress();
                        } else {
                            // setPlayerState touches views, so the failure is shown from the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setPlayerState(PLAYER_STATE_ERROR);
                                }
                            });
                        }
                    }
                });
            } else {
                mMediaService.setFileItem(mFile, isVideo);
                mMediaService.startCheckProgress();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            D("PlayerActivity", "onServiceDisconnected");
            // Cleared so that onDestroy and playOver skip their service calls after the connection
            // is lost.
            mMediaService = null;
        }
    };

    private void setVideoAudio() {
        if (isVideo) {
            tvTitle.setText(R.string.player_video);
            ivState.setImageResource(R.drawable.ic_video_play);
        } else {
            tvTitle.setText(R.string.player_audio);
            ivState.setImageResource(R.drawable.ic_audio_play);
        }
    }

    private void setPlayerState(int playerState) {
        // Repeated reports of the same state leave the text and icon untouched.
        if (mState != playerState) {
            mState = playerState;
            switch (playerState) {
                case PLAYER_STATE_LOADING:
                    if (isVideo) {
                        tvState.setText(R.string.player_video_loading);
                    } else {
                        tvState.setText(R.string.player_audio_loading);
                    }
                    ivState.setSelected(false);
                    break;
                case PLAYER_STATE_PLAYING:
                    if (isVideo) {
                        tvState.setText(R.string.player_video_playing);
                    } else {
                        tvState.setText(R.string.player_audio_playing);
                    }
                    ivState.setSelected(false);
                    break;
                case PLAYER_STATE_ERROR:
                    tvState.setText(R.string.player_error);
                    ivState.setSelected(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * When the service is connected, this detaches the file and stops progress polling before
     * closing. It is reached from the executor thread after a successful stop and from
     * onStateChanged.
     */
    private void playOver() {
        E("playOver");
        if (mMediaService != null) {
            mMediaService.setFileItem(null, isVideo);
            mMediaService.stopCheckProgress();
        }
        finish();
    }

    /**
     * The pause flag lives in the button's selected state: selected means paused and shows the
     * play icon.
     */
    private boolean isPause() {
        return ivPlay.isSelected();
    }

    private void setPause(final boolean pause) {
        // Posting to the UI thread lets this be called from the executor as well as from
        // callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pause) {
                    ivPlay.setSelected(true);
                    ivPlay.setImageResource(R.drawable.ic_play);
                } else {
                    ivPlay.setSelected(false);
                    ivPlay.setImageResource(R.drawable.ic_pause);
                }
            }
        });
    }

    private void vibrate() {
        // A 100 ms buzz as feedback for the on-screen controls; the hardware volume keys in
        // onKeyDown do not vibrate.
        mVibrator.vibrate(100L);
    }

    private void ignoreState() {
        mIgnoreState = true;
        ivPlay.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIgnoreState = false;
            }
        }, Consts.IGNORE_STATE_TIMEOUT);
    }

    /**
     * Fixed 1000 ms window after a user seek, set from onStopTrackingTouch.
     */
    private void ignoreProgress() {
        mIgnoreProgress = true;
        sbProgress.postDelayed(new Runnable() {
            @Override
            public void run() {
                mIgnoreProgress = false;
            }
        }, 1000);
    }
}
