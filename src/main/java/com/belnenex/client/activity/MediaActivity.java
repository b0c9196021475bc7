/*
 * Lists videos and audio files on two pages of a ViewPager and opens PlayerActivity for a clicked
 * item. It only does so while a device is connected and after a confirm request succeeds.
 * MediaManager hands the lists back through onVideoList and onAudioList, which build the adapters.
 * The bound MediaService reports the playing file through onFileChanged, and that file is shown in
 * a bar which reopens the player. The audio list and the IndexBar drive each other: scrolling
 * updates the letter, and picking a letter scrolls the list. A Handler fades the letter overlay
 * after a timeout, and the video grid or list choice is saved across runs.
 */
package com.belnenex.client.activity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.client.Consts;
import com.belnenex.client.CustomApplication;
import com.belnenex.client.R;
import com.belnenex.client.adapter.AudioAdapter;
import com.belnenex.client.adapter.VideoGridAdapter;
import com.belnenex.client.adapter.VideoListAdapter;
import com.belnenex.client.bean.AudioItem;
import com.belnenex.client.bean.FileItem;
import com.belnenex.client.bean.VideoItem;
import com.belnenex.client.callback.OnItemClickListener;
import com.belnenex.client.engine.AsyncThumbLoader;
import com.belnenex.client.engine.ConfirmHelper;
import com.belnenex.client.model.MediaManager;
import com.belnenex.client.service.MediaService;
import com.belnenex.client.view.IndexBar;

import java.util.List;

public class MediaActivity extends BaseActivity implements OnItemClickListener, MediaManager.MediaCallback, 
		MediaService.FileChangeCallback {
	public static final int MSG_HIDE_LETTER = 1;
	private VideoGridAdapter mVideoGridAdapter;
	private VideoListAdapter mVideoListAdapter;
	private AudioAdapter mAudioAdapter;
	/**
	 * First visible audio position seen by the scroll listener; starts at 0, so the letter only
	 * updates once the list scrolls off the top item.
	 */
	private int mAudioPosition;
	private IDevice mDeviceManager;
	private AsyncThumbLoader mThumbLoader;
	/**
	 * Null until the service connects and again after it disconnects, so every use checks it
	 * first.
	 */
	private MediaService mMediaService;
	
	private ImageView ivDisplay;
	private TextView tvLetter;
	private TextView tvPlaying;
	private IndexBar ibLetter;
	private RecyclerView rvVideoGrid;
	private RecyclerView rvVideoList;
	private RecyclerView rvAudio;
	private TextView btnVideo;
	private TextView btnAudio;
	private ViewPager vpMedia;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts on the video page. The saved display mode defaults to grid (false) and is written
		// back in onDestroy.
		setVideoAudio(true);
		setDisplayType(CustomApplication.getBoolean(Consts.KEY_VIDEO_DISPLAY, false));
	}
	
	@Override
	protected int getContent() {
		return R.layout.activity_media;
	}

	@Override
	protected void findView() {
		btnVideo = (TextView) findViewById(R.id.tv_media_video);
		btnAudio = (TextView) findViewById(R.id.tv_media_audio);
		ivDisplay = (ImageView) findViewById(R.id.iv_media_display);
		rvVideoGrid = (RecyclerView) findViewById(R.id.rv_media_video_grid);
		rvVideoList = (RecyclerView) findViewById(R.id.rv_media_video_list);
		rvAudio = (RecyclerView) findViewById(R.id.rv_media_audio);
		tvPlaying = (TextView) findViewById(R.id.tv_media_playing);
		ibLetter = (IndexBar) findViewById(R.id.ib_media_letter);
		tvLetter = (TextView) findViewById(R.id.tv_media_letter);
		vpMedia = (ViewPager) findViewById(R.id.vp_media);
		findViewById(R.id.iv_media_back).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		mThumbLoader = new AsyncThumbLoader();
		MediaManager mediaManager = MediaManager.getSingleton();
		// The callback is registered before listMedias so the resulting lists reach this activity.
		mediaManager.setMediaCallback(this);
		mediaManager.listMedias(this);
		mDeviceManager = BelneNexAPI.init(this).device();
		Intent intent = new Intent(this, MediaService.class);
		// BIND_AUTO_CREATE creates the service if it is not already running; mMediaService is only
		// set once onServiceConnected fires.
		bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void initView() {
		btnVideo.setOnClickListener(this);
		btnAudio.setOnClickListener(this);
		ivDisplay.setOnClickListener(this);
		tvPlaying.setOnClickListener(this);
		vpMedia.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return Consts.COUNT_MEDIA_TYPE;
			}
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// Each page is an existing child of the ViewPager, so nothing is inflated or added
				// here.
				return container.getChildAt(position);
			}
			
			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				View view = (View) object;
				container.removeView(view);
			}
		});
		vpMedia.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				setVideoAudio(position == Consts.MEDIA_TYPE_VIDEO);
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches from the singleton so it no longer calls into this destroyed activity.
		MediaManager.getSingleton().setMediaCallback(null);
		unbindService(mServiceConnection);
		mThumbLoader.clearCache();
		// Saves list mode (selected) or grid mode for the next onCreate.
		CustomApplication.putBoolean(Consts.KEY_VIDEO_DISPLAY, ivDisplay.isSelected());
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_media_back:
			finish();
			break;
		case R.id.tv_media_video:
			vpMedia.setCurrentItem(Consts.MEDIA_TYPE_VIDEO);
			break;
		case R.id.tv_media_audio:
			vpMedia.setCurrentItem(Consts.MEDIA_TYPE_AUDIO);
			break;
		case R.id.iv_media_display:
			setDisplayType(!ivDisplay.isSelected());
			break;
		case R.id.tv_media_playing:
			// Does nothing until the service is bound and has a current item; EXTRA_MEDIA_PLAYING
			// tells the player the file is already playing.
			if (mMediaService != null) {
				FileItem item = mMediaService.getFileItem();
				if (item != null) {
					Intent intent = new Intent(this, PlayerActivity.class);
					intent.putExtra(Consts.EXTRA_MEDIA_IS_VIDEO, item instanceof VideoItem);
					intent.putExtra(Consts.EXTRA_MEDIA_PATH, item.getPathName());
					intent.putExtra(Consts.EXTRA_MEDIA_TITLE, item.getTitle());
					intent.putExtra(Consts.EXTRA_MEDIA_PLAYING, true);
					startActivity(intent);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(final RecyclerView.Adapter adapter, final int position) {
		// Without a connected device, no confirm request is made and only a toast is shown.
		if (!mDeviceManager.isDeviceConnect()) {
			CustomApplication.toast(R.string.device_not_connected);
			return;
		}
		startConfirmRequest(adapter == mAudioAdapter ? ConfirmHelper.Type.AUDIO : ConfirmHelper.Type.VIDEO, new ConfirmHelper.Callback() {
			@Override
			public void onSuccess() {
				if (mMediaService != null) {
					// The service's current item is cleared before the new item is played.
					mMediaService.setFileItem(null, true);
				}
				if (adapter == mVideoGridAdapter || adapter == mVideoListAdapter) {
					// Both video adapters wrap the same list built in onVideoList, and the item is
					// looked up through the grid adapter whichever one was clicked.
					VideoItem item = mVideoGridAdapter.getVideoItem(position);
					if (item != null) {
						Intent intent = new Intent(MediaActivity.this, PlayerActivity.class);
						intent.putExtra(Consts.EXTRA_MEDIA_IS_VIDEO, true);
						intent.putExtra(Consts.EXTRA_MEDIA_PATH, item.getPathName());
						intent.putExtra(Consts.EXTRA_MEDIA_TITLE, item.getTitle());
						startActivity(intent);
					}
				} else if (adapter == mAudioAdapter) {
					AudioItem item = mAudioAdapter.getAudioItem(position);
					if (item != null) {
						Intent intent = new Intent(MediaActivity.this, PlayerActivity.class);
						intent.putExtra(Consts.EXTRA_MEDIA_IS_VIDEO, false);
						intent.putExtra(Consts.EXTRA_MEDIA_PATH, item.getPathName());
						intent.putExtra(Consts.EXTRA_MEDIA_TITLE, item.getTitle());
						startActivity(intent);
					}
				}
			}
		});
	}
	
	@Override
	public void onVideoList(List<VideoItem> videoItems) {
		// Adapters are rebuilt on each callback, sharing one thumbnail loader whose cache is
		// cleared in onDestroy.
		mVideoGridAdapter = new VideoGridAdapter(this, videoItems);
		mVideoGridAdapter.setThumbLoader(mThumbLoader);
		mVideoGridAdapter.setOnItemClickListener(this);
		mVideoListAdapter = new VideoListAdapter(this, videoItems);
		mVideoListAdapter.setThumbLoader(mThumbLoader);
		mVideoListAdapter.setOnItemClickListener(this);
		// Two spans per row: a row holds either one full-width item or two single-span items.
		final GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 2);
		gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				// view type TYPE_DOUBLE spans the whole row
				return mVideoGridAdapter.getItemViewType(position) == VideoGridAdapter.TYPE_DOUBLE ? gridLayoutManager.getSpanCount() : 1;
			}
		});
		rvVideoGrid.setLayoutManager(gridLayoutManager);
		rvVideoGrid.setAdapter(mVideoGridAdapter);
		rvVideoList.setLayoutManager(new LinearLayoutManager(this));
		rvVideoList.setAdapter(mVideoListAdapter);
	}

	@Override
	public void onAudioList(List<AudioItem> audioItems, List<String> letters) {
		mAudioAdapter = new AudioAdapter(this, audioItems, letters);
		mAudioAdapter.setOnItemClickListener(this);
		final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
		rvAudio.setLayoutManager(linearLayoutManager);
		rvAudio.setAdapter(mAudioAdapter);
		rvAudio.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				int position = linearLayoutManager.findFirstVisibleItemPosition();
				// Acts only when the top item changes. updateLetter reports whether the bar's
				// letter actually changed, and the overlay is shown only in that case.
				if (position != mAudioPosition) {
					boolean update = ibLetter.updateLetter(mAudioAdapter.getLetter(position));
					mAudioPosition = position;
					if (update) {
						showLetter(ibLetter.getLetter());
					}
				}
			}
		});
		ibLetter.setIndexChangeCallback(new IndexBar.IndexChangeCallback() {
			@Override
			public void onIndexChange(String letter) {
				showLetter(letter);
				// Offset 0 puts the position AudioAdapter gives for that letter at the top of the
				// list.
				linearLayoutManager.scrollToPositionWithOffset(mAudioAdapter.getPosition(letter), 0);
			}
		});
	}
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName cn, IBinder service) {
			D("MediaActivity", "onServiceConnected");
			mMediaService = ((MediaService.MediaBinder) service).getService();
			mMediaService.setFileChangeCallback(MediaActivity.this);
			// Updates the bar at once so playback that began before this activity opened is shown.
			onFileChanged(mMediaService.getFileItem());
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			D("MediaActivity", "onServiceDisconnected");
			mMediaService = null;
		}
	};

	@Override
	public void onFileChanged(FileItem item) {
		// A null item means nothing is playing, so the bar is hidden.
		if (item == null) {
			tvPlaying.setVisibility(View.GONE);
		} else {
			tvPlaying.setVisibility(View.VISIBLE);
			if (item instanceof VideoItem) {
				tvPlaying.setText(getString(R.string.media_playing_video, item.getTitle()));
			} else {
				tvPlaying.setText(getString(R.string.media_playing_audio, item.getTitle()));
			}
		}
	}
	
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_LETTER:
				AlphaAnimation aa = new AlphaAnimation(1, 0);
				aa.setDuration(800);
				// fillAfter keeps the letter transparent after the 800 ms fade, until showLetter
				// clears the animation.
				aa.setFillAfter(true);
				tvLetter.startAnimation(aa);
				break;
			default:
				break;
			}
		}
	};

	private void setDisplayType(boolean isListMode) {
		// Selected means list mode; only one of the two video RecyclerViews is visible at a time.
		ivDisplay.setSelected(isListMode);
		if (isListMode) {
			rvVideoList.setVisibility(View.VISIBLE);
			rvVideoGrid.setVisibility(View.GONE);
		} else {
			rvVideoList.setVisibility(View.GONE);
			rvVideoGrid.setVisibility(View.VISIBLE);
		}
	}
	
	private void setVideoAudio(boolean isVideo) {
		btnVideo.setSelected(isVideo);
		btnAudio.setSelected(!isVideo);
		// The grid/list toggle applies only to videos, so it is hidden on the audio page.
		if (isVideo) {
			ivDisplay.setVisibility(View.VISIBLE);
		} else {
			ivDisplay.setVisibility(View.GONE);
		}
	}
	
	private void showLetter(String letter) {
		// Removing the pending hide restarts the timeout on every call, so fast scrolling keeps
		// the letter visible.
		mHandler.removeMessages(MSG_HIDE_LETTER);
		// Clearing the animation undoes a finished fade, making the letter opaque again.
		tvLetter.clearAnimation();
		tvLetter.setText(letter);
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_LETTER, Consts.HIDE_LETTER_TIMEOUT);
	}
}
