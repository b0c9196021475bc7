/*
 * Pages through the image files of the folder named in the intent, starting at the requested
 * index, and passes browsing, zoom and paint actions to the media and event managers. Page changes
 * reset the zoom of the page being left. They then queue an openImages call with the current file
 * and its neighbours on a single-thread executor, so remote media calls run one at a time, in the
 * order they were submitted. Zoom changes become a scale plus a centre offset, and paint touches
 * become coordinates relative to the displayed image. mMatrix and mRect are scratch objects reused
 * by every bound query.
 */
package com.belnenex.client.activity;

import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IEvent;
import com.belnenex.api.IMedia;
import com.belnenex.client.Consts;
import com.belnenex.client.R;
import com.belnenex.client.bean.PhotoItem;
import com.belnenex.client.tool.FileComparator;
import com.belnenex.client.util.CommonUtils;
import com.belnenex.client.util.FileUtils;
import com.belnenex.client.view.PaintView;
import com.belnenex.client.view.PinchImageView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pages through the image files of one folder and mirrors the open, zoom, paint and undo actions
 * to the remote side through the BelneNexAPI media and event managers.
 */
public class ImageActivity extends BaseActivity {
	/**
	 * Sorted by FileComparator; may be empty when the folder holds no images.
	 */
	private List<PhotoItem> mPhotoItems;
	private IEvent mEventManager;
	private IMedia mMediaManager;
	private ExecutorService mExecutorService;
	/**
	 * Position of the current page; also the tag used to find that page's view.
	 */
	private int mIndex;
	private Matrix mMatrix;
	private RectF mRect;
	
	private ImageAdapter mImageAdapter;
	private PopupWindow mClearPopup;
	
	private ViewPager vpImage;
	private PaintView pvPaint;
	private ImageView ivPaint;
	private ImageView ivUndo;
	private ViewGroup vgMultiSingle;
	
	@Override
	protected int getContent() {
		return R.layout.activity_image;
	}

	@Override
	protected void findView() {
		vpImage = (ViewPager) findViewById(R.id.vp_image);
		pvPaint = (PaintView) findViewById(R.id.pv_image);
		ivPaint = (ImageView) findViewById(R.id.iv_image_paint);
		ivUndo = (ImageView) findViewById(R.id.iv_image_undo);
		vgMultiSingle = (ViewGroup) findViewById(R.id.vg_image_multi);
		findViewById(R.id.iv_image_back).setOnClickListener(this);
		findViewById(R.id.iv_image_multi_close).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		mMatrix = new Matrix();
		mRect = new RectF();
		mPhotoItems = new ArrayList<PhotoItem>();
		// mIndex is read from the intent first, so listPhotos' clamp checks the requested index.
		mIndex = getIntent().getIntExtra(Consts.EXTRA_PHOTO_INDEX, 0);
		listPhotos(new File(getIntent().getStringExtra(Consts.EXTRA_PHOTO_PATH)));
		mImageAdapter = new ImageAdapter();
		// One thread, so openImages and closeImage requests never overlap and run in submission
		// order.
		mExecutorService = Executors.newSingleThreadExecutor();
		mMediaManager = BelneNexAPI.init(this).media();
		mEventManager = BelneNexAPI.init(this).event();
	}

	@Override
	protected void initView() {
		ivPaint.setOnClickListener(this);
		ivUndo.setOnClickListener(this);
		ivUndo.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showClearPopup();
				return true;
			}
		});
		// The undo button starts disabled until PaintView reports something to undo.
		setUndoState(false);
		pvPaint.setUndoStateListener(new PaintView.UndoStateListener() {
			@Override
			public void onUndoChanged(boolean canUndo) {
				setUndoState(canUndo);
			}
		});
		pvPaint.setPaintListener(new PaintView.PaintListener() {
			@Override
			public void onPaint(boolean isPaint) {
				if (!isPaint) {
					sendUndoAction(true);
				}
			}
			
			@Override
			public void onTouch(MotionEvent event) {
				sendPaintEvent(event);
			}
			
			@Override
			public void onUndo(boolean isClear) {
				sendUndoAction(isClear);
			}
		});
		vpImage.setAdapter(mImageAdapter);
		vpImage.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// mIndex still holds the previous position here because it is updated only below,
				// so this finds the page being left and resets its zoom.
				View view = vpImage.findViewWithTag(mIndex);
				if (view instanceof PinchImageView) {
					((PinchImageView) view).reset();
				}
				mIndex = position;
				D("onPageSelected", position);
				openImages(position);
			}
		});
		vpImage.setCurrentItem(mIndex);
		// Opens the starting page directly; the open request does not depend on the page listener.
		openImages(mIndex);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown stops new submissions, but tasks already queued, such as the closeImage from
		// finish, still run.
		mExecutorService.shutdown();
	}
	
	@Override
	public void finish() {
		super.finish();
		// Queued behind any pending openImages so the close reaches the media manager last.
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				mMediaManager.closeImage();
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_image_back:
			finish();
			break;
		case R.id.tv_clear:
			pvPaint.undo(true);
			cancelClearPopup();
			break;
		case R.id.iv_image_paint:
			setPaintMode(!ivPaint.isSelected());
			break;
		case R.id.iv_image_undo:
			pvPaint.undo(false);
			break;
		case R.id.iv_image_multi_close:
			// Paint mode is turned off before the overlay group is hidden.
			if (ivPaint.isSelected()) {
				setPaintMode(false);
			}
			vgMultiSingle.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
	
	private void listPhotos(File folder) {
		File[] files = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return FileUtils.isImageFile(file);
			}
		});
		// listFiles returns null when the folder cannot be listed; that case is treated like an
		// empty folder.
		if (files != null && files.length != 0) {
			for (File file : files) {
				PhotoItem item = new PhotoItem(file);
				item.parseDate(this);
				mPhotoItems.add(item);
			}
		}
		Collections.sort(mPhotoItems, new FileComparator());
		// Clamps an index past the end, e.g. index 5 with 3 photos becomes 0; with no photos it
		// becomes 0 and openImages later skips it.
		if (mIndex >= mPhotoItems.size()) {
			mIndex = 0;
		}
		D("listPhotos", mPhotoItems.size(), mPhotoItems);
	}
	
	class ImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPhotoItems.size();
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PinchImageView imageView = (PinchImageView) View.inflate(ImageActivity.this, R.layout.item_image, null);
			// The position tag lets onPageSelected and sendPaintEvent look up a page's view with
			// findViewWithTag.
			imageView.setTag(position);
			imageView.setImageBitmap(FileUtils.getSizedBitmap(mPhotoItems.get(position).getPathName(), 1280, 720));
			imageView.addOuterMatrixChangedListener(new PinchImageView.OuterMatrixChangedListener() {
				@Override
				public void onOuterMatrixChanged(PinchImageView view) {
					// Reports every zoom or pan on this page, reusing the shared mMatrix and mRect
					// as output buffers.
					calculateScale(view.getOuterMatrix(mMatrix), view.getImageBound(mRect), view.getInnerImageBound());
				}
			});
			container.addView(imageView);
			return imageView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
		}
	}
	
	private void setPaintMode(boolean isPaint) {
		ivPaint.setSelected(isPaint);
		pvPaint.setPaintMode(isPaint);
	}
	
	private void setUndoState(boolean canUndo) {
		D("setUndoState", canUndo);
		ivUndo.setClickable(canUndo);
		ivUndo.setLongClickable(canUndo);
		// Selected marks the disabled look, so it is the inverse of canUndo.
		ivUndo.setSelected(!canUndo);
	}
	
	private void showClearPopup() {
		// Built lazily; cancelClearPopup drops it, so the next long press builds a new one.
		if (mClearPopup == null) {
			View clearView = View.inflate(this, R.layout.popup_clear, null);
			// Clicks on the popup's root view are routed through onClick.
			clearView.setOnClickListener(this);
			mClearPopup = new PopupWindow(this);
			mClearPopup.setContentView(clearView);
			mClearPopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
			mClearPopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
			mClearPopup.setFocusable(true);
			mClearPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
		// Anchored 15dp from the right and 45dp from the bottom of the window.
		mClearPopup.showAtLocation(ivUndo, Gravity.BOTTOM | Gravity.RIGHT, CommonUtils.dp2px(this, 15), CommonUtils.dp2px(this, 45));
	}
	
	private void cancelClearPopup() {
		if (mClearPopup != null) {
			mClearPopup.dismiss();
			mClearPopup = null;
		}
	}
	
	private void openImages(int position) {
		// Out-of-range positions, including any position when the list is empty, send nothing.
		if (position >= 0 && position < mPhotoItems.size()) {
			// With 3 photos, position 0 gives last null and next photo 1, and position 2 gives
			// last photo 1 and next null.
			File file = mPhotoItems.get(position).getFile(), last = null, next = null;
			if (position > 0) {
				last = mPhotoItems.get(position - 1).getFile();
			}
			if (position < mPhotoItems.size() - 1) {
				next = mPhotoItems.get(position + 1).getFile();
			}
			openImages(file, last, next);
		}
	}
	
	private void openImages(final File file, final File last, final File next) {
		mExecutorService.execute(new Runnable() {
			@Override
			public void run() {
				mMediaManager.openImages(file, last, next);
			}
		});
	}
	
	private void calculateScale(Matrix matrix, RectF imageBound, RectF innerBound) {
		D("calculateMatrix", matrix, imageBound, innerBound);
		float[] values = new float[9];
		matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		// The offset of the zoomed image centre from the fitted image centre is expressed as a
		// fraction of the fitted size. For example, centres at x 700 and 500 with a fitted width
		// of 1000 give dx 0.2.
		float dx = (imageBound.centerX() - innerBound.centerX()) / innerBound.width();
		float dy = (imageBound.centerY() - innerBound.centerY()) / innerBound.height();
		// Called directly rather than queued on the executor.
		mMediaManager.scaleTranslate(scale, dx, dy);
	}
	
	private void sendPaintEvent(MotionEvent event) {
		View view = vpImage.findViewWithTag(mIndex);
		if (view instanceof PinchImageView) {
			((PinchImageView) view).getImageBound(mRect);
		}
		int action = event.getAction();
		// For example, a touch at (400, 300) on an image whose bound starts at (100, 50) is sent
		// as (300, 250), together with the displayed width.
		float x = event.getX() - mRect.left;
		float y = event.getY() - mRect.top;
		mEventManager.sendPaintEvent(action, x, y, mRect.width());
	}
	
	private void sendUndoAction(boolean isClear) {
		mEventManager.sendUndoAction(isClear);
	}
}
