/*
 * Shows local photo albums and the photos of one album, as a four-column grid or as a list, and
 * opens a photo in ImageActivity when a device is connected and a confirm request succeeds.
 * MediaManager delivers albums to onAlbumList, which counts the images in each album, opens the
 * first camera album and lets the album panel switch albums. listPhotos scans an album directory
 * for image files, sorts them, marks runs of equal dates, and refills the single mPhotoItems list
 * given to both adapters. The title's selected state records whether the album panel is open; the
 * display button's selected state records list or grid mode, which is saved in onDestroy.
 */
package com.belnenex.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.api.BelneNexAPI;
import com.belnenex.api.IDevice;
import com.belnenex.client.Consts;
import com.belnenex.client.CustomApplication;
import com.belnenex.client.R;
import com.belnenex.client.adapter.AlbumAdapter;
import com.belnenex.client.adapter.PhotoGridAdapter;
import com.belnenex.client.adapter.PhotoListAdapter;
import com.belnenex.client.bean.AlbumItem;
import com.belnenex.client.bean.PhotoItem;
import com.belnenex.client.callback.OnItemClickListener;
import com.belnenex.client.engine.ConfirmHelper;
import com.belnenex.client.model.MediaManager;
import com.belnenex.client.tool.FileComparator;
import com.belnenex.client.util.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhotoActivity extends BaseActivity
        implements MediaManager.AlbumCallback, OnItemClickListener {

    //----------------------------------------变量----------------------------------------------

    /** 标题视图 */
    private TextView tvTitle;
    /** 显示切换 */
    private ImageView ivDisplay;
    /** 图片网格列表视图 */
    private RecyclerView rvPhotoGrid;
    /** 图片列表视图 */
    private RecyclerView rvPhotoList;
    /** 文件夹视图 */
    private ListView lvAlbum;
    /** 网格组 */
    private LinearLayout llGrid;
    /** 专辑组 */
    private LinearLayout llAlbum;

    /** 专辑适配器 */
    private AlbumAdapter mAlbumAdapter;
    /** 设备管理 */
    private IDevice mDeviceManager;
    /** 照片列表 */
    private List<PhotoItem> mPhotoItems;
    /** 照片网格适配器 */
    private PhotoGridAdapter mPhotoGridAdapter;
    /** 照片列表适配器 */
    private PhotoListAdapter mPhotoListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the saved layout: true means list, and the default is grid. ivDisplay and the
        // other views must already be bound at this point.
        setDisplayType(CustomApplication.getBoolean(Consts.KEY_PHOTO_DISPLAY, false));

    }

    @Override
    protected int getContent() {
        return R.layout.activity_photo;
    }

    @Override
    protected void findView() {
        tvTitle = (TextView) findViewById(R.id.tv_photo_title);
        ivDisplay = (ImageView) findViewById(R.id.iv_photo_display);

        rvPhotoGrid = (RecyclerView) findViewById(R.id.rv_photo_grid);
        rvPhotoList = (RecyclerView) findViewById(R.id.rv_photo_list);
        lvAlbum = (ListView) findViewById(R.id.lv_photo_album);
        llGrid = (LinearLayout) findViewById(R.id.ll_photo_grid);
        llAlbum = (LinearLayout) findViewById(R.id.ll_photo_album);

        findViewById(R.id.iv_photo_back).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        MediaManager mediaManager = MediaManager.getSingleton();
        // The callback is set before listAlbums starts the listing; albums come back through
        // onAlbumList.
        mediaManager.setAlbumCallback(this);
        mediaManager.listAlbums(this);

        mDeviceManager = BelneNexAPI.init(this).device();
        // Both adapters receive this one list object, which listPhotos later clears and refills.
        mPhotoItems = new ArrayList<>();

        mPhotoGridAdapter = new PhotoGridAdapter(this, mPhotoItems);
        mPhotoListAdapter = new PhotoListAdapter(this, mPhotoItems);
        mPhotoGridAdapter.setOnItemClickListener(this);
        mPhotoListAdapter.setOnItemClickListener(this);
    }

    @Override
    protected void initView() {
        ivDisplay.setOnClickListener(this);
        tvTitle.setOnClickListener(this);
        llAlbum.setOnClickListener(this);

        // Grid mode shows four columns.
        rvPhotoGrid.setLayoutManager(new GridLayoutManager(this, 4));
        rvPhotoGrid.setAdapter(mPhotoGridAdapter);

        rvPhotoList.setLayoutManager(new LinearLayoutManager(this));
        rvPhotoList.setAdapter(mPhotoListAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the current display mode; onCreate reads it back the next time.
        CustomApplication.putBoolean(Consts.KEY_PHOTO_DISPLAY, ivDisplay.isSelected());
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open album panel, and only leaves the activity when the panel is
        // already closed.
        if (tvTitle.isSelected()) {
            setShowAlbum(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_photo_back:
                finish();
                break;
            case R.id.tv_photo_title:// 显示文件夹
                setShowAlbum(!tvTitle.isSelected());
                break;
            case R.id.iv_photo_display:// 切换显示方式
                // Switching layouts also closes the album panel.
                setShowAlbum(false);
                setDisplayType(!ivDisplay.isSelected());
                break;
            case R.id.ll_photo_album:
                // A tap on the panel's background closes it.
                setShowAlbum(false);
                break;
        }
    }

    @Override
    public void onItemClick(final RecyclerView.Adapter adapter, final int position) {
        // Without a connected device only a toast is shown and nothing opens.
        if (mDeviceManager.isDeviceConnect()) {
            startConfirmRequest(ConfirmHelper.Type.PHOTO, new ConfirmHelper.Callback() {
                @Override
                public void onSuccess() {
                    // position indexes the shared mPhotoItems order. ImageActivity receives the
                    // photo's parent directory and that index.
                    if (adapter == mPhotoGridAdapter
                            || adapter == mPhotoListAdapter) {
                        PhotoItem photoItem =
                                mPhotoGridAdapter.getPhotoItem(position);
                        if (photoItem != null) {
                            Intent intent = new Intent(PhotoActivity.this,
                                    ImageActivity.class);
                            intent.putExtra(
                                    Consts.EXTRA_PHOTO_PATH,
                                    photoItem.getFile().getParent());
                            intent.putExtra(Consts.EXTRA_PHOTO_INDEX,
                                    position);
                            startActivity(intent);
                        }
                    }
                }
            });
        } else {
            CustomApplication.toast(R.string.device_not_connected);
        }
    }

    @Override
    public void onAlbumList(List <AlbumItem> albumItems) {
        // The album adapter is created here, and listPhotos, which notifies it, is only called
        // from this point on.
        mAlbumAdapter = new AlbumAdapter(this, albumItems);
        lvAlbum.setAdapter(mAlbumAdapter);
        // 获取每个相册的基本信息
        getAlbumInfo(albumItems);

        // Only the first album whose isCamera is true is opened. If none is, no photos are listed
        // until the user picks an album.
        for (AlbumItem albumItem : albumItems){
            if (albumItem.isCamera()) {
                listPhotos(albumItem);
                break;
            }
        }
        lvAlbum.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <?> parent, View view, int position,
                    long id) {
                // Closes the panel, marks the chosen album as current, then loads its photos.
                setShowAlbum(false);
                AlbumItem albumItem = mAlbumAdapter.getItem(position);
                mAlbumAdapter.setCurrentPosition(position);
                listPhotos(albumItem);
            }
        });
    }

    private void getAlbumInfo(List <AlbumItem> albumItems) {
        File[] files;

        for (AlbumItem albumItem : albumItems) {
            // Counts images with the same isImageFile filter as listPhotos. listFiles returns null
            // when the path is not a readable directory, and the album's count is then left
            // unchanged.
            files = albumItem.getFile().listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return FileUtils.isImageFile(pathname);
                }
            });

            if (files != null) {
                albumItem.setPhotoCount(files.length);
            }
        }
    }

    /** 设置是否显示相册列表 */
    private void setShowAlbum(boolean isShowAlbum) {
        if (isShowAlbum) {
            llAlbum.setVisibility(View.VISIBLE);
            // Scales the list vertically from 0 to 1. setFillBefore applies the collapsed start
            // state before the animation runs.
            ScaleAnimation animation = new ScaleAnimation(1, 1, 0, 1);
            animation.setDuration(Consts.ALBUM_ANIM_TIME);
            animation.setFillBefore(true);
            lvAlbum.startAnimation(animation);
        } else {
            // setFillAfter keeps the list collapsed after the animation, until the panel is set to
            // GONE ALBUM_ANIM_TIME later.
            ScaleAnimation animation = new ScaleAnimation(1, 1, 1, 0);
            animation.setDuration(Consts.ALBUM_ANIM_TIME);
            animation.setFillAfter(true);
            lvAlbum.startAnimation(animation);
            lvAlbum.postDelayed(new Runnable() {
                @Override
                public void run() {
                    llAlbum.setVisibility(View.GONE);
                }
            }, Consts.ALBUM_ANIM_TIME);
        }
        tvTitle.setSelected(isShowAlbum);

    }

    /** 设置显示类型 */
    private void setDisplayType(boolean isListDisplay) {
        // Selected means list mode. The grid is toggled through its llGrid group, not through
        // rvPhotoGrid itself.
        ivDisplay.setSelected(isListDisplay);
        if (isListDisplay) {
            rvPhotoList.setVisibility(View.VISIBLE);
            llGrid.setVisibility(View.GONE);
        } else {
            rvPhotoList.setVisibility(View.GONE);
            llGrid.setVisibility(View.VISIBLE);
        }
    }

    /** 列出相册中的照片，并刷新界面信息 */
    private void listPhotos(AlbumItem albumItem) {
        List <PhotoItem> photoItems = new ArrayList <PhotoItem>();
        File[] files = albumItem.getFile().listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return FileUtils.isImageFile(pathname);
            }
        });
        // An empty or unreadable album gives an empty list, which still clears the photos shown
        // before.
        if (files != null && files.length != 0) {
            PhotoItem photoItem;

            for (File file : files) {
                photoItem = new PhotoItem(file);
                photoItem.parseDate(this);
                photoItems.add(photoItem);
            }
        }

        // Sorting comes before date marking, because the runs are counted over consecutive items
        // in sorted order.
        Collections.sort(photoItems, new FileComparator());
        getPhotoDate(photoItems);

        D("listPhotos", photoItems.size(), photoItems);

        // The list is refilled in place instead of replaced, so it stays the object handed to both
        // adapters.
        mPhotoItems.clear();
        mPhotoItems.addAll(photoItems);

        mPhotoGridAdapter.notifyDataSetChanged();
        mPhotoListAdapter.notifyDataSetChanged();
        tvTitle.setText(albumItem.getInfo());
        mAlbumAdapter.notifyDataSetChanged();
    }

    private void getPhotoDate(List <PhotoItem> photoItems) {
        // beforeDate starts as null, so the first item always starts a run; getDate must not
        // return null. Example: dates A, A, B give item 0 first with index 1, item 1 index 2 with
        // item 0's last flag cleared, and item 2 first with index 1.
        String beforeDate = null;
        String currentDate;
        PhotoItem currentItem;
        for (int i = 0; i < photoItems.size(); i++) {
            currentItem = photoItems.get(i);
            currentDate = currentItem.getDate();
            if (!currentDate.equals(beforeDate)) {
                currentItem.setFirst(true);
                currentItem.setIndex(1);
                beforeDate = currentDate;
            } else {
                PhotoItem beforeItem = photoItems.get(i - 1);
                beforeItem.setLast(false);
                currentItem.setIndex(beforeItem.getIndex() + 1);
            }
        }
    }

}
