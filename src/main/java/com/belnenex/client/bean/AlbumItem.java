/*
 * Represents a folder as a file item, with a photo count set from outside and a flag for whether
 * the path contains the system camera folder path.
 */
package com.belnenex.client.bean;

import com.belnenex.client.Consts;

import java.io.File;

/**
 * 相册文件夹对象
 */
public class AlbumItem extends FileItem {
    private final boolean isCamera;     //是否为系统相机文件夹
    private int photoCount;      //文件夹内分享图片文件数量

    public AlbumItem(File file) {
        this(file.getAbsolutePath());
    }

    public AlbumItem(String pathName) {
        super(pathName);
        // This is a plain substring test, so any path containing that camera path anywhere is
        // flagged, including subfolders.
        this.isCamera = pathName.contains(Consts.DCIM_PATH);
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    /**
     * 获取相册文件夹展示信息
     */
    public String getInfo() {
        // Builds the label as title plus count in parentheses, e.g. title "Camera" with 12 photos
        // gives "Camera(12)".
        return title + "(" + photoCount + ")";
    }

    public boolean isCamera() {
        return isCamera;
    }

    @Override
    public String toString() {
        return "AlbumItem <" + pathName + " - " + photoCount + ">";
    }
}
